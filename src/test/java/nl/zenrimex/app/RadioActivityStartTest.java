package nl.zenrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.radio.IdRes;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityStartTest {
    @Test
    public void showsTheBundledStationsInTheTopGrid() {
        RadioHost.bindService();
        RadioActivity activity = RadioHost.launch(RadioHost.launcherIntent()).get();
        GridView top = activity.findViewById(IdRes.iconProgramma);
        assertTrue(RadioHost.idleUntil(() -> top.getAdapter().getCount() > 0));
        // 320 px wide, columns of 100 + 2 x 7 px: 2 columns, 15 rows of stations.
        assertEquals(30, top.getAdapter().getCount());
        assertEquals("radio1", ((MediaBrowserCompat.MediaItem) top.getAdapter().getItem(0)).getMediaId());
    }

    private static List<String> ids(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((MediaBrowserCompat.MediaItem) grid.getAdapter().getItem(i)).getMediaId());
        }
        return ids;
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void turningThePhoneKeepsTheScreenAndItsStationsAndOnlyChangesTheColumns() {
        RadioHost.bindService();
        ActivityController<RadioActivity> screen = RadioHost.launch(RadioHost.launcherIntent());
        RadioActivity activity = screen.get();
        GridView top = activity.findViewById(IdRes.iconProgramma);
        assertTrue(RadioHost.idleUntil(() -> top.getAdapter().getCount() > 0));
        List<String> stations = ids(top);
        // 1233 px wide, columns of 300 + 2 x 21 px: 3 columns, 10 rows.
        assertEquals(30, stations.size());
        assertEquals(3, top.getNumColumns());

        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
        assertSame(activity, screen.get());
        assertSame(top, activity.findViewById(IdRes.iconProgramma));
        assertEquals(stations, ids(top));
        // 2673 px wide: 7 columns.
        assertEquals(7, top.getNumColumns());
    }
}
