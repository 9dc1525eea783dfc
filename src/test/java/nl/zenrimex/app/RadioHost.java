package nl.zenrimex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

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
