/*
 * Plays stations through a MediaControllerCompat connected to the radio service and checks the
 * results against a LocalServer that serves silent MP3 bytes. Before each test, a saved station
 * list with two MP3 stations and one HLS playlist, all pointing at that server, is written to
 * italia2.js. The service is then bound, a browser is connected and subscribed to RADIO_ZENDERS,
 * and the controller is built from the browser's session token. The tests assert on the request
 * paths and user agents the server recorded, the session's playback state, the foreground
 * notification, the "localPreferences" store and the shadowed audio, telephony and broadcast
 * services.
 */
package nl.zenrimex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.google.android.exoplayer2.MediaMetadata;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.radio.RadioPrefs;

@RunWith(RobolectricTestRunner.class)
public class RadioServicePlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the paths and user agents of incoming requests in arrival order, which is why index
     * 0 is the first request.
     */
    private LocalServer server;
    /**
     * Gives the tests the service instance and lets them deliver start intents with chosen start
     * ids.
     */
    private ServiceController<RadioService> service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;

    /** MPEG-1 layer III frames (128 kbit/s, 44.1 kHz) of silence: a stream the player can read. */
    private static byte[] mp3(int frames) {
        // Each frame takes 417 bytes: the same four header bytes followed by zeros, so mp3(2000)
        // yields 834,000 bytes.
        byte[] bytes = new byte[417 * frames];
        for (int i = 0; i < bytes.length; i += 417) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
            bytes[i + 3] = (byte) 0x64;
        }
        return bytes;
    }

    /**
     * One station item: z is the id, s its stream URL on the local server, w a page URL, and t the
     * title "Station " plus the id; every station gets ord 1.
     */
    private String station(String id, String path, String idfa) {
        return "{\"z\":\"" + id + "\",\"s\":\"" + server.url(path) + "\",\"w\":\"https://www.stations.example/" + id
                + "\",\"ord\":1,\"t\":\"Station " + id + "\",\"idfa\":\"" + idfa + "\"}";
    }

    @Before
    public void startService() throws Exception {
        server = new LocalServer(mp3(2000));
        // The app's own download fails offline, so the service falls back to this saved list.
        try (FileOutputStream out = app.openFileOutput("italia2.js", Context.MODE_PRIVATE)) {
            // p2 carries idfa "1" while p1 and h1 carry "0", and h1 points at an m3u8 playlist
            // instead of an mp3 file.
            out.write(("{\"items\":[" + station("p1", "/p1.mp3", "0") + "," + station("p2", "/p2.mp3", "1") + ","
                    + station("h1", "/h1/playlist.m3u8", "0") + "]}").getBytes());
        }
        // The tests below read the foreground notification and the service's telephony callback,
        // both of which depend on these two permissions.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
        service = RadioHost.bindService();
        browser = RadioHost.connect();
        // Waits until all three saved stations are listed, so they are loaded before any test asks
        // to play one.
        RadioHost.subscribe(browser, "RADIO_ZENDERS", 3);
        controller = new MediaControllerCompat(app, browser.getSessionToken());
    }

    @After
    public void stopServer() {
        // Disconnects the browser before closing the server, so the next test starts from a fresh
        // connection and a fresh port.
        browser.disconnect();
        server.close();
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    /**
     * The count is cumulative over the whole test: requested("/p1.mp3", 2) waits for a second
     * request, for example the reconnect after a pause.
     */
    private boolean requested(String prefix, int times) {
        return RadioHost.idleUntil(() -> server.uris.stream().filter(u -> u.startsWith(prefix)).count() >= times);
    }

    @Test
    public void playFromMediaIdStreamsTheStationInTheForeground() {
        controller.getTransportControls().playFromMediaId("p2", null);
        assertTrue(requested("/p2.mp3", 1));
        // The stream URL gets an lsid=gaid: query holding 36 hex digits and dashes, which is the
        // shape of a UUID string.
        assertTrue(server.uris.get(0).matches("/p2\\.mp3\\?lsid=gaid:[0-9a-f-]{36}"));
        // Plain MP3 streams are fetched with "Radio/7.2" followed by the platform's http.agent in
        // parentheses.
        assertEquals("Radio/7.2 (" + System.getProperty("http.agent") + ")", server.userAgents.get(0));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Playing a station makes it the only stored favourite here and the first child of
        // LAATST_BELUISTERD.
        assertEquals("p2", app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getString("favorites", null));
        assertEquals("p2", RadioHost.subscribe(browser, "LAATST_BELUISTERD", 1).get(0).getMediaId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Station p2", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's first action is pause and its second is stop, each as a PendingIntent
        // for the service's own action string.
        assertEquals("nl.zenrimex.app.ACTION_PAUSE", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("nl.zenrimex.app.ACTION_STOP", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
        // The session can report PLAYING before the player actually outputs sound, so the test
        // idles until isPlaying is true.
        assertTrue(RadioHost.idleUntil(() -> service.get().isPlaying()));
    }
    @Test
    public void anHlsStreamGetsTheHlsSourceWithoutTheAppsUserAgent() {
        controller.getTransportControls().playFromMediaId("h1", null);
        assertTrue(requested("/h1/playlist.m3u8", 1));
        // The HLS request carries a different user agent and no lsid query.
        assertFalse(server.userAgents.get(0).startsWith("Radio/7.2"));
        assertTrue(server.uris.get(0).equals("/h1/playlist.m3u8"));
    }

    @Test
    public void pausePlayAndStopThroughTheSession() {
        controller.getTransportControls().playFromMediaId("p1", null);
        // Pause stops output that plays: wait until the stream does.
        assertTrue(RadioHost.idleUntil(() -> service.get().isPlaying()));
        controller.getTransportControls().pause();
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED));
        assertFalse(service.get().isPlaying());
        // After a pause, notification 101 is still shown.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101) != null);
        controller.getTransportControls().play();
        // Play after pause shows up as a second request for the same stream, not a continuation of
        // the first one.
        assertTrue(requested("/p1.mp3", 2));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        controller.getTransportControls().stop();
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_STOPPED));
        // Stop both leaves the foreground and stops the service.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theNotificationsIntentsAndMediaButtonsReachTheSession() {
        controller.getTransportControls().playFromMediaId("p1", null);
        assertTrue(RadioHost.idleUntil(() -> service.get().isPlaying()));
        // Start ids increase with each delivered intent: 1, 2, 3, 4.
        service.withIntent(new Intent("nl.zenrimex.app.ACTION_PAUSE")).startCommand(0, 1);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The callback is captured here and compared after ACTION_STOP, showing that stop does not
        // register a different call-state callback.
        Object callStateCallback = shadowOf(telephony).getLastTelephonyCallback();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertFalse(service.get().isPlaying());
        service.withIntent(new Intent("nl.zenrimex.app.ACTION_PLAY")).startCommand(0, 2);
        assertTrue(requested("/p1.mp3", 2));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // A raw MEDIA_BUTTON start intent carrying a pause key-down reaches the same pause
        // handling as the notification action.
        service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))).startCommand(0, 3);
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED));
        service.withIntent(new Intent("nl.zenrimex.app.ACTION_STOP")).startCommand(0, 4);
        assertSame(callStateCallback, shadowOf(telephony).getLastTelephonyCallback());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void skipsMoveThroughTheFavouritesWithoutAddingToThem() {
        // With favourites p1,p2,h1: next from p1 gives p2, previous gives p1, and a second
        // previous wraps around to h1, the last entry.
        RadioPrefs.saveFavorites(app, "p1,p2,h1");
        controller.getTransportControls().playFromMediaId("p1", null);
        assertTrue(requested("/p1.mp3", 1));
        controller.getTransportControls().skipToNext();
        assertTrue(requested("/p2.mp3", 1));
        controller.getTransportControls().skipToPrevious();
        assertTrue(requested("/p1.mp3", 2));
        controller.getTransportControls().skipToPrevious();
        assertTrue(requested("/h1/playlist.m3u8", 1));
        assertEquals("p1,p2,h1", app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE)
                .getString("favorites", null));
    }

    @Test
    public void playFromSearchTakesAStationIdTheCurrentOrTheSavedStation() {
        // "jazz" matches no station and nothing has played yet, so the session ends up PAUSED
        // without a request.
        controller.getTransportControls().playFromSearch("jazz", null);
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED));
        app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).edit().putString("listeningTo", "p1").apply();
        // An empty query falls back to the id stored under listeningTo, here p1.
        controller.getTransportControls().playFromSearch("", null);
        assertTrue(requested("/p1.mp3", 1));
        controller.getTransportControls().playFromSearch("p2", null);
        assertTrue(requested("/p2.mp3", 1));
        // After p2 was played by id, an empty query leads to p2 and not to the p1 first written
        // under listeningTo.
        controller.getTransportControls().playFromSearch("", null);
        assertTrue(requested("/p2.mp3", 2));
    }

    @Test
    public void audioFocusCallsAndUnpluggedHeadphonesInterruptPlayback() {
        controller.getTransportControls().playFromMediaId("p1", null);
        RadioHost.deliverStarts(service);
        assertTrue(RadioHost.idleUntil(() -> service.get().isPlaying()));
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // The listener the service passed with its last audio focus request, called directly below
        // to fake focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // A transient loss stops output at once, with no idling, and GAIN restarts it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.get().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(RadioHost.idleUntil(() -> service.get().isPlaying()));

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // A ringing call pauses output and a return to idle resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(RadioHost.idleUntil(() -> !service.get().isPlaying()));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(RadioHost.idleUntil(() -> service.get().isPlaying()));

        controller.getTransportControls().playFromMediaId("p2", null);
        assertTrue(requested("/p2.mp3", 1));
        assertTrue(RadioHost.idleUntil(() -> service.get().isPlaying()));
        // The noisy broadcast, sent for example when headphones are unplugged, pauses the session.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(RadioHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED));
        assertFalse(service.get().isPlaying());

        controller.getTransportControls().play();
        assertTrue(RadioHost.idleUntil(() -> service.get().isPlaying()));
        // A permanent loss stops output and abandons focus with the same listener, so even a GAIN
        // followed by a second of looper time does not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.get().isPlaying());
        assertEquals(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(service.get().isPlaying());
    }

    @Test
    public void streamTitlesReachTheSessionMetadata() {
        controller.getTransportControls().playFromMediaId("p1", null);
        assertTrue(requested("/p1.mp3", 1));
        service.get().onMediaMetadataChanged(new MediaMetadata.Builder().setTitle("Artist~Song~~x").build());
        MediaMetadataCompat metadata = controller.getMetadata();
        assertEquals("Artist~Song~~x", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(RadioPrefs.logoUrl("p1"), metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI));
    }

    @Test
    public void theRemoteControlReceiverTurnsKeyDownsIntoBroadcasts() throws Exception {
        // The system hands MEDIA_BUTTON to the receivers the manifest declares for it.
        String receiver = null;
        // Finds the receiver the manifest registers for MEDIA_BUTTON by its class name suffix; if
        // none matches, receiver stays null and Class.forName throws a NullPointerException.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0)) {
            if (info.activityInfo.name.endsWith("$RemoteControlReceiver")) {
                receiver = info.activityInfo.name;
            }
        }
        BroadcastReceiver remoteControl = (BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance();
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_STOP,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        // Eight keys, each sent as key-down and then key-up, make 16 intents but only six
        // broadcasts: play/pause and headset hook both send PAUZE_ZENDER, and next, previous and
        // all key-ups send nothing.
        for (int key : keys) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                remoteControl.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
            }
        }
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent.add(intent.getAction());
        }
        assertEquals(Arrays.asList("PAUZE_ZENDER", "PAUZE_ZENDER", "STOP_ZENDER", "START_ZENDER", "VOLUME_UP",
                "VOLUME_DOWN"), sent);
    }
}
