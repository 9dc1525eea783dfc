package nl.zenrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.radio.IdRes;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityStartTest {
    @Test
    public void showsTheBundledStationsInTheTopGrid() {
        RadioHost.bindService();
        RadioActivity activity = RadioHost.launch(RadioHost.launcherIntent()).get();
        GridView top = activity.findViewById(IdRes.iconProgramma);
        assertTrue(RadioHost.idleUntil(() -> top.getAdapter().getCount() > 0));
        // 320 px wide, columns of 12 + 2 x 4 px: 16 columns, one row of 16 stations.
        assertEquals(16, top.getAdapter().getCount());
        assertEquals("radio1", ((MediaBrowserCompat.MediaItem) top.getAdapter().getItem(0)).getMediaId());
    }
}
