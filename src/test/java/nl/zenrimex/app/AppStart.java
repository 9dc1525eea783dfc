/*
 * Binds the service before launching, so that when the activity connects its media browser the
 * binder is already registered. It then waits for the top grid to fill and prints the header
 * status followed by one line for each visible, non-empty grid, made of a heading and that grid's
 * titles in adapter order.
 */
package nl.zenrimex.app;

import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.radio.IdRes;

/**
 * The app's start under Robolectric (mvn -q test -Dtest=AppStart): RadioActivity from the
 * launcher, RadioService bound as the system binds it, run until the stations have loaded; then
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        RadioHost.bindService();
        RadioActivity activity = RadioHost.launch(RadioHost.launcherIntent()).get();
        GridView top = activity.findViewById(IdRes.iconProgramma);
        // The result of idleUntil is ignored, so the output is printed even if loading runs out of
        // time.
        RadioHost.idleUntil(() -> top.getAdapter().getCount() > 0);
        TextView status = activity.findViewById(IdRes.headerText);
        // The status is printed only when the header view is visible; otherwise an empty string is
        // printed.
        System.out.println("Status: " + (status.getVisibility() == View.VISIBLE ? status.getText() : ""));
        // A headingId of 0 means there is no heading view to read, so the given name is printed
        // instead.
        print(activity, 0, IdRes.iconProgramma, "Zenders");
        print(activity, IdRes.menuProgramma, IdRes.iconFavorites, null);
        print(activity, IdRes.buttonNext, IdRes.iconStations, null);
        print(activity, IdRes.containerPlayer, IdRes.iconPodcasts, null);
        print(activity, 0, IdRes.iconArchive, "Meer zenders");
    }

    private static void print(RadioActivity activity, int headingId, int gridId, String name) {
        GridView grid = activity.findViewById(gridId);
        // Hidden grids and empty grids are left out of the output.
        if (grid.getVisibility() != View.VISIBLE || grid.getAdapter().getCount() == 0) {
            return;
        }
        String heading = headingId == 0 ? name : ((TextView) activity.findViewById(headingId)).getText().toString();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is a MediaItem, and its title comes from the item's description.
            MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem) grid.getAdapter().getItem(i);
            titles.append(i == 0 ? "" : ", ").append(item.getDescription().getTitle());
        }
        System.out.println(heading + ": " + titles);
    }
}
