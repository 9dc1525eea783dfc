package nl.zenrimex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part under Robolectric, as the system does it: creates RadioService and hands its
 * media browser binder to whoever binds the RadioService component, and starts RadioActivity from
 * the launcher intent.
 */
public final class RadioHost {
    private RadioHost() {
    }

    public static ServiceController<RadioService> bindService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
        IBinder binder = service.get().onBind(new Intent("android.media.browse.MediaBrowserService"));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), binder);
        return service;
    }

    /** A media client connected to RadioService, as Android Auto or a controller app connects. */
    public static MediaBrowserCompat connect() {
        Application app = RuntimeEnvironment.getApplication();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, RadioService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        assertTrue(idleUntil(browser::isConnected));
        return browser;
    }

    /** Subscribes to a browse node and waits until it delivers the given number of children. */
    public static List<MediaBrowserCompat.MediaItem> subscribe(MediaBrowserCompat browser, String parentId, int size) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                children.clear();
                children.addAll(items);
            }
        });
        assertTrue(idleUntil(() -> children.size() == size));
        return children;
    }

    /** Hands the intents that started RadioService to its onStartCommand, as the system does. */
    public static void deliverStarts(ServiceController<RadioService> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 0);
        }
    }

    public static ActivityController<RadioActivity> launch(Intent intent) {
        // The system creates the manifest's providers when the process starts; Picasso needs its one.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Robolectric.buildActivity(RadioActivity.class, intent).setup();
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Runs the main looper, giving background work time, until the condition holds or 10 s pass. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
