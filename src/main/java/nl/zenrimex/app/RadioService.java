/*
 * Plays one internet radio stream at a time and exposes a station tree to media browser clients
 * through the AndroidX media browser service. Transport commands from the media session,
 * notification buttons, media keys, audio focus changes, call state and the audio-becoming-noisy
 * broadcast all go to SessionCallback, which calls startPlayback or pauses and stops the player.
 * The service shares one ExoPlayer, one MediaSessionCompat, a reused PlaybackStateCompat.Builder
 * and currentMediaId, which holds the station that play, skip and metadata lookups refer to.
 * onCreate must run before any command, because it builds the player and session and sets the
 * session token.
 */
package nl.zenrimex.app;

import timber.log.Timber;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import app.radio.DrawableRes;
import app.radio.RadioCallback;
import app.radio.RadioStationRepository;
import app.radio.RadioPrefs;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Media browser service that plays one radio stream at a time. Media clients get the station tree:
 * the root comes from onGetRoot and the children from onLoadChildren. The service owns the player
 * and the media session, and it stops or resumes output on audio focus changes, phone calls and
 * headphone unplugging.
 */
public class RadioService extends MediaBrowserServiceCompat implements Player.Listener {

    /**
     * Created in initPlayer together with the player, and released both in releaseExoPlayer and in
     * onDestroy.
     */
    private MediaSessionCompat mediaSession;
    private ExoPlayer player;
    /**
     * Fetched again on every requestAudioFocus call. abandonAudioFocus dereferences it only when a
     * listener exists, and a listener is only created after this field has been set.
     */
    private AudioManager audioManager = null;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Cached grant, so repeated starts do not request focus again; cleared only when abandoning
     * focus succeeds.
     */
    private boolean audioFocusGranted = false;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Set only when a ringing or off-hook call paused active playback, so that an idle call state
     * resumes only playback that the call interrupted.
     */
    private boolean resumeAfterCall = false;
    /**
     * Only one of telephonyCallback and phoneStateListener is used, chosen by API level.
     * registerCallStateListener treats both being null as not yet registered.
     */
    private TelephonyCallback telephonyCallback;

    private boolean isDucking = false;
    /**
     * Set only when a transient focus loss paused active playback; a later AUDIOFOCUS_GAIN resumes
     * only in that case.
     */
    private boolean resumeAfterFocus = false;

    private String lastState;
    /**
     * One builder is reused for every state. Each setState call changes the builder itself, so a
     * later plain build(), as in onPrepare, republishes the last state that was set rather than an
     * empty one.
     */
    private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_STOP |
            PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);

    private String currentId = "0";
    private RadioStationRepository zenderRepository = null;

    private final IBinder binder = new LocalBinder();
    private final SessionCallback sessionCallback = new SessionCallback(this);
    /**
     * Last item that startPlayback reached the player with; buildNotification takes the
     * notification title from it.
     */
    private MediaBrowserCompat.MediaItem currentItem;

    /**
     * Shared by the whole process: initPlayer installs it as the default CookieHandler.
     * ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent them.
     */
    private static final CookieManager cookieManager = new CookieManager();

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Registered in startPlayback just before a stream starts, and unregistered in onPause and
     * onStop only when the player was actually playing.
     */
    private final NoisyReceiver noisyReceiver = new NoisyReceiver();
    /**
     * Station id used by onPlay, skipping, search fallback and the icon lookup in
     * onMediaMetadataChanged; empty until a play or prepare command sets it.
     */
    private String currentMediaId = "";

    /**
     * Pauses through the session callback when audio output is about to switch back to the
     * speaker, for example when headphones are unplugged.
     */
    private class NoisyReceiver extends BroadcastReceiver {
        private NoisyReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                sessionCallback.onPause();
            }
        }
    }

    /**
     * Returned to binders that do not use the media browser action; it has no members, so it
     * carries no way to reach the service.
     */
    public static class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind");
        // Media browser clients must get the binder from MediaBrowserServiceCompat, otherwise
        // onGetRoot and onLoadChildren are never reached.
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            Timber.d("Bind!!! : %s", intent.getAction());
            return super.onBind(intent);
        }
        return this.binder;
    }

    /**
     * Asks the TelephonyManager for the current call state instead of using the state argument.
     * When a call rings or is answered while audio plays, it pauses and sets resumeAfterCall. When
     * the call state returns to idle with that flag set, it clears the flag and calls onPlay,
     * which restarts currentMediaId.
     */
    private final class TelephonyStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        private TelephonyStateCallback() {
        }

        public void onCallStateChanged(int state) {
            int callState;
            callState = telephonyManager.getCallState();
            if (callState != TelephonyManager.CALL_STATE_IDLE) {
                if ((callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK) && player != null && isPlaying()) {
                    player.setPlayWhenReady(false);
                    resumeAfterCall = true;
                }
            } else if (player != null && resumeAfterCall) {
                resumeAfterCall = false;
                sessionCallback.onPlay();
            }
        }
    }

    /**
     * Runs on every onStartCommand, but the null guard registers only once. On API 31 and later
     * the callback runs on the main executor. The field is assigned before registering, so a
     * registration that throws is only logged and is not tried again on later starts.
     */
    private void registerCallStateListener() {
        Timber.d("callStateListener");
        if (phoneStateListener == null && telephonyCallback == null) {
            telephonyManager = (TelephonyManager) getSystemService("phone");
            Timber.d("telephonyManager");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Timber.d("Android 12!!?");
                telephonyCallback = new TelephonyStateCallback();
                Timber.d("mTelephonyCallback!!!!");
                try {
                    telephonyManager.registerTelephonyCallback(getApplicationContext().getMainExecutor(), telephonyCallback);
                    Timber.d("mTelephonyCallback");
                } catch (Exception e) {
                    Timber.d(e.toString());
                }
                return;
            }
            // Listener for API levels below 31, with the same pause and resume rules as
            // TelephonyStateCallback; here it uses the state that is passed in.
            phoneStateListener = new PhoneStateListener() {
                public void onCallStateChanged(int state, String incomingNumber) {
                    Timber.i("onCallStateChanged: %s", state);
                    if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (player != null && isPlaying()) {
                            player.setPlayWhenReady(false);
                            resumeAfterCall = true;
                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE && player != null && resumeAfterCall) {
                        resumeAfterCall = false;
                        sessionCallback.onPlay();
                    }
                }
            };
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Low-importance channel without a badge, with controls visible on the lock screen.
     * buildNotification calls this each time on API 26 and later; creating a channel again with
     * the same id does not add a second channel.
     */
    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService("notification");
        if (manager != null) {
            try {
                NotificationChannel channel = new NotificationChannel("media_playback_channel", "Media playback", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Media playback controls");
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            } catch (NullPointerException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * A new lambda replaces any earlier listener. requestAudioFocus builds it only when focus is
     * not held, and abandonAudioFocus passes this instance to the AudioManager when focus is given
     * up.
     */
    private void createAudioFocusListener() {
        this.audioFocusListener = focusChange -> {
            // A short loss pauses playback and marks it for resuming, but only if audio was
            // actually playing.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Timber.d("AUDIOFOCUS_LOSS_TRANSIENT");
                if (isPlaying()) {
                    player.setPlayWhenReady(false);
                    resumeAfterFocus = true;
                }
                isDucking = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Timber.d("AUDIOFOCUS_GAIN");
                if (resumeAfterFocus) {
                    resumeAfterFocus = false;
                    sessionCallback.onPlay();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Timber.d("AUDIOFOCUS_LOSS");
                ExoPlayer exoPlayer = player;
                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(false);
                }
                abandonAudioFocus();
                isDucking = false;
                resumeAfterFocus = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                Timber.d("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                isDucking = true;
            }
        };
    }

    /**
     * The state selects the first action: STATE_PLAYING gives a pause intent with the pause icon,
     * STATE_PAUSED gives a play intent with the play icon, and any other state keeps the pause
     * icon with a null intent. The second action is always stop (action 3). The compact view shows
     * indices 0 and 1, so both actions stay visible.
     */
    private android.app.Notification buildNotification(int state) {
        PendingIntent action = null;
        int iconPause = android.R.drawable.ic_media_pause;

        if (state == PlaybackStateCompat.STATE_PLAYING) {
            action = createActionIntent(1);
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            action = createActionIntent(0);
            iconPause = android.R.drawable.ic_media_play;
        }

        PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, RadioActivity.class), PendingIntent.FLAG_IMMUTABLE);
        String host = RadioPrefs.host();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media_playback_channel");
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1);
        builder.setShowWhen(false).setStyle(style).setSmallIcon(DrawableRes.placeholderBanner).setContentText(host).setContentIntent(content)
                .addAction(iconPause, "", action).addAction(android.R.drawable.ic_delete, "", createActionIntent(3));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), DrawableRes.logoRadio));

        if (currentItem != null)
            builder.setContentTitle(currentItem.getDescription().getTitle());

        return builder.build();
    }

    /**
     * Builds a service intent that onStartCommand decodes: 0 plays, 1 pauses, 3 stops, and 2 or
     * any other number yields null. The request code equals the action number.
     */
    private PendingIntent createActionIntent(int actionNumber) {
        Intent serviceIntent = new Intent(this, RadioService.class);
        Timber.d("playbackAction actionnumber:%s", actionNumber);
        switch (actionNumber) {
            case 0: serviceIntent.setAction("nl.zenrimex.app.ACTION_PLAY"); return PendingIntent.getService(this, actionNumber, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            case 1: serviceIntent.setAction("nl.zenrimex.app.ACTION_PAUSE"); return PendingIntent.getService(this, actionNumber, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
            case 2: return null;
            case 3:
                Timber.d("ExoPlayer playbackAction ACTION_STOP!!");
                serviceIntent.setAction("nl.zenrimex.app.ACTION_STOP"); return PendingIntent.getService(this, actionNumber, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        return null;
    }

    /**
     * Keeps the foreground state in step with playback, always using notification id 101, which
     * cancelNotification also uses. Playing calls startForeground. Paused first needs the
     * POST_NOTIFICATIONS permission; without it the method returns and the last notification
     * stays, for example the playing one with its pause button. Any other state calls
     * stopForeground(true), which also removes the notification.
     */
    private void updateForegroundState(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                Timber.d("refreshNotificationAndForegroundStatus startForeground!!!");
                startForeground(101, buildNotification(state));
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(101, buildNotification(state));

                startForeground(101, buildNotification(state));
                break;
            default:
                this.stopForeground(true);
        }
    }

    /**
     * Releases the session before the player and then nulls the player, so a later initPlayer
     * builds a new one. Only IllegalArgumentException is caught here.
     */
    private void releaseExoPlayer() {
        Timber.d("RadioSErvice releaseExoPlayer");
        if (this.player != null) {
            try {
                MediaSessionCompat mediaSessionCompat = this.mediaSession;
                if (mediaSessionCompat != null) {
                    mediaSessionCompat.release();
                }
                this.player.release();
                this.player = null;
            } catch (IllegalArgumentException e) {
                Timber.e(e);
            }
        }
    }
    private  void cancelNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            notificationManager.cancel(101);
        } catch (RuntimeException e) {
            Timber.e(e);
        }
    }

    /**
     * Uses the legacy stream-based request for STREAM_MUSIC with full gain. If focus is already
     * held it returns true at once. A denied request leaves the flag false, and startPlayback then
     * plays nothing.
     */
    private boolean requestAudioFocus() {
        Timber.d("requestAudioFocus");
        audioManager = (android.media.AudioManager) getSystemService("audio");
        if (audioFocusGranted) {
            return true;
        }
        createAudioFocusListener();
        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Timber.d(">>>>>>>>>>>>> FAILED TO GET AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
        } else {
            Timber.d("mAudioFocusGranted = true");
            audioFocusGranted = true;
        }
        return audioFocusGranted;
    }

    /**
     * Clears the granted flag only when the system confirms the release. The listener is set to
     * null in either case, so the next requestAudioFocus call builds a new one.
     */
    private void abandonAudioFocus() {
        Timber.d("abandonAudioFocus");
        if (audioFocusListener != null) {
            if (audioManager.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Timber.d("abandonAudioFocus -> AudioManager.AUDIOFOCUS_REQUEST_GRANTED");
                audioFocusGranted = false;
            } else {
                Timber.d(">>>>>>>>>>>>> FAILED TO ABANDON AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
            }
        }
        audioFocusListener = null;
    }

    /**
     * Does nothing while a player exists. Otherwise it builds the player, subscribes this service
     * for metadata events, makes the shared cookie manager the process default before any stream
     * opens, and creates and activates a new session.
     */
    public void initPlayer() {
        if (player == null) {
            ExoPlayer building = new ExoPlayer.Builder(this).build();
            this.player = building;
            building.addListener(this);
            if (CookieHandler.getDefault() != cookieManager) {
                CookieHandler.setDefault(cookieManager);
            }

            mediaSession = new MediaSessionCompat(this, getPackageName());
            if (!mediaSession.isActive())
                mediaSession.setActive(true);
        }
    }


    /**
     * Reports false when no player exists, so callers need no null check of their own.
     */
    public boolean isPlaying() {
        ExoPlayer building = this.player;
        if (building != null) {
            return building.isPlaying();
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        currentMediaId = "";

        // The ids passed to notifyChildrenChanged are the same parent ids that onLoadChildren
        // answers for.
        zenderRepository = new RadioStationRepository(this, new RadioCallback() {
            @Override
            public void onStationsLoaded() {
                Timber.i("NOTIFY");
                notifyChildrenChanged("RADIO_ZENDERS");
            }

            @Override
            public void onStationsError() {
                Timber.i("Error downlaoding zenders");
            }
        });

        Timber.d("RadioService onCreate !");
        initPlayer();
        // The token comes from the session that initPlayer just created, so the player must be
        // built first; browser clients connect through this token.
        setSessionToken(mediaSession.getSessionToken());
        Timber.d("RadioService Created ???");
        mediaSession.setCallback(this.sessionCallback);
        Context mContext = getApplicationContext();
        Intent sessionIntent = new Intent(mContext, RadioActivity.class);
        mediaSession.setSessionActivity(PendingIntent.getActivity(mContext, 0, sessionIntent, PendingIntent.FLAG_IMMUTABLE));
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, mContext, MediaButtonReceiver.class);
        PendingIntent pendingMediaButtonIntent = PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(pendingMediaButtonIntent);
        mediaSession.setPlaybackState(stateBuilder.build());
        if (!mediaSession.isActive())
            mediaSession.setActive(true);
        lastState = "start";
        // A new random id per service instance; startPlayback appends it to the URIs of stations
        // that carry the matching extra.
        String randomUUIDString = UUID.randomUUID().toString();
        sessionId = randomUUIDString;
    }


    private String sessionId = "";

    /**
     * Releases the player and session, gives up focus, removes notification 101 and unregisters
     * the call listener that registerCallStateListener chose. On API 31 and later it returns after
     * unregistering the callback. If the service never received a start command, telephonyManager
     * is null and that step is skipped.
     */
    @Override
    public void onDestroy() {
        Timber.d("Service onDestroy");
        super.onDestroy();
        releaseExoPlayer();
        abandonAudioFocus();
        cancelNotification();
        MediaSessionCompat mediaSessionCompat = this.mediaSession;
        if (mediaSessionCompat != null) {
            mediaSessionCompat.setActive(false);
            this.mediaSession.release();
        }
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                } catch (Exception e) {
                    Timber.d(e.getMessage());
                }
                return;
            }
            PhoneStateListener listener = phoneStateListener;
            if (listener != null) {
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Main start path for every play, skip and resume command. cacheStream true records the id
     * through RadioPrefs.addFavorite; in both cases the "LAATST_BELUISTERD" list is reported as
     * changed to browsers. Audio focus is required: without it nothing else happens. The service
     * then starts itself, pauses any current stream, registers the noisy receiver, loads and
     * prepares the stream, publishes STATE_PLAYING and calls startForeground.
     */
    public void startPlayback(final MediaBrowserCompat.MediaItem item, final boolean cacheStream) {
        if (item != null) {
            String mediaId = item.getMediaId();
            if (mediaId != null) {
                if (cacheStream) {
                    RadioPrefs.addFavorite(this, mediaId);
                    Timber.i("ANDROID AUTO? ADD FAVORITE (startZender)");
                }
                this.notifyChildrenChanged("LAATST_BELUISTERD");
            }
            if (!audioFocusGranted) {
                requestAudioFocus();
            }
            if (audioFocusGranted) {
                // On API 26 and later a service started this way must call startForeground soon;
                // updateForegroundState(STATE_PLAYING) at the end of the success path does that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        startForegroundService(new Intent(getApplicationContext(), RadioService.class));
                    } catch (Exception e) {
                        Timber.w(e);
                    }
                } else
                    startService(new Intent(getApplicationContext(), RadioService.class));
                if (player == null) {
                    initPlayer();
                } else if (isPlaying()) {
                    sessionCallback.onPause();
                }
                registerReceiver(noisyReceiver, noisyFilter);
                try {
                    Timber.d("StartZender: %s", item.getDescription().getMediaUri());
                    Uri mediaUri = item.getDescription().getMediaUri();
                    if (mediaUri != null) {
                        // some streams expect the session id as listener id
                        if ((item.getDescription().getExtras() != null) && (item.getDescription().getExtras().getString("NEDERLANDFM_IDFA", "0").equals("1"))) {
                            mediaUri = mediaUri.buildUpon().appendQueryParameter("lsid", "gaid:" + sessionId).build();
                            Timber.d("RadioStream = %s", mediaUri.toString());
                        }
                        MediaItem mediaItem = null;
                        try {
                            // URLDecoder turns percent escapes back into characters and also turns
                            // "+" into a space, so "a%2Bb" becomes "a+b" and "a+b" becomes "a b".
                            // If decoding throws, the undecoded URI is used below.
                            mediaItem = new MediaItem.Builder().setUri(URLDecoder.decode(mediaUri.toString(), "UTF-8")).build();
                            Timber.d("streamItem = %s", URLDecoder.decode(mediaUri.toString(), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            Timber.e(e);
                        }
                        if(mediaItem == null)
                            mediaItem = new MediaItem.Builder().setUri(mediaUri).build();
                        // Any URI containing ".m3u8" anywhere is played as HLS with a default HTTP
                        // source. All others are played as a progressive stream.
                        if (mediaUri.toString().contains(".m3u8")) {
                            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                            player.setMediaSource(mediaSource);
                        } else {
                            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                            // User agent is the app label, then "/7.2 (", the system http.agent
                            // property and ")". For a label "Radio" and an agent "A" this gives
                            // "Radio/7.2 (A)".
                            String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
                            String str = "/7.2 (" + System.getProperty("http.agent") + ")";
                            String userAgent = appName + str;
                            Timber.i("userAgent=%s", userAgent);
                            dataSourceFactory.setUserAgent(userAgent);
                            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                            player.setMediaSource(mediaSource);
                        }
                        // prepare starts loading, and playWhenReady starts output as soon as
                        // enough has buffered. STATE_PLAYING is published right away with an
                        // unknown position and speed 1, before any audio is heard.
                        player.prepare();
                        validateMediaId(item.getMediaId());
                        player.setPlayWhenReady(true);
                        if (!mediaSession.isActive()) {
                            mediaSession.setActive(true);
                        }
                        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
                        // Set before updateForegroundState so the notification built there shows
                        // this item's title.
                        currentItem = item;
                        updateForegroundState(PlaybackStateCompat.STATE_PLAYING);
                    }
                } catch (IllegalStateException e) {
                    Timber.e(e);
                }
            } else {
                Timber.d("!mAudioFocusGranted || mOnAudioFocusChangeListener == null");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media button intents are passed to the session, which forwards them to SessionCallback.
        // The custom actions below come from the notification buttons built by createActionIntent.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        if(intent != null) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "nl.zenrimex.app.ACTION_PLAY":
                        sessionCallback.onPlay();
                        break;

                    case "nl.zenrimex.app.ACTION_PAUSE":
                        sessionCallback.onPause();
                        break;

                    case "nl.zenrimex.app.ACTION_STOP":
                        sessionCallback.onStop();
                        break;
                }
            }
        }
        registerCallStateListener();
        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above handles.
        return START_STICKY;
    }

    /**
     * Called by ExoPlayer when stream metadata changes. The published title is the one the stream
     * reports, and the icon is the station icon for currentMediaId. Metadata is only set while the
     * session is active.
     */
    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {

        // Nothing is published until the player reports a non-null title. If the icon lookup for
        // currentMediaId throws, for example because no station matches the id, the update is
        // skipped and the previous metadata stays.
        if (mediaMetadata == null || mediaMetadata.title == null) {
            return;
        }
        try {
            final MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, zenderRepository.findStation(currentMediaId).getIconUri().toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaMetadata.title.toString())
                    .build();
            if (mediaSession != null && mediaSession.isActive()) {
                mediaSession.setMetadata(metadata);
            }
        } catch (Exception e) {
            Timber.d("onMediaMetadataChanged: %s", e.getMessage());
        }
    }

    /**
     * Every client gets the same root whatever its package or uid. "media_root_id" must match the
     * id that onLoadChildren checks. The extras declare content-style support with browsable hint
     * 2 and playable hint 1, and opt in to tabs.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Bundle extras = new Bundle();
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        extras.putBoolean("android.media.browse.AUTO_TABS_OPT_IN_HINT", true);
        return new BrowserRoot("media_root_id", extras);
    }

    /**
     * Detaching allows the result to be sent later; each matching branch here sends it right away.
     * The root, the full station list and the favorites list come from the repository. With no
     * favorites, an empty list is sent.
     */
    @Override
    public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.detach();
        if (this.zenderRepository != null) {
            if (TextUtils.equals("media_root_id", parentId)) {
                List<MediaBrowserCompat.MediaItem> rootItems = zenderRepository.getRootItems();
                result.sendResult(rootItems);
            }
            if (TextUtils.equals("RADIO_ZENDERS", parentId)) {
                List<MediaBrowserCompat.MediaItem> allItems = zenderRepository.getAllItems();
                result.sendResult(allItems);
            }
            if (TextUtils.equals("LAATST_BELUISTERD", parentId)) {
                if (zenderRepository.hasFavorites()) {
                    List<MediaBrowserCompat.MediaItem> favoriteItems = zenderRepository.getFavoriteItems();
                    result.sendResult(favoriteItems);
                } else
                    result.sendResult(Collections.emptyList());
            }
        }
    }

    /**
     * All playback changes go through these methods: the session's transport controls,
     * onStartCommand actions, NoisyReceiver, the focus listener and the call listeners. The
     * Context it holds is this service and is passed to RadioPrefs when skipping.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {
        private final Context context;

        public SessionCallback(Context context) {
            this.context = context;
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Timber.d("mediaButtonEvent id = %s", mediaButtonEvent.getAction());
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        /**
         * Always publishes STATE_PAUSED and refreshes the notification, even when nothing was
         * playing. The noisy receiver is unregistered only if playback was active; an unregistered
         * receiver throws IllegalArgumentException, which is logged.
         */
        public void onPause() {
            super.onPause();
            Timber.d("RadioService onPause");
            if(player != null) {
                if (player.isPlaying()) {
                    player.setPlayWhenReady(false);
                    try {
                        unregisterReceiver(noisyReceiver);
                    } catch (IllegalArgumentException e) {
                        Timber.e(e);
                    }
                }
            }
            mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
            updateForegroundState(PlaybackStateCompat.STATE_PAUSED);
        }

        /**
         * Loads metadata and restarts currentMediaId from scratch; cacheStream true records it as
         * a favorite again.
         */
        public void onPlay() {
            super.onPlay();
            MediaMetadataCompat metadata = zenderRepository.getMetadata(currentMediaId);
            mediaSession.setMetadata(metadata);
            startPlayback(zenderRepository.getMediaItemById(currentMediaId), true);
        }

        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            Timber.d("onPlayFromMediaId id = %s", mediaId);
            // currentMediaId is assigned only after startPlayback returns, once the new stream has
            // been handed to the player.
            startPlayback(zenderRepository.getMediaItemById(mediaId), true);

            MediaMetadataCompat metadata = zenderRepository.getMetadata(mediaId);
            mediaSession.setMetadata(metadata);
            currentMediaId = mediaId;
        }

        /**
         * An empty query resumes currentMediaId if the repository knows it, and otherwise the
         * "listeningTo" id stored in the "localPreferences" file. A non-empty query matches only
         * an exact station id and otherwise keeps currentMediaId. For example, query "jazz" that
         * is not an id, with current "x" known, plays "x". If neither id is a known station, the
         * service pauses instead.
         */
        public void onPlayFromSearch(String search, Bundle extras) {
            super.onPlayFromSearch(search, extras);
            String lastPlayedId = currentMediaId;
            String value = "";
            if (TextUtils.isEmpty(search)) {
                if (zenderRepository.containsStation(currentMediaId)) {
                    lastPlayedId = currentMediaId;
                } else {
                    SharedPreferences preferences = getSharedPreferences("localPreferences", MODE_PRIVATE);
                    value = preferences.getString("listeningTo", "");
                    lastPlayedId = value;
                }
            } else {
                if (zenderRepository.containsStation(search)){
                    lastPlayedId = search;
                }
            }
            if (zenderRepository.containsStation(lastPlayedId)) {
                MediaMetadataCompat metadata = zenderRepository.getMetadata(lastPlayedId);
                mediaSession.setMetadata(metadata);
                currentMediaId = lastPlayedId;

                startPlayback(zenderRepository.getMediaItemById(lastPlayedId), true);
            } else {
                onPause();
            }
        }

        public void onPlayFromUri(Uri uri, Bundle extras) {
            super.onPlayFromUri(uri, extras);
        }

        /**
         * Republishes whatever state the shared builder last held.
         */
        public void onPrepare() {
            super.onPrepare();
            mediaSession.setPlaybackState(stateBuilder.build());
        }

        /**
         * Only records the id; the next onPlay starts that station.
         */
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            super.onPrepareFromMediaId(mediaId, extras);
            currentMediaId = mediaId;
        }

        public void onPrepareFromUri(Uri uri, Bundle extras) {
            super.onPrepareFromUri(uri, extras);
        }

        /**
         * The next id comes from RadioPrefs relative to currentMediaId. cacheStream false keeps
         * skipping from adding favorites. currentMediaId changes after the new stream starts.
         */
        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Timber.i("onSkipToNext");
            String nextId = RadioPrefs.nextFavorite(context, currentMediaId);
            startPlayback(zenderRepository.getMediaItemById(nextId), false);
            currentMediaId = nextId;
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Timber.i("onSkipToPrevious");
            // Mirror of onSkipToNext, using the previous favorite.
            String previousId = RadioPrefs.previousFavorite(context, currentMediaId);
            startPlayback(zenderRepository.getMediaItemById(previousId), false);
            currentMediaId = previousId;
        }

        public void onStop() {
            super.onStop();
            validateMediaId("stop");
            if(player != null) {
                if (player.isPlaying()) {
                    player.setPlayWhenReady(false);
                    try {
                        unregisterReceiver(noisyReceiver);
                    } catch (IllegalArgumentException e) {
                        Timber.e(e);
                    }
                }
            }
            // Clearing both flags keeps a call ending or a focus gain from restarting a stopped
            // stream.
            resumeAfterFocus = false;
            resumeAfterCall = false;
            // STATE_STOPPED sends updateForegroundState to stopForeground(true), which removes the
            // notification. stopSelf then asks the system to stop the service, and onDestroy
            // follows once no clients are bound.
            mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN , 1).build());
            updateForegroundState(PlaybackStateCompat.STATE_STOPPED);
            stopSelf();
        }
    }

    public void validateMediaId(String mediaId) {
        if (mediaId != null && !mediaId.trim().isEmpty()) {

        }
    }

    /**
     * Turns key-down media button events into broadcasts whose action is the chosen message
     * string. Next and previous keys are only logged, key-up events are ignored, and nothing is
     * sent when no message was set.
     */
    public static class RemoteControlReceiver extends BroadcastReceiver {
        public void onReceive(Context aContext, Intent aIntent) {
            Timber.d("RemoteControlReceiver ??");
            if (Intent.ACTION_MEDIA_BUTTON.equals(aIntent.getAction())) {
                Timber.d("ACTION_MEDIA_BUTTON ");
                KeyEvent keyEvent = aIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Zero is used only for the log line when the intent carries no key event.
                int keyCode = (keyEvent != null) ? keyEvent.getKeyCode() : 0;
                Timber.d("DEBUG MESSAGE KEY=" + (char) (keyEvent != null ? keyEvent.getUnicodeChar(keyEvent.getMetaState()) : 0) + " KEYCODE=" + keyCode);

                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    String message = "";
                    int inKeyCode = keyEvent.getKeyCode();
                    // Play/pause, the headset hook and BUTTON_1 map to the same message, volume
                    // keys share messages with BUTTON_3 and BUTTON_6, and play and stop get their
                    // own.
                    switch (inKeyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_BUTTON_3:
                            Timber.i("key = KEYCODE_VOLUME_UP: %s", keyEvent.getDisplayLabel());
                            message = "VOLUME_UP";
                            break;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_BUTTON_6:
                            Timber.i("key = KEYCODE_VOLUME_DOWN: %s", keyEvent.getDisplayLabel());
                            message = "VOLUME_DOWN";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Timber.d("key = KEYCODE_MEDIA_PLAY_PAUSE: %s", keyEvent.getDisplayLabel());
                            message = "PAUZE_ZENDER";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            Timber.i("key = KEYCODE_MEDIA_STOP: %s", keyEvent.getDisplayLabel());
                            message = "STOP_ZENDER";
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            Timber.d("key = KEYCODE_MEDIA_NEXT: %s", keyEvent.getDisplayLabel());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            Timber.d("key = KEYCODE_MEDIA_PREVIOUS: %s", keyEvent.getDisplayLabel());
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            message = "START_ZENDER";
                            break;
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_BUTTON_1:
                            Timber.d("key = KEYCODE_MEDIA_PLAY_PAUSE: %s", keyEvent.getDisplayLabel());
                            message = "PAUZE_ZENDER";
                            break;
                    }
                    if (!message.equals("")) {
                        Intent msg = new Intent(message);
                        aContext.sendBroadcast(msg);
                    }
                }
            }
        }
    }

}
