/*
 * Checks what a media browser client sees when it connects to the radio service through RadioHost
 * under Robolectric: the root id and content-style extras, the two root folders, the station list
 * with each station's description and extras, and the favourites list with unknown ids dropped. A
 * second test writes an unparseable saved station list and waits for the service to log its
 * download error. Each test binds the service itself, and any Timber tree a test plants is removed
 * afterwards.
 */
package nl.zenrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.radio.RadioPrefs;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceBrowseTest {
    /**
     * Robolectric's application for the current test; the preferences and private files written
     * through it are the ones the service reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Removes every planted Timber tree, so a capturing tree from one test does not keep appending
     * to its list during later tests.
     */
    @After
    public void uproot() {
        Timber.uprootAll();
    }

    @Test
    public void mediaClientsBrowseTheRootTheStationsAndTheFavourites() {
        // One of the three saved ids ("gone") is not a station; the last assertions show it
        // dropped from both the browse result and the stored preference.
        RadioPrefs.saveFavorites(app, "radio3,gone,radio1");
        RadioHost.bindService();
        MediaBrowserCompat browser = RadioHost.connect();
        assertEquals("media_root_id", browser.getRoot());
        Bundle extras = browser.getExtras();
        assertTrue(extras.getBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED"));
        // In the Android media browse content-style convention, 1 asks for list items and 2 for
        // grid items, so folders are shown as a grid and playable stations as a list.
        assertEquals(2, extras.getInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"));
        assertEquals(1, extras.getInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"));

        // The count passed with each parent id is 2 for the root folders, 31 for the stations and
        // 2 for the favourites.
        List<MediaBrowserCompat.MediaItem> root = RadioHost.subscribe(browser, "media_root_id", 2);
        assertEquals("LAATST_BELUISTERD", root.get(0).getMediaId());
        assertEquals("Laatst beluisterd", root.get(0).getDescription().getTitle().toString());
        assertEquals("RADIO_ZENDERS", root.get(1).getMediaId());
        assertEquals("Radiozenders", root.get(1).getDescription().getTitle().toString());
        assertTrue(root.get(1).isBrowsable());

        // Filled once the station list has loaded and the service notified RADIO_ZENDERS.
        List<MediaBrowserCompat.MediaItem> stations = RadioHost.subscribe(browser, "RADIO_ZENDERS", 31);
        // Media ids are collected so that the checks below can find stations by id instead of by
        // position.
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : stations) {
            ids.add(item.getMediaId());
        }
        // radio20 must not appear in the list; the assertion message ties its absence to its ord
        // value of 199.
        assertFalse("ord 199 is hidden", ids.contains("radio20"));
        MediaDescriptionCompat radio8 = stations.get(ids.indexOf("radio8")).getDescription();
        assertTrue(stations.get(0).isPlayable());
        assertEquals("Radio 8", radio8.getTitle().toString());
        assertEquals("Hits en nieuws", radio8.getSubtitle().toString());
        // The icon URI must equal what RadioPrefs.logoUrl builds for the same id.
        assertEquals(RadioPrefs.logoUrl("radio8"), radio8.getIconUri().toString());
        assertEquals("https://stream.stations.example/radio8.mp3", radio8.getMediaUri().toString());
        // The station's extras carry the banner URL and idfa as strings and the ord as an int.
        assertEquals("https://www.stations.example/radio8", radio8.getExtras().getString("NEDERLANDFM_BANNERURL"));
        assertEquals(8, radio8.getExtras().getInt("NEDERLANDFM_ORD"));
        assertEquals("1", radio8.getExtras().getString("NEDERLANDFM_IDFA"));

        List<MediaBrowserCompat.MediaItem> favourites = RadioHost.subscribe(browser, "LAATST_BELUISTERD", 2);
        // The saved order "radio3,gone,radio1" is kept with "gone" left out, and the stored
        // "favorites" string is rewritten to match.
        assertEquals("radio3", favourites.get(0).getMediaId());
        assertEquals("radio1", favourites.get(1).getMediaId());
        assertEquals("radio3,radio1", app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                .getString("favorites", null));
    }

    @Test
    public void aStationListThatDoesNotParseReachesTheServiceAsAnError() throws Exception {
        // The JSON is cut off after the first item's opening fields, so parsing the saved list
        // fails.
        try (FileOutputStream out = app.openFileOutput("italia2.js", Context.MODE_PRIVATE)) {
            out.write("{\"items\":[{\"z\":\"broken\"".getBytes());
        }
        List<String> messages = new ArrayList<>();
        // Collects every logged message, whatever its priority or tag.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                messages.add(message);
            }
        });
        RadioHost.bindService();
        // Passes only if idling lets the service log exactly this message.
        assertTrue(RadioHost.idleUntil(() -> messages.contains("Error downlaoding zenders")));
    }
}
