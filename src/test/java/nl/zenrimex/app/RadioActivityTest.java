/*
 * Drives RadioActivity end to end under Robolectric with RadioService bound through RadioHost.
 * Each test launches the activity and waits for the top station grid to fill. It then taps cells,
 * clicks buttons, sends keys, menu items and intents, and checks the playback state through the
 * media controller, the stored preferences, the views and the logs. Helpers read grids as lists of
 * media ids, buttons by the resource of their drawable, and text views as null when hidden.
 */
package nl.zenrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.core.view.MenuItemCompat;

import com.google.android.exoplayer2.MediaMetadata;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.radio.IdRes;
import app.radio.RadioPrefs;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import radio.R;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app keeps favourites, the last station and the sleep timer's hours and minutes in this
     * preferences file, so tests preset and read these values here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
    private final List<String> log = new ArrayList<>();
    private ServiceController<RadioService> service;
    private ActivityController<RadioActivity> screen;
    private RadioActivity activity;

    @Before
    public void bind() {
        service = RadioHost.bindService();
        // Collects every Timber message into log so tests can check what the activity logged, such
        // as the consent form events.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                log.add(message);
            }
        });
    }

    @After
    public void uproot() {
        // Planted trees are global to Timber, so they are removed after each test to keep one
        // test's messages out of the next.
        Timber.uprootAll();
    }

    private void start(Intent intent) {
        screen = RadioHost.launch(intent);
        activity = screen.get();
        // Turns Picasso logging on so image requests show up in ShadowLog under the "Picasso" tag,
        // where logged() looks for them.
        Picasso.get().setLoggingEnabled(true);
        // Every test needs the station list loaded first, so the test fails here if the top grid
        // stays empty.
        assertTrue(RadioHost.idleUntil(() -> grid(IdRes.iconProgramma).getAdapter().getCount() > 0));
    }

    private GridView grid(int id) {
        return activity.findViewById(id);
    }

    private List<String> ids(int gridId) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid(gridId).getAdapter().getCount(); i++) {
            ids.add(((MediaBrowserCompat.MediaItem) grid(gridId).getAdapter().getItem(i)).getMediaId());
        }
        return ids;
    }

    private void tap(int gridId, int position) {
        // Goes through the grid's item click listener with no view, which is how a tap on that
        // position reaches the activity.
        grid(gridId).performItemClick(null, position, 0);
    }

    private int state() {
        // The controller attached to the activity reports the service's playback state.
        return MediaControllerCompat.getMediaController(activity).getPlaybackState().getState();
    }

    private int icon(int id) {
        // Identifies the drawable by the resource id it was created from, so the icon can be
        // compared with R.drawable constants.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        // A hidden view reads as null, so a single assertion covers both the visibility and the
        // text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void tappingAStationPlaysItAndShowsTheStreamTitle() {
        start(RadioHost.launcherIntent());
        tap(IdRes.iconProgramma, 1);
        // Position 1 is radio2. The button's icon changes once playback has started.
        assertTrue(RadioHost.idleUntil(() -> icon(IdRes.buttonPlay) == R.drawable.icon_play));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Playing a station also adds it to the favourites, so radio2 is the only entry.
        assertEquals("radio2", prefs.getString("favorites", null));
        assertTrue(logged("Picasso", "radio2banner@2x.png"));
        // The tap is logged as an analytics event whose item name is the station id.
        assertTrue(logged("FirebaseAnalytics", "item_id=ZenderClick item_name=radio2"));
        // The service receives stream metadata titled "Artist~Title~~rest". The header shows the
        // first two tilde-separated parts joined by " - " and drops the rest.
        service.get().onMediaMetadataChanged(new MediaMetadata.Builder().setTitle("Artist~Title~~rest").build());
        assertTrue(RadioHost.idleUntil(() -> "Artist - Title".equals(text(IdRes.headerText))));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
    public void turningThePhoneKeepsTheScreenAndItsStationsAndOnlyChangesTheColumns() {
        start(RadioHost.launcherIntent());
        GridView top = grid(IdRes.iconProgramma);
        List<String> stations = ids(IdRes.iconProgramma);
        // 1233 px wide, columns of 300 + 2 x 21 px: 3 columns, 10 rows.
        assertEquals(30, stations.size());
        assertEquals(3, top.getNumColumns());

        // Switches to landscape and passes the new configuration to the same controller.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange(app.getResources().getConfiguration());
        ShadowLooper.idleMainLooper();
        // The same activity and grid objects are still in place, so the rotation is handled
        // without recreating the screen. Only the number of columns changes.
        assertSame(activity, screen.get());
        assertSame(top, grid(IdRes.iconProgramma));
        assertEquals(stations, ids(IdRes.iconProgramma));
        // 2673 px wide: 7 columns.
        assertEquals(7, top.getNumColumns());
    }

    @Test
    public void thePlayButtonPausesResumesAndWithoutAStationShowsTheErrorDialog() {
        start(RadioHost.launcherIntent());
        activity.findViewById(IdRes.buttonPlay).performClick();
        // With no station chosen yet, the play button shows an alert whose message is the
        // labelPlay string.
        assertEquals(activity.getString(R.string.labelPlay), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tap(IdRes.iconProgramma, 0);
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING));
        activity.findViewById(IdRes.buttonPlay).performClick();
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED));
        // While paused, the button shows icon_pause.
        assertEquals(R.drawable.icon_pause, icon(IdRes.buttonPlay));
        activity.findViewById(IdRes.buttonPlay).performClick();
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING));
    }

    @Test
    public void theSeekBarAndTheVolumeKeysSetTheMusicVolume() {
        start(RadioHost.launcherIntent());
        AudioManager audio = app.getSystemService(AudioManager.class);
        SeekBar bar = activity.findViewById(IdRes.volumeBar);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The seek bar's range is the music stream's maximum, and moving the bar sets that
        // stream's volume directly.
        assertEquals(max, bar.getMax());
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Each volume key press moves the music volume by one step, here from 3 to 4 and back to
        // 3.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.setProgress(max);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // At the maximum, volume up leaves the volume at the maximum. At 0, volume down leaves it
        // at 0.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.setProgress(0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void timer(int hours, int minutes) {
        activity.findViewById(IdRes.buttonMenu).performClick();
        // The menu button opens SlaapTimerActivity for a result.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SlaapTimerActivity.class.getName(), opened.getComponent().getClassName());
        prefs.edit().putInt("timerHours", hours).putInt("timerMinutes", minutes).apply();
        // Writes the chosen hours and minutes to preferences and then returns RESULT_OK, so the
        // activity takes the timer length from timerHours and timerMinutes.
        shadowOf(activity).receiveResult(opened, RadioActivity.RESULT_OK, null);
    }

    @Test
    public void theSleepTimerCountsDownAndStopsPlayback() {
        start(RadioHost.launcherIntent());
        tap(IdRes.iconProgramma, 0);
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING));
        timer(1, 5);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // 1 h 5 min minus the 2 s that have passed shows as 1:04:58: hours without padding, then
        // minutes and seconds with two digits each.
        assertEquals("1:04:58", text(IdRes.containerMain));
        // Once the 65 minutes have passed, the countdown view is hidden and playback is stopped.
        ShadowLooper.idleMainLooper(65, TimeUnit.MINUTES);
        assertEquals(null, text(IdRes.containerMain));
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_STOPPED));
        timer(0, 5);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Choosing 0:00 while a 5-minute timer is running leaves no countdown on screen.
        timer(0, 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(null, text(IdRes.containerMain));
    }

    @Test
    public void theBannerButtonOpensTheStationsWebPage() {
        start(RadioHost.launcherIntent());
        // Position 2 is radio3. The labelVolume view then opens that station's web page with
        // ACTION_VIEW, and the page address ends in the station id.
        tap(IdRes.iconProgramma, 2);
        activity.findViewById(IdRes.labelVolume).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.stations.example/radio3", opened.getDataString());
    }

    @Test
    public void theFeedbackButtonWritesAnEmail() {
        start(RadioHost.launcherIntent());
        activity.findViewById(IdRes.buttonStop).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mail's contents are checked by the shared helper in SleepTimerAndInfoTest, with
        // these two strings as the expected values.
        SleepTimerAndInfoTest.assertDeviceMail(mail, activity.getString(R.string.labelRetry),
                activity.getString(R.string.labelOk));
    }

    @Test
    public void thePrivacyButtonReopensTheConsentFormOrOpensThePrivacyLink() {
        start(RadioHost.launcherIntent());
        // At start consent was required, so the form was shown.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(app).getConsentStatus());
        // Consent was required at start, so the form was shown and dismissed. The stored status is
        // OBTAINED.
        assertTrue(log.contains("onConsentFormDismissed"));
        activity.findViewById(IdRes.buttonRefresh).performClick();
        // While a consent form is still available, the button shows the form again, and its
        // dismissal is logged together with the status.
        assertTrue(log.contains("onConsentFormDismissed ConsentStatus.OBTAINED"));

        // With consentForm cleared, the button opens the labelFavorites link instead. A browser is
        // registered for that intent so it resolves to an activity.
        org.robolectric.util.ReflectionHelpers.setField(activity, "consentForm", null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.labelFavorites)));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(link, browser);
        activity.findViewById(IdRes.buttonRefresh).performClick();
        assertEquals(link.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theFavouritesSectionFollowsTheStoredFavourites() {
        prefs.edit().putString("favorites", "radio3,radio1").apply();
        start(RadioHost.launcherIntent());
        // Favourites stored before start are shown under a visible heading, in the stored order.
        assertEquals(activity.getString(R.string.labelFavoritesHeading), text(IdRes.menuProgramma));
        assertEquals(List.of("radio3", "radio1"), ids(IdRes.iconFavorites));
        // Positions 4 and 5 are radio5 and radio6. Each tap puts its station first, so radio6
        // leads the four favourites.
        tap(IdRes.iconProgramma, 4);
        tap(IdRes.iconProgramma, 5);
        assertTrue(RadioHost.idleUntil(() -> ids(IdRes.iconFavorites).size() == 4));
        assertEquals(List.of("radio6", "radio5", "radio3", "radio1"), ids(IdRes.iconFavorites));
        // With four favourites, the grid is 160 dp high, converted to pixels with the display
        // density and rounded.
        assertEquals(Math.round(160 * app.getResources().getDisplayMetrics().density),
                grid(IdRes.iconFavorites).getLayoutParams().height);
        assertTrue(prefs.getBoolean("hasMaxFavorites", false));
        // Saving an empty list while the screen is up hides both the heading and the grid, so the
        // activity follows changes to the stored list without any other trigger.
        RadioPrefs.saveFavorites(app, "");
        assertNull(text(IdRes.menuProgramma));
        assertEquals(View.GONE, grid(IdRes.iconFavorites).getVisibility());
    }

    @Test
    public void theFeaturedSectionShowsOrdFromNineHundredInOrder() {
        start(RadioHost.launcherIntent());
        assertEquals(activity.getString(R.string.labelFeaturedHeading), text(IdRes.buttonNext));
        // The featured grid holds radio32 and then radio31.
        assertEquals(List.of("radio32", "radio31"), ids(IdRes.iconStations));
    }

    @Test
    public void aStationLinkPlaysThatStation() {
        // Launching with a station link plays that station, which becomes the only favourite.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.stations.example/radio8")));
        assertTrue(RadioHost.idleUntil(() -> "radio8".equals(prefs.getString("favorites", null))));
        tap(IdRes.iconProgramma, 1);
        assertTrue(RadioHost.idleUntil(() -> "radio2,radio8".equals(prefs.getString("favorites", null))));
        // After the screen is stopped and restarted, the favourites grid is shown again and the
        // stored list is unchanged.
        screen.stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.restart();
        assertTrue(RadioHost.idleUntil(() -> grid(IdRes.iconFavorites).getVisibility() == View.VISIBLE));
        assertEquals("radio2,radio8", prefs.getString("favorites", null));
        // A link with an extra path segment, delivered as a new intent, plays the station named by
        // its last segment, and that station moves to the front of the favourites.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.stations.example/zenders/radio9")));
        assertTrue(RadioHost.idleUntil(() -> prefs.getString("favorites", "").startsWith("radio9")));
    }

    @Test
    public void theMenuOpensInfoAndSetsUpTheCastButton() {
        start(RadioHost.launcherIntent());
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // The checkboxFavorite item carries a MediaRouteActionProvider, which supplies the cast
        // button.
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(IdRes.checkboxFavorite)) instanceof MediaRouteActionProvider);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(IdRes.menuSearch)));
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void losingTheNetworkShowsTheNoNetworkStatus() {
        start(RadioHost.launcherIntent());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Tells every registered network callback that the active network is lost, as the system
        // does on a disconnect.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        // The header then shows the labelAbout text.
        assertTrue(RadioHost.idleUntil(() -> activity.getString(R.string.labelAbout).equals(text(IdRes.headerText))));
    }

    @Test
    public void theLastStationIsSavedAndRestoredWhenTheScreenComesBack() {
        // With radio4 stored as the last station, the screen starts without playing. The play
        // button then starts playback with no station tapped, so it plays the stored one.
        prefs.edit().putString("listeningTo", "radio4").apply();
        start(RadioHost.launcherIntent());
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        activity.findViewById(IdRes.buttonPlay).performClick();
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING));
        tap(IdRes.iconProgramma, 6);
        // Position 6 is radio7. Pausing and stopping the screen stores it as the last station.
        screen.pause().stop();
        assertEquals("radio7", prefs.getString("listeningTo", null));
    }

    @Test
    public void theAdsLoadThroughTheStandInAndTheSubtitleShows() {
        start(RadioHost.launcherIntent());
        // The subtitle becomes visible after loading, while the bottom ad view stays gone.
        assertTrue(RadioHost.idleUntil(() -> activity.findViewById(IdRes.textSubtitle).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(IdRes.adViewBottom).getVisibility());
    }
}
