/*
 * Launches RadioActivity with RadioService bound and checks that the top grid fills from the
 * bundled station list.
 */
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
        // Stations load asynchronously, so the grid is polled until it has items before its count
        // is checked.
        assertTrue(RadioHost.idleUntil(() -> top.getAdapter().getCount() > 0));
        // 320 px wide, columns of 100 + 2 x 7 px: 2 columns, 15 rows of stations.
        assertEquals(30, top.getAdapter().getCount());
        // The first cell's media id is the station id radio1, which is the first station of the
        // bundled list.
        assertEquals("radio1", ((MediaBrowserCompat.MediaItem) top.getAdapter().getItem(0)).getMediaId());
    }
}
