/*
 * Runs the main radio screen: it connects to RadioService through a MediaBrowserCompat, subscribes
 * to the station list and spreads those stations over five grids (top, bottom, regional, favorites
 * and featured). Play, pause and stop go either to the local media session through
 * MediaControllerCompat or to a Cast receiver through RemoteMediaClient, chosen each time by
 * isCasting. currentItem is the shared selection: playItem sets it, onStop saves its id under
 * "listeningTo" and restoreListening brings it back after each station delivery. Call order
 * matters: onCreate builds the grids and adapters before onStart connects the browser whose
 * delivery fills them, and onStart opens prefs, which the delivery, the sleep timer and the
 * favorites layout read. The same screen also runs the consent flow, banner ads, a sleep timer,
 * the volume bar and a network status line.
 */
package nl.zenrimex.app;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import app.databinding.LayoutBinding;
import timber.log.Timber;
import app.radio.RadioPrefs;
import app.radio.MediaItemAdapter;
import radio.R;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnSharedPreferenceChangeListener so that a change to the saved favorites redraws the
 * favorites grid; onStart registers this activity as the listener and onStop removes it, so
 * updates only arrive while the screen is started.
 */
public class RadioActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate before the consent info update is requested; loadConsentForm reads its
     * status each time a form finishes loading.
     */
    private ConsentInformation consentInformation;
    /**
     * Stays null until a form loads successfully; once it is set, the refresh button reopens the
     * consent form instead of opening the web page.
     */
    private ConsentForm consentForm;
    /**
     * Opened in onStart from the "localPreferences" file, so it is null until the first onStart;
     * the timer result, restoreListening and updateFavoritesLayout all depend on it.
     */
    private SharedPreferences prefs;

    private LayoutBinding binding;
    private FirebaseAnalytics firebaseAnalytics;
    private AdView adViewTop;
    private AdView adViewLogos;
    /**
     * Updated by calculateColumns through computeTopCount and onConfigurationChanged; the 3 holds
     * only until the first of those calls runs.
     */
    private int currentColumns = 3;

    /**
     * False until the first playItem call; every later call reloads both banner ads.
     */
    private Boolean hasStarted = false;
    /**
     * Station that was last chosen or restored; togglePlayback, replayCurrent and loadRemoteMedia
     * act on it, and onStop persists its id.
     */
    private MediaBrowserCompat.MediaItem currentItem = null;

    /**
     * Full station delivery, kept once filled; showRegional later takes the regional stations out
     * of it, so searches over it after that point miss them.
     */
    private final ArrayList<MediaBrowserCompat.MediaItem> mAllZenders = new ArrayList<>();
    /**
     * First computeTopCount() stations of the delivery, shown in the top grid.
     */
    private final ArrayList<MediaBrowserCompat.MediaItem> mZendersTop = new ArrayList<>();
    /**
     * Stations after the top block, minus the ordering range that belongs to the regional grid
     * when the base URL contains "radio".
     */
    private final ArrayList<MediaBrowserCompat.MediaItem> mZendersBottom = new ArrayList<>();
    /**
     * Stations whose NEDERLANDFM_ORD lies from 200 to 249, collected once by collectRegional.
     */
    private final ArrayList<MediaBrowserCompat.MediaItem> mRegionalZenders = new ArrayList<>();
    /**
     * Rebuilt from the saved favorites on every showFavorites call, taking matches from both the
     * station list and the regional list.
     */
    private final ArrayList<MediaBrowserCompat.MediaItem> mFavoriteZenders = new ArrayList<>();
    /**
     * Stations whose NEDERLANDFM_ORD is 900 or more, collected once and sorted by that value.
     */
    private final ArrayList<MediaBrowserCompat.MediaItem> mFeaturedZenders = new ArrayList<>();

    private GridViewEx mFavoritesGrid;
    private GridViewEx mFeaturedGrid;
    private GridViewEx mRegionalGrid;
    /**
     * Each adapter is created in createGridView over the list field of the same name; the delivery
     * callback and the show methods refill them.
     */
    private MediaItemAdapter mTopItemAdapter;
    private MediaItemAdapter mBottomItemAdapter;
    private MediaItemAdapter mRegionalItemAdapter;
    private MediaItemAdapter mFavoritesItemAdapter;
    private MediaItemAdapter mFeaturedItemAdapter;
    private MediaBrowserCompat mediaBrowser;

    /**
     * Null when Play services are missing or CastContext creation throws; every Cast path checks
     * it, so the screen then works as local playback only.
     */
    private CastContext mCastContext;
    /**
     * Set in onCreate, in onResume and when a session starts or resumes; isCasting and the volume
     * bar read it to decide where commands go.
     */
    private CastSession mCastSession;
    private SessionManagerListener mCastSessionListener;
    /**
     * Route button item set up in onCreateOptionsMenu; showCastIntro only anchors its overlay to
     * it while it is visible.
     */
    private MenuItem mediaRouteMenuItem;
    private IntroductoryOverlay mIntroductoryOverlay;
    private CastStateListener mCastStateListener;

    private ImageButton playButton;
    private ImageButton bannerButton;

    /**
     * Cached receiver client; remoteCallback is registered on it in onResume and when a session
     * starts, and removed in onPause, on session loss and on suspension.
     */
    private RemoteMediaClient remoteMediaClient;
    private AudioManager audioManager = null;
    /**
     * Running countdown, or null; pressing the timer button cancels it and the timer result either
     * replaces it or leaves it cancelled.
     */
    private CountDownTimer sleepTimer;

    /**
     * Scales dp by the display density through applyDimension and truncates to int; at density
     * 2.0, 160 dp gives 320 px. A null context yields 0.
     */
    private static int dpToPx(float dp, Context context){
        if (context == null) {
            return 0;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Maps the receiver's MediaStatus player state onto PlaybackStateCompat values, so the play
     * button follows the same rules when casting as for local playback.
     */
    private class CastStatusCallback extends RemoteMediaClient.Callback
    {
        @Override
        public void onStatusUpdated() {
            // Starts at STATE_NONE, which updatePlayButton ignores, so idle or unknown receiver
            // states leave the play icon as it is.
            int playbackState = PlaybackStateCompat.STATE_NONE;
            Timber.d("loadRemoteMedia: onStatusUpdated");

            if (mCastSession == null)
                return;

            MediaStatus mSelectedMedia = null;
            if(mCastSession.getRemoteMediaClient() != null)
                mSelectedMedia = mCastSession.getRemoteMediaClient().getMediaStatus();
            if( mSelectedMedia == null)
            {
                Timber.d("remoteMediaClient.getMediaStatus == NULL");
                return;
            }

            Timber.d("remoteMediaClient.getMediaStatusd + playerState = %s",mSelectedMedia.getPlayerState());
            switch (mSelectedMedia.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    playbackState = PlaybackStateCompat.STATE_PLAYING;
                    if (mCastSession != null)
                    {
                        // Cast volume runs from 0.0 to 1.0 and is scaled to the bar's range;
                        // dividing by 1.0d keeps the sum in double, so with a bar max of 15 and
                        // volume 0.4 the progress becomes 6. Setting the progress fires the bar's
                        // listener, which sends the same value back to the session.
                        double vol = mCastSession.getVolume();
                        ProgressBar mSeekBarVolume = binding.volumeBar;
                        if( mSeekBarVolume != null)
                            mSeekBarVolume.setProgress((int) (vol * (mSeekBarVolume.getMax() / 1.0d)));
                    }
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    playbackState = PlaybackStateCompat.STATE_PAUSED;
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    showStatus(getResources().getString(R.string.labelBuffering));
                    playbackState = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case MediaStatus.PLAYER_STATE_UNKNOWN:
                    // An unknown receiver state only shows the error label; the play button keeps
                    // its current icon.
                    showStatus(getResources().getString(R.string.labelError));
                    break;
            }

            updatePlayButton(playbackState);
            showCastMessage();
        }

        @Override
        public void onMetadataUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {}

        @Override
        public void onSendingRemoteMediaRequest() {
        }
        @Override
        public void onAdBreakStatusUpdated() {}
    }

    /**
     * Requested in onCreate for networks with internet over Wi-Fi or cellular. Its callbacks are
     * not tied to the UI thread, so status text goes through showStatus, which posts to the UI
     * thread, and the banner reload is posted to the WebView.
     */
    private ConnectivityManager.NetworkCallback connectivityCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // An empty status clears the no-network text when a network returns.
            showStatus("");

            final WebView wv = binding.webView;
            // Only a visible banner WebView is reloaded; when onCreate has hidden it, this
            // callback just clears the status.
            if( wv.getVisibility() == View.VISIBLE )
            {
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        wv.loadUrl(RadioPrefs.baseUrl() + "/app_banner.php");
                    }
                });
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Timber.v("GEEN NETWERK");
            // Shows the labelAbout text, the same resource onCreate shows when no network is
            // active at start.
            showStatus(getResources().getString(R.string.labelAbout));
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
    };

    /**
     * A single instance is kept so that each unregisterCallback removes exactly the object
     * registerCallback added.
     */
    private final RemoteMediaClient.Callback remoteCallback = new CastStatusCallback();

    /**
     * Registered on the session controller in onConnected and removed in onStop. Buffering and
     * connecting both show labelBuffering, formatted with the current station id, or with an empty
     * id when no station is selected yet.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            String mediaId = currentItem != null ? currentItem.getMediaId() : "";
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_BUFFERING:
                    showStatus(String.format(getResources().getString(R.string.labelBuffering), mediaId));
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    showStatus(String.format(getResources().getString(R.string.labelStreamError), mediaId));
                    break;
                case PlaybackStateCompat.STATE_CONNECTING:
                    showStatus(String.format(getResources().getString(R.string.labelBuffering), mediaId));
                    break;
            }
            // Runs for every state change, after any status text, so the icon follows the session
            // even for states without a message.
            updatePlayButton(state.getState());
        }

        // Turns stream titles into status text. A null or empty title leaves the status line
        // unchanged.
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata != null) {
                String currentText;
                try {
                    currentText = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                    if( currentText == null || currentText.isEmpty() )
                        return;

                    // Titles holding "~~" are cut after the second tilde, the first tilde becomes
                    // " - " and the second is dropped; "Artist~Title~~Station" matches
                    // "Artist~Title~" and ends as "Artist - Title". Titles without "~~" are shown
                    // unchanged.
                    if(currentText.contains("~~")) {
                        Pattern pattern = Pattern.compile("^.*?~.*?~");
                        try {
                            Matcher matcher = pattern.matcher(currentText);
                            if (matcher.find()) {
                                currentText = matcher.group();
                                currentText = currentText.replaceFirst("~", " - ");
                                currentText = currentText.replaceFirst("~", "");
                            }
                        } catch (Exception b) {
                            Timber.w(b);
                        }
                    }
                    showStatus(currentText);
                } catch (NullPointerException e) {
                    Timber.w(e);
                }
            }
        }
    };

    /**
     * Loads the consent form and stores it in consentForm on every successful load. With status
     * REQUIRED the form is shown whatever open_form says; with OBTAINED it is shown only when
     * open_form is true, which is the case for the refresh button tap; for any other status the
     * form is only kept. Load failures are only logged.
     */
    public void loadConsentForm(Boolean open_form)
    {
        Timber.d("loadForm");
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.ConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm form) {
                consentForm = form;
                // 2 = consent required
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    Timber.d("onConsentFormDismissed ConsentStatus.REQUIRED");
                    form.show(RadioActivity.this, new ConsentForm.ConsentFormDismissListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            if (formError != null) {
                                Timber.d("FormError onConsentFormDismissed REQUIRED%s", formError.getMessage());
                            } else {
                                Timber.d("onConsentFormDismissed");
                            }
                        }
                    });
                // 3 = consent obtained
                } else if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                    // Lets a user who already consented reopen the form only through an explicit
                    // tap, not at start-up.
                    if( open_form) {
                        form.show(RadioActivity.this, new ConsentForm.ConsentFormDismissListener() {
                            @Override
                            public void onConsentFormDismissed(FormError formError) {
                                if (formError != null) {
                                    Timber.d("FormError onConsentFormDismissed OBTAINED%s", formError.getMessage());
                                } else {
                                    Timber.d("onConsentFormDismissed ConsentStatus.OBTAINED");
                                }
                            }
                        });
                    }
                }
            }
        }, new UserMessagingPlatform.ConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                Timber.d("FormError:%s", formError.getMessage());
            }
        });
    }

    /**
     * Only the top grid's column count is updated here; the top list keeps the item count computed
     * when the stations first arrived.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GridViewEx gT = binding.iconProgramma;
        currentColumns = calculateColumns();
        gT.setNumColumns(currentColumns);
    }

    /**
     * Builds the whole screen in one pass: bindings and analytics consent, crash logging, consent
     * check, media browser, volume bar, ads, grids, buttons, banner WebView, Cast and network
     * watch. The media browser is created here but only connected in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = LayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // All four analytics consent types are set to granted before the consent form flow below
        // has run.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSetting = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        consentSetting.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consentSetting.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consentSetting.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
        consentSetting.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
        firebaseAnalytics.setConsent(consentSetting);

        // From here on, info, warning, error and assert log calls are also sent to Crashlytics by
        // CrashReportingLogTree.
        Timber.plant(new CrashReportingLogTree());

        // From Android P on, WebView data cannot be shared between processes of one app, so a
        // process other than the main package process gets its own data directory suffix, which
        // must be set before WebView is used in that process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        ConsentRequestParameters params = new ConsentRequestParameters.ConsentRequestParametersBuilder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        Timber.v("consentInformation");
        // The update runs asynchronously; on success a form is loaded only when one is available,
        // and loadConsentForm(false) shows it only if consent is still required.
        consentInformation.requestConsentInfoUpdate(this, params, new ConsentInformation.ConsentInfoSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                if( consentInformation.isConsentFormAvailable()) {
                    Timber.d("isConsentFormAvailable");
                    loadConsentForm(false);
                }
            }
        }, new ConsentInformation.ConsentInfoFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                Timber.d("onConsentInfoUpdateFailure:%s",formError.getMessage());
            }
        });

        // Create MediaBrowserServiceCompat
        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, RadioService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    // Once connected, the session token gives a controller that is attached to
                    // this activity, so that getMediaController in playItem, togglePlayback and
                    // stopPlayback finds it. Any failure in setup or subscription is caught and
                    // logged, leaving the screen without stations.
                    @Override
                    public void onConnected() {
                        try {
                            Timber.d("MediaBrowser onConnected");
                            // Get the token for the MediaSession
                            MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                            // Create a MediaControllerCompat
                            MediaControllerCompat mediaController = new MediaControllerCompat(RadioActivity.this, token);
                            // Registering here and unregistering in onStop keeps exactly one live
                            // callback per connection, since onStart reconnects after every stop.
                            mediaController.registerCallback(mMediaControllerCallback);
                            MediaControllerCompat.setMediaController(RadioActivity.this, mediaController);

                            final Bundle options = new Bundle();
                            options.putInt("MOBILE", 1);

                            // Subscribes to the service's "RADIO_ZENDERS" children; deliveries
                            // arrive on the main thread, so the adapters can be updated directly.
                            mediaBrowser.subscribe("RADIO_ZENDERS", new MediaBrowserCompat.SubscriptionCallback() {
                                @Override
                                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                                    // A null or empty delivery is ignored, so the grids keep
                                    // whatever they showed before.
                                    if( children == null || children.isEmpty()) return;

                                    // Only the first non-empty delivery fills the lists and
                                    // plays the station of a link that started this screen.
                                    // mAllZenders is never reset, so later deliveries, such as
                                    // those after the reconnect in onStart, keep the station set.
                                    // They only rebuild favorites and featured and restore the
                                    // saved current item.
                                    if( mAllZenders.isEmpty() ) {
                                        Timber.d("MediaBrowser onChildrenLoaded =%s",children);
                                        mAllZenders.clear();
                                        mAllZenders.addAll(children);

                                        // computeTopCount is evaluated on each loop test and
                                        // recalculates the columns each time; with 4 columns it
                                        // gives 28, so stations 0 to 27 go to the top grid.
                                        mZendersTop.clear();
                                        for(int x = 0;x < computeTopCount();x++)
                                            mZendersTop.add(mAllZenders.get(x));

                                        mZendersBottom.clear();
                                        for(int x = computeTopCount();x < mAllZenders.size();x++)
                                        {
                                            // When the base URL contains "radio", stations with
                                            // NEDERLANDFM_ORD from 200 to 250 are kept out of the
                                            // bottom grid; no extras counts as 0 and a missing key
                                            // as 99, so both stay. Other base URLs keep every
                                            // remaining station.
                                            if( RadioPrefs.baseUrl().contains("radio") ) {
                                                MediaBrowserCompat.MediaItem item = mAllZenders.get(x);
                                                Bundle bundle2 = item.getDescription().getExtras();
                                                int ordering = 0;
                                                if( bundle2 != null) {
                                                    ordering = bundle2.getInt("NEDERLANDFM_ORD", 99);
                                                }
                                                if( ordering < 200 || ordering > 250 )
                                                    mZendersBottom.add(item);
                                            }
                                            else
                                                mZendersBottom.add(mAllZenders.get(x));
                                        }

                                        // The adapters are cleared and refilled from the lists
                                        // built just above.
                                        mTopItemAdapter.clear();
                                        mTopItemAdapter.addAll(mZendersTop);
                                        mTopItemAdapter.notifyDataSetChanged();
                                        mBottomItemAdapter.clear();
                                        mBottomItemAdapter.addAll(mZendersBottom);
                                        mBottomItemAdapter.notifyDataSetChanged();

                                        Timber.d("mZendersTop =%s", mZendersTop.size());
                                        Timber.d("mZendersBottom =%s", mZendersBottom.size());

                                        // Must come after the bottom split, because showRegional
                                        // removes regional stations from mAllZenders and the split
                                        // relies on indexes into the full list.
                                        if( RadioPrefs.baseUrl().contains("radio") ) showRegional();

                                        // Favorites come after the regional split because
                                        // buildFavorites looks in the regional list separately for
                                        // stations that are no longer in mAllZenders.
                                        showFavorites();
                                        sortFeatured();
                                        // restoreListening sets currentItem from the saved id
                                        // first; a station link in the launch intent then
                                        // overrides it through playItem.
                                        restoreListening();
                                        // Runs only on the first delivery, so a launch link is
                                        // acted on once, after the station list exists to match
                                        // against.
                                        handleIntent(getIntent());
                                    }
                                    else {
                                        // Later deliveries, such as those after onStart
                                        // reconnects, only refresh favorites and featured and
                                        // restore the saved station.
                                        showFavorites();
                                        sortFeatured();
                                        restoreListening();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }

                    @Override
                    public void onConnectionFailed() {
                        Timber.d("MediaBrowser onConnectionFailed");
                    }

                    @Override
                    public void onConnectionSuspended() {
                    }


                },
                null);

        // sound volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // audio manager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar spans the device's music stream range and starts at the current volume; both the
        // volume keys and the Cast status callback move it, and its listener applies the result.
        SeekBar vSeekBar = binding.volumeBar;
        vSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        vSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        try
        {
            // The listener ignores fromUser, so progress set in code by onKeyDown or the Cast
            // callback is applied exactly like a drag.
            vSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Timber.d("onProgressChanged: %s", progress);
                    // Local playback writes the music stream directly with no flags, so no system
                    // volume panel appears; setStreamVolume can throw SecurityException, which is
                    // only logged.
                    if( ! isCasting())
                    {
                        try {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        } catch (SecurityException s) {
                            Timber.w(s);
                        }
                    }
                    else
                    {
                        // Cast volume is the bar's fraction of its maximum; progress 6 of 15 sends
                        // 0.4 to the session.
                        double vl = (double) progress / seekBar.getMax();
                        try {
                            mCastSession.setVolume(vl);
                        } catch (IOException e) {
                            Timber.e(e);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        catch(Exception e)
        {
            Timber.e(e);
        }

        // The top banner request is sent before its listener is attached; its callbacks only log.
        AdRequest adRequestTop = new AdRequest.Builder().build();
        adViewTop = binding.adViewTop;
        adViewTop.loadAd(adRequestTop);

        adViewTop.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Timber.v("onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        });

        AdRequest adRequestLogos = new AdRequest.Builder().build();

        // The bottom ad view is null-checked because a layout may not contain it. Whether the ad
        // loads or fails, the subtitle is shown; the ad view itself is shown only on a successful
        // load.
        adViewLogos = binding.adViewBottom;
        if( adViewLogos != null) {
            adViewLogos.loadAd(adRequestLogos);
            adViewLogos.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Timber.v("adViewLogos onAdLoaded");
                    if( binding.textSubtitle != null) {
                        binding.textSubtitle.setVisibility(View.VISIBLE);
                        adViewLogos.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Timber.v("adViewLogos onAdFailedToLoad");
                    if( binding.textSubtitle != null) {
                        binding.textSubtitle.setVisibility(View.VISIBLE);
                        adViewLogos.setVisibility(View.GONE);
                    }
                }
            });
        }
        // grids and adapters
        createGridView();
        // The grids and adapters exist from this point on, before onStart connects the media
        // browser whose first delivery fills them. The play button toggles playback on whichever
        // target isCasting selects.
        playButton = binding.buttonPlay;
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        final ImageButton timerButton = binding.buttonMenu;
        // registerForActivityResult must be called while the activity is being created. On
        // RESULT_OK the timer screen's choice is read back from prefs as hours and minutes; any
        // other result changes nothing, so a countdown cancelled by the button tap stays
        // cancelled.
        final ActivityResultLauncher<Intent> timerLauncher = registerForActivityResult(
                new StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {
                            int slaapUren = prefs.getInt("timerHours", 0);
                            int slaapMinuten = prefs.getInt("timerMinutes", 0);
                            // Zero hours and zero minutes turns the timer off: any running
                            // countdown is cancelled, the countdown label is hidden and the timer
                            // icon is reset.
                            if(slaapUren == 0 && slaapMinuten == 0)
                            {
                                if( sleepTimer != null)
                                    sleepTimer.cancel();
                                TextView vinfoButton = findViewById(R.id.containerMain);
                                vinfoButton.setVisibility(View.GONE);
                                timerButton.setImageResource(R.drawable.icon_favorite);
                            }
                            else
                            {
                                /**
                                 * The total length of the timer in milliseconds
                                 */
                                long millisOfFuture = (slaapUren * 3600 + slaapMinuten * 60) * 1000;

                                long countDownInterval = 1000;

                                // The length is seconds times 1000, so 1 hour 30 minutes gives
                                // (3600 + 1800) * 1000 = 5,400,000 ms; the timer ticks every
                                // second.
                                sleepTimer = new CountDownTimer(millisOfFuture, countDownInterval) {
                                    /**
                                     * Callback fired on regular interval.
                                     * @param timeUntilFinished The amount of time until finished.
                                     */
                                    public void onTick(long timeUntilFinished)
                                    {
                                        TextView dd = binding.containerMain;
                                        dd.setVisibility(View.VISIBLE);
                                        Date time = new Date();
                                        // Splits the remaining milliseconds into clock parts:
                                        // 5,399,000 ms gives 1 hour, 89 % 60 = 29 minutes and 5399
                                        // % 60 = 59 seconds, formatted through the labelEmpty
                                        // string.
                                        int hours = (int) (timeUntilFinished / 3600000);
                                        int minutes = (int) (timeUntilFinished / 60000) % 60;
                                        int seconds = (int) (timeUntilFinished / 1000) % 60;
                                        time.setTime(timeUntilFinished);
                                        dd.setText(String.format(getString(R.string.labelEmpty), hours, minutes, seconds ));
                                    }

                                    /**
                                     * Callback fired when the time is up.
                                     */
                                    public void onFinish() {
                                        // When time runs out, the label is hidden, the icon reset
                                        // and playback stopped, which pauses a Cast receiver or
                                        // stops the local session.
                                        TextView dd = binding.containerMain;
                                        dd.setVisibility(View.GONE);
                                        timerButton.setImageResource(R.drawable.icon_favorite);
                                        stopPlayback();
                                    }
                                }.start();

                            }
                        }
                    }
                }
        );
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The running countdown is cancelled before the timer screen opens, so at most one
                // countdown is active once the result callback starts a new one.
                Timber.v("timerButtonClicked ");
                // stop timer
                if( sleepTimer != null)
                    sleepTimer.cancel();
                // show activity to set timer
                Intent i = new Intent(v.getContext(), SlaapTimerActivity.class);
                timerLauncher.launch(i);
            }
        });

        // The banner image lives on labelVolume; tapping it opens the current station's
        // NEDERLANDFM_BANNERURL extra. Nothing happens with no current station or no extras, and
        // resolveActivity keeps startActivity from running when no app handles the URL.
        bannerButton = binding.labelVolume;
        bannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( currentItem != null) {
                    Intent i;
                    try {
                        Bundle bundle = currentItem.getDescription().getExtras();
                        i = null;
                        if( bundle != null)
                           i = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("NEDERLANDFM_BANNERURL", "")));
                        if( i != null && i.resolveActivity(getPackageManager()) != null) {
                            startActivity(i);
                        }
                    } catch (NullPointerException e) {
                        Timber.e(e);
                    }
                }
            }
        });

        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getSupportActionBar().setCustomView(R.layout.layout_main);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary, null)));
            }
        }
        catch (NullPointerException e)
        {
            Timber.e(e);
        }

        // The stop button composes a feedback mail: the body starts with blank lines for the
        // user's text, followed by the app and device details. Errors while building the details
        // are logged, and the partial body is still sent.
        binding.buttonStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mailIntent;
                String  sBody = "\n\n\n--------------------------------------";
                try {
                    sBody += "\n"+getResources().getString(R.string.labelMailHeader);
                    sBody += "\nradioapp.example App: 7.2 (50)";
                    sBody += "\nAndroid:"+Build.VERSION.RELEASE;
                    sBody += "\nAPI Level: "+Build.VERSION.SDK_INT;
                    sBody += "\nModel: "+Build.MODEL+" ("+ Build.PRODUCT+")";
                    sBody += "\n--------------------------------------";
                } catch (NoSuchFieldError e) {
                    Timber.e(e);
                } catch (NullPointerException f) {
                    Timber.e(f);
                }

                try {
                    Timber.v("mailIntent %s", sBody);
                    // The ACTION_SENDTO mailto selector restricts the chooser to mail apps while
                    // the ACTION_SEND intent carries the recipient from labelRetry, the subject
                    // from labelOk and the body; if no app can take it, the error is only logged.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    mailIntent= new Intent(Intent.ACTION_SEND);
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.labelRetry)});
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.labelOk));
                    mailIntent.putExtra(Intent.EXTRA_TEXT, sBody);
                    mailIntent.setSelector(emailIntent);
                    try {
                        startActivity(mailIntent);
                    } catch (ActivityNotFoundException ae) {
                        Timber.e(ae);
                    }
                } catch (NullPointerException g) {
                    Timber.e(g);
                }
            }
        });

        binding.buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a consent form loaded, the button reopens it with open_form true; otherwise
                // it opens the URL held in the labelFavorites string, if an app can handle it.
                if( consentForm != null) {
                    Timber.v("CookieButton");
                    loadConsentForm(true);
                }
                else {
                    Intent i = null;
                    try {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.labelFavorites)));
                        if (i.resolveActivity(getPackageManager()) != null)
                            startActivity(i);
                    } catch (NullPointerException e) {
                        Timber.e(e);
                    }
                }
            }
        });

        // The banner client and page load below apply only when the id assigned next lacks the
        // substring that is tested; otherwise the WebView is hidden.
        final WebView wv = binding.webView;
        String prodID = "radioapp.example";
        if( !prodID.toLowerCase().contains("radioapp")) {
            wv.setWebViewClient(new WebViewClient() {
                // Decides which banner URLs the app handles instead of the WebView. Returning true
                // consumes the URL, returning false lets the WebView load it itself.
                private boolean handleUrl(String url) {
                    // Stripping the radiobanner scheme leaves a media id; every station with
                    // exactly that id is played and logged as a banner click. The URL is consumed
                    // even when no station matches.
                    if (url.startsWith("radiobanner://")) {
                        url = url.replace("radiobanner://", "");
                        // afspelen
                        for (MediaBrowserCompat.MediaItem it : mAllZenders) {
                            String mediaId = it.getMediaId();
                            if (mediaId != null) {
                                if (mediaId.equals(url)) {
                                    playItem(it);
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BannerClick");
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BannerClicks-300x50px-Android-" + it.getMediaId());
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Banner");
                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                }
                            }
                        }
                        return true;
                    } else if (url.startsWith("nlfmbanner://")) {
                        // An nlfmbanner URL is rewritten to https and handed to an external app,
                        // if one resolves.
                        url = url.replace("nlfmbanner://", "https://");
                        Intent bi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (bi.resolveActivity(getPackageManager()) != null)
                            startActivity(bi);
                        return true;
                    }
                    return false;
                }

                // This override receives the request object on newer Android versions; the String
                // overload below serves older ones, and both share handleUrl.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    return handleUrl(urlNewString);
                }
            });

            wv.loadUrl(RadioPrefs.baseUrl() + "/app_banner.php");
            Timber.d("LoadURL: " + RadioPrefs.baseUrl() + "/app_banner.php");
        }
        else
        {
            // A hidden WebView also makes connectivityCallback skip its reload when a network
            // returns.
            wv.setVisibility(View.GONE);
        }

        // Cast
        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                // Any state other than no devices available means a receiver can be picked, so the
                // one-time Cast intro is offered.
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showCastIntro();
                }
            }
        };
        mCastContext = null;
        // The session listener is created before the context is fetched, so whenever mCastContext
        // is non-null, onResume and onPause have a listener to add and remove.
        if( checkPlayServices()) {
            createCastSessionListener();
            mCastContext = null;

            try {
                // The current session is read at start so isCasting is right before the first
                // onResume; the state listener is added here and again in onResume.
                mCastContext = CastContext.getSharedInstance(this);
                mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
                mCastContext.addCastStateListener(mCastStateListener);
            } catch (RuntimeException e) {
                // Any runtime failure while getting the Cast context leaves mCastContext null, so
                // the screen carries on without Cast.
                Timber.e(e);
                mCastContext = null;
            }
        }

        // With a base URL containing "radio", the bottom container and each of its direct children
        // take the accent color and the cover text takes the primary color.
        if ( RadioPrefs.baseUrl().contains("radio") ) {
            LinearLayout llBottom = binding.layoutContainer;
            llBottom.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
            int nb_childs = llBottom.getChildCount();
            for (int index = 0; index < nb_childs; ++index) {
                View nextChild = llBottom.getChildAt(index);
                nextChild.setBackgroundColor(getResources().getColor(R.color.colorAccent,null));
            }
            // set title color
            binding.coverText.setBackgroundColor(getResources().getColor(R.color.colorPrimary,null));
        }

        try{
            // Asks for an internet-capable network over Wi-Fi or cellular with
            // connectivityCallback; the immediate check shows the no-network text when nothing is
            // active at start. A SecurityException, thrown when the needed permission is missing,
            // is only logged, and then no network updates arrive.
            NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
            final ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
            connectivityManager.requestNetwork(networkRequest, connectivityCallback);
            if(connectivityManager.getActiveNetwork() == null)
                showStatus(getResources().getString(R.string.labelAbout));
        }
        catch(SecurityException g)
        {
            Timber.d(g.getMessage());
        }
    }

    /**
     * Finds this process's name by matching its pid among the running app processes; returns null
     * for a null context or when no entry matches.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Builds the Cast session listener that onResume adds and onPause removes. Starting or
     * resuming a session hands playback to the receiver; end and failure events undo the receiver
     * hookup; suspension only drops the cached client.
     */
    private void createCastSessionListener() {
        mCastSessionListener = new SessionManagerListener() {

            // Caches the client and registers remoteCallback on it before the session is stored; a
            // registration error is shown as the error status.
            private void cast_session(CastSession session) {
                remoteMediaClient = getRemoteClient();
                if( remoteMediaClient != null)
                    try{ remoteMediaClient.registerCallback(remoteCallback);}catch (IllegalStateException ex){ showStatus(getResources().getString(R.string.labelError)); Timber.e(ex);}
                mCastSession = session;    // this is our remote control, but also enabling isCasting for playZender

                // Make sure we have a controller for the RadioService:
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(RadioActivity.this);
                PlaybackStateCompat mPlaybackState;
                // The controller is null until the media browser has connected, which makes
                // getPlaybackState throw; that case is logged and treated as no local state, so
                // nothing is handed over.
                try {
                    mPlaybackState = controller.getPlaybackState();
                } catch (NullPointerException e) {
                    Timber.w(e);
                    mPlaybackState = null;
                }

                if (mPlaybackState != null) {
                    MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                    switch (mPlaybackState.getState()) {
                        case PlaybackStateCompat.STATE_PLAYING: // fall through
                        case PlaybackStateCompat.STATE_BUFFERING:
                            // Local playback that is playing or buffering is paused and the same
                            // station is replayed; because mCastSession is already set,
                            // replayCurrent goes through playItem into loadRemoteMedia and the
                            // station moves to the receiver. Every other state leaves playback
                            // alone.
                            controls.pause();
                            replayCurrent();
                            // show message
                            showCastMessage();
                            break;
                        case PlaybackStateCompat.STATE_NONE: // fall through
                        case PlaybackStateCompat.STATE_STOPPED: // fall through
                        case PlaybackStateCompat.STATE_PAUSED: // fall through
                        case PlaybackStateCompat.STATE_FAST_FORWARDING: // fall through
                        case PlaybackStateCompat.STATE_REWINDING: // fall through
                        case PlaybackStateCompat.STATE_ERROR: // fall through
                        case PlaybackStateCompat.STATE_CONNECTING: // fall through
                        case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS: // fall through
                        case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT: // fall through
                        case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                            break;
                        default:
                            Timber.d("State %s",mPlaybackState.getState());
                            break;
                    }
                }

                // call/invalidate onPrepareOptionsMenu
                invalidateOptionsMenu();
            }

            // Undoes the receiver hookup, sets the play button to its paused icon and rebuilds the
            // menu. showCastMessage returns early here unless isCasting still finds a remote
            // client.
            private void cast_session_loss()
            {
                if( remoteMediaClient != null)
                    try{ remoteMediaClient.unregisterCallback(remoteCallback);}catch (IllegalStateException e) {Timber.e(e);}
                remoteMediaClient = null;
                Timber.d("onApplicationDisconnected");
                showCastMessage();
                updatePlayButton(PlaybackStateCompat.STATE_PAUSED);
                invalidateOptionsMenu();
            }

            @Override
            public void onSessionEnded(Session session, int error) {
                cast_session_loss();
            }

            @Override
            public void onSessionResumed(Session session, boolean wasSuspended) {
                cast_session((CastSession) session);
            }

            @Override
            public void onSessionResumeFailed(Session session, int error) {
                cast_session_loss();
            }

            @Override
            public void onSessionStarted(Session session, String sessionId) {
                cast_session((CastSession) session);
            }

            @Override
            public void onSessionStartFailed(Session session, int error) {
                cast_session_loss();
            }

            @Override
            public void onSessionStarting(Session session) {
            }

            @Override
            public void onSessionEnding(Session session) {
            }

            @Override
            public void onSessionResuming(Session session, String sessionId) {
            }

            // Suspension drops only the client; a following resume goes through cast_session again
            // and registers a fresh one.
            @Override
            public void onSessionSuspended(Session session, int reason) {
                if( remoteMediaClient != null)
                    try{ remoteMediaClient.unregisterCallback(remoteCallback);}catch (IllegalStateException e) {Timber.e(e);}
                remoteMediaClient = null;
            }
        };
    }

    /**
     * Inflates the menu and attaches the Cast route button to the checkboxFavorite item, first
     * with the application context and again with this activity when Cast is available, keeping
     * the second item reference. Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_default, menu);

        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.checkboxFavorite);

        // Register a MediaRouteButton to show the media route chooser dialog.
        if ( mCastContext != null) {
            mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.checkboxFavorite);
            showCastIntro();
        }

        return true;
    }

    /**
     * Removes any earlier overlay, then posts the build to the main thread so the route button's
     * view exists when the overlay anchors to it. setSingleTime limits the intro to one showing,
     * and dismissal clears the field.
     */
    private void showCastIntro() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            if ((mediaRouteMenuItem == null) || !mediaRouteMenuItem.isVisible()) {
                return;
            }
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            RadioActivity.this, mediaRouteMenuItem).setTitleText(R.string.labelSettings)
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            mIntroductoryOverlay = null;
                                        }
                                    })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }

    /**
     * Ads are destroyed first, then playback is stopped and the browser disconnected; a disconnect
     * error, for example after onStop already disconnected, is only logged.
     */
    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        if( adViewTop != null)
            adViewTop.destroy();
        if( adViewLogos != null)
            adViewLogos.destroy();
        super.onDestroy();
        stopPlayback();
        try {
            mediaBrowser.disconnect();
        } catch (IllegalStateException e) {
            Timber.w(e);
        }
    }

    /**
     * Volume keys move the bar by one step and are consumed, so the system volume handling does
     * not also run; the bar's listener then applies the new level to the local stream or the Cast
     * session. setProgress clamps to the bar's range, so presses at either end change nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Timber.d("onKeyDown");
        SeekBar vSeekBar = binding.volumeBar;
        switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP: {
                int vint1 = vSeekBar.getProgress() + 1;
                vSeekBar.setProgress(vint1);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            {
                int vint2 = vSeekBar.getProgress() - 1;
                vSeekBar.setProgress(vint2);
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A station link delivered to the running screen is matched against the stations already
     * loaded; before the first delivery nothing matches.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only the menuSearch item is handled, by opening InfoActivity; any other item returns false
     * for default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if( item.getItemId() == R.id.menuSearch) {
            Intent infoIntent = new Intent(this, InfoActivity.class);
            startActivity(infoIntent);
            return true;
        }
        else
            return false;
    }

    /**
     * Mirrors onResume: the remote callback and both Cast listeners are removed so no receiver
     * updates reach a paused screen. The cached remoteMediaClient is kept and registered again on
     * resume.
     */
    @Override
    public void onPause() {
        if( remoteMediaClient != null)
            try{ remoteMediaClient.unregisterCallback(remoteCallback); }catch (IllegalStateException ex){ Timber.e(ex);}
        if ( mCastContext != null) {
            mCastContext.getSessionManager().removeSessionManagerListener(mCastSessionListener, CastSession.class);
            mCastContext.removeCastStateListener(mCastStateListener);
        }
        super.onPause();

        if (adViewTop != null) {
            adViewTop.pause();
        }
        if (adViewLogos != null) {
            adViewLogos.pause();
        }
    }

    /**
     * Adds the Cast listeners again and reads the current session, since it may have changed while
     * paused; without a receiver, the hardware volume keys control the music stream. The cached or
     * freshly fetched client then gets remoteCallback registered.
     */
    @Override
    public void onResume() {

        Timber.d("onResume !!");
        if ( mCastContext != null) {
            Timber.d("mCastContext != null");
            mCastContext.getSessionManager().addSessionManagerListener(mCastSessionListener, CastSession.class);
            mCastContext.addCastStateListener(mCastStateListener);
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if( ! isCasting())
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        if( remoteMediaClient == null)
            remoteMediaClient = getRemoteClient();
        if( remoteMediaClient != null)
            try{ remoteMediaClient.registerCallback(remoteCallback); }catch (IllegalStateException ex){ showStatus(getResources().getString(R.string.labelError)); Timber.e(ex);}

        if (adViewTop != null) {
            adViewTop.resume();
        }
        if (adViewLogos != null) {
            adViewLogos.resume();
        }
        super.onResume();
    }

    /**
     * Only changes to the "favorites" key redraw the favorites grid; other keys are just logged.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Timber.v("onSharedPreferenceChanged key = %s", key);
        if(key.equals("favorites")){
             // update listview Stations
            showFavorites();
        }
    }

    /**
     * Connects the browser when not connected; connect throws IllegalStateException if a
     * connection is already in progress, which is swallowed. Each reconnect after onStop leads to
     * a new delivery through the subscription callback.
     */
    @Override
    public void onStart() {
        super.onStart();
        try
        {
            if (!mediaBrowser.isConnected())
                mediaBrowser.connect();
        }
        catch(IllegalStateException e)
        {
        }
        // prefs must be open before the delivery arrives, since restoreListening and
        // updateFavoritesLayout read it.
        prefs = getSharedPreferences("localPreferences", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Generate User ID if needed
        if ("0".equals(prefs.getString("user_id", "0"))) {
            // A user id is created only while the stored value is the default "0": a random UUID
            // with its dashes removed, giving 32 hex characters.
            Timber.d("Set user_id UserID");
            String uuid = UUID.randomUUID().toString();
            String uid = uuid.replace("-","");
            prefs.edit().putString("user_id", uid ).apply();
            Timber.d("user_id = %s",uid);
        }

        // Favorites, featured and the timer label start hidden on every start; showFavorites,
        // sortFeatured and a new countdown show them again when they have content.
        binding.menuProgramma.setVisibility(View.GONE);
        mFavoritesGrid.setVisibility(View.GONE);
        TextView listStations = findViewById(R.id.listStations);
        listStations.setVisibility(View.GONE);
        mFeaturedGrid.setVisibility(View.GONE);
        binding.containerMain.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.d("RadioActivity onStop");
        // Relinquish the MediaBrowserServiceCompat and MediaSessionCompat resources:
        if ( MediaControllerCompat.getMediaController(RadioActivity.this) != null)
            MediaControllerCompat.getMediaController(RadioActivity.this).unregisterCallback(mMediaControllerCallback);
        // Disconnecting here is what makes onStart reconnect, so the subscription delivers again
        // and the second-delivery path runs.
        mediaBrowser.disconnect();

        // The trimmed id of the current station is saved so that restoreListening can select it
        // again after the next delivery.
        if( currentItem != null)
        {
            String mediaId = currentItem.getMediaId();
            if( mediaId != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("listeningTo", mediaId.trim());
                ed.apply();
            }
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * For each saved id, in saved order, the first station in mAllZenders whose trimmed id matches
     * ignoring case is added; with a base URL containing "radio", the regional list is searched
     * too, since those stations were taken out of mAllZenders. A null favorites array leaves the
     * previous list untouched; an id saved twice is added twice.
     */
    private void buildFavorites() {
        String[] favoritesArray = RadioPrefs.getFavorites(this);
        if (favoritesArray != null) {
            mFavoriteZenders.clear();
            for (String str : favoritesArray) {
                for (MediaBrowserCompat.MediaItem it : mAllZenders) {
                    String mediaId = it.getMediaId();
                    if (mediaId != null) {
                        // Both sides are trimmed and compared ignoring case, so a saved "XYZ "
                        // finds station "xyz".
                        if (mediaId.trim().equalsIgnoreCase(str.trim())) {
                            mFavoriteZenders.add(it);
                            break;
                        }
                    }
                }
                if (RadioPrefs.baseUrl().contains("radio")) {
                    for (MediaBrowserCompat.MediaItem it : mRegionalZenders) {
                        String mediaId = it.getMediaId();
                        if (mediaId != null) {
                            if (mediaId.trim().equalsIgnoreCase(str.trim())) {
                                mFavoriteZenders.add(it);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wires five grids to their adapters and lists. Each click handler checks the position against
     * the backing list before playing, so a click while a list is empty or being rebuilt does
     * nothing.
     */
    public void createGridView() {
        Timber.v("createGridView");
        GridViewEx gT = binding.iconProgramma;
        mTopItemAdapter = new MediaItemAdapter(RadioActivity.this, mZendersTop);
        gT.setAdapter(mTopItemAdapter);
        gT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long duration) {
                if (!mZendersTop.isEmpty()) {
                    if (position >= 0 && position < mZendersTop.size())
                        playItem(mZendersTop.get(position));
                }
            }
        });

        gT = binding.iconArchive;
        mBottomItemAdapter = new MediaItemAdapter(RadioActivity.this, mZendersBottom);
        Timber.v("radioLogoGridViewOnderBanner != null");
        gT.setAdapter(mBottomItemAdapter);
        gT.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long duration) {
                if (!mZendersBottom.isEmpty()) {
                    if (position >= 0 && position < mZendersBottom.size()) {
                        playItem(mZendersBottom.get(position));
                    }
                }
            }
        });

        mFavoritesGrid = binding.iconFavorites;
        mFeaturedGrid = binding.iconStations;
        mRegionalGrid = binding.iconPodcasts;
        mFavoritesItemAdapter = new MediaItemAdapter(this, mFavoriteZenders);
        mFavoritesGrid.setAdapter(mFavoritesItemAdapter);
        mFeaturedItemAdapter = new MediaItemAdapter(this, mFeaturedZenders);
        mFeaturedGrid.setAdapter(mFeaturedItemAdapter);
        mRegionalItemAdapter = new MediaItemAdapter(this, mRegionalZenders);
        mRegionalGrid.setAdapter(mRegionalItemAdapter);

        mRegionalGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long duration) {
                if( !mRegionalZenders.isEmpty()) {
                    if (position >= 0 && position < mRegionalZenders.size())
                        playItem(mRegionalZenders.get(position));
                }
            }
        });
        mFavoritesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long duration) {
                if( !mFavoriteZenders.isEmpty())
                    if (position >= 0 && position < mFavoriteZenders.size())
                        playItem(mFavoriteZenders.get(position));
            }
        });
        mFeaturedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long duration) {
                if( !mFeaturedZenders.isEmpty())
                    if (position >= 0 && position < mFeaturedZenders.size())
                        playItem(mFeaturedZenders.get(position));
            }
        });
    }

    /**
     * Plays the station named by the last path segment of an ACTION_VIEW intent; a URI whose path
     * ends in "/abc" gives id "abc". Matching is exact and case-sensitive, unlike favorites, and
     * each matching station is passed to playItem.
     */
    private void handleIntent(Intent intent)
    {
        // open play station from intent
        String action = intent.getAction();
        Timber.d("handleIntent %s", action);
        Timber.d("intent.getData() %s", intent.getData());
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String zenderID = data.getLastPathSegment();
            Timber.d("zenderID %s", zenderID);
            if(zenderID != null) {
                for (MediaBrowserCompat.MediaItem it : mAllZenders) {
                    String mediaId = it.getMediaId();
                    if (mediaId != null)
                    {
                        if (mediaId.equals(zenderID))
                            playItem(it);
                    }
                }
            }
        }
    }

    /**
     * Divides the screen width in pixels by one cell width, marginLarge plus the grid's horizontal
     * spacing plus two marginSmall. With 1080 px, 240, 12 and 12 this gives 1080 / 276 = 3 after
     * truncation. At least 1 column is returned.
     */
    private int calculateColumns()
    {
        Resources resources = getResources();
        int availableWidth = resources.getDisplayMetrics().widthPixels;
        int spacing = binding.iconProgramma.getHorizontalSpacing();
        int marginLarge = (int) resources.getDimension(R.dimen.marginLarge);
        int nrColumns = availableWidth  / ( marginLarge + spacing + (int)resources.getDimension(R.dimen.marginSmall) * 2);

        if(nrColumns < 1)
            return 1;

        return nrColumns;
    }

    /**
     * Sizes the top block as whole rows: rows are (60 / columns) / 2 in integer math, times
     * columns. With 3 columns, 60 / 3 = 20, halved to 10, giving 30 items; with 4 columns, 15
     * halves to 7, giving 28. Also stores the new column count in currentColumns.
     */
    private int computeTopCount() {
        GridViewEx gT = binding.iconProgramma;
        currentColumns = calculateColumns();
        Timber.v("currentColumns = %s",currentColumns);
        int nrItems = currentColumns;
        int rijen = 60 / nrItems;
        rijen = rijen / 2;
        nrItems = rijen * nrItems;
        return nrItems;
    }

    /**
     * Two rows of the favorites grid; -1 before createGridView has set the grid.
     */
    private int getFavoriteCapacity()
    {
        if( mFavoritesGrid == null)
            return -1;
        // 2 rows
        return mFavoritesGrid.getNumColumns() * 2;
    }

    /**
     * Counts saved favorite ids, with a null array counting as 0.
     */
    private int getFavoritesCount()
    {
        String[] favoritesArray = RadioPrefs.getFavorites(this);
        if( favoritesArray == null) return 0;
        return favoritesArray.length;
    }

    /**
     * When there are more favorites than one row holds, the favorites grid is made 160 dp tall and
     * hasMaxFavorites is stored; with 4 columns the capacity is 8, so 5 favorites is more than 4
     * and triggers it. Nothing here resets the flag or shrinks the grid.
     */
    private void updateFavoritesLayout()
    {
        // grid height scaling
        boolean maxFavorites = prefs.getBoolean("hasMaxFavorites", false);
        int nrItems = getFavoriteCapacity();
        if( nrItems >= 0 || maxFavorites)
        {
            int fav_count = getFavoritesCount();
            if( fav_count > nrItems / 2)  // rows 2
            {
                ViewGroup.LayoutParams params = mFavoritesGrid.getLayoutParams();
                if( params != null) {
                    params.height = dpToPx(160.0F, this);
                    mFavoritesGrid.setLayoutParams(params);
                }
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                editor.putBoolean("hasMaxFavorites", true);
                editor.apply();
            }
        }
    }

    private void loadBanner(String itemID)
    {
        String logoURL = RadioPrefs.baseUrl() + "/i/z/"+itemID+"banner@2x.png";
        Picasso.get().load(logoURL).into(bannerButton);
    }

    /**
     * Shows an alert with the app name as title, the labelPlay text as message and a single OK
     * button that only dismisses it.
     */
    private void showErrorDialog(String msg){

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.labelAppName));
        alertDialog.setMessage(getString(R.string.labelPlay));
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Posts to the UI thread and shows the receiver application's status text in headerText, the
     * same view showStatus writes, so whichever runs last is visible. Nothing happens unless a
     * session is present and isCasting is true.
     */
    private void showCastMessage()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Timber.d("showCastMessage");
                TextView castStatus = binding.headerText;
                if (castStatus == null || mCastSession == null || !isCasting())
                    return;

                castStatus.setVisibility(View.VISIBLE);
                try
                {
                    String status = mCastSession.getApplicationStatus();
                    castStatus.setText(status);
                    if( status != null)
                        if( status.toLowerCase().contains("casting") ) Timber.d("castStatus");
                }
                catch(IllegalStateException e)
                {
                    Timber.d(e.getMessage());
                }
            }
        });
    }

    /**
     * The layout is sized before the list is rebuilt. A non-empty list shows the section and
     * refills the adapter; an empty one hides the section and grid.
     */
    private void showFavorites()
    {
        Timber.d("showFavorites:%s",mFavoriteZenders);
        updateFavoritesLayout();
        buildFavorites();
        if(!mFavoriteZenders.isEmpty())
        {
            View listStations = binding.menuProgramma;
            if(listStations != null) {
                listStations.setVisibility(View.VISIBLE);
                mFavoritesGrid.setVisibility(View.VISIBLE);

                mFavoritesItemAdapter.clear();
                mFavoritesItemAdapter.addAll(mFavoriteZenders);
                mFavoritesItemAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            mFavoritesItemAdapter.notifyDataSetChanged();
            binding.menuProgramma.setVisibility(View.GONE);
            mFavoritesGrid.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call from any thread, since it posts to the UI thread; it shares headerText with
     * showCastMessage.
     */
    private void showStatus(String msgFormat)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                TextView statusText = binding.headerText;
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(msgFormat);
            }
        });
    }

    /**
     * The play button shows its paused icon before any command is sent. While casting, the
     * receiver is only paused and the method returns whether or not a client was found; locally,
     * the session gets stop. Without a controller, for example before the browser connects, only
     * the icon changes.
     */
    public void stopPlayback() {
        Timber.d("stopZender");
        playButton.setImageResource(R.drawable.icon_pause);

        if (isCasting()) {
            try {
                if (remoteMediaClient == null)
                    remoteMediaClient = getRemoteClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.pause();
                    showCastMessage();
                    return;
                }
            } catch (IllegalStateException e) {
                Timber.w(e);
            }
            return;
        }
        MediaControllerCompat controller =
                MediaControllerCompat.getMediaController(RadioActivity.this);
        if (controller != null) {
            MediaControllerCompat.TransportControls controls = controller.getTransportControls();
            if (controls != null) {
                controls.stop();
            }
        }
    }

    /**
     * While casting, flips the receiver between play and pause and refreshes the cast status.
     * Locally it acts on the session's current state; with no controller or no playback state yet,
     * the tap does nothing.
     */
    private void togglePlayback() {

        // controller available?
        if (isCasting()) {
            if (remoteMediaClient == null)
                remoteMediaClient = getRemoteClient();
            if (remoteMediaClient != null) {
                if (remoteMediaClient.isPlaying())
                    remoteMediaClient.pause();
                else
                    remoteMediaClient.play();
            }
            showCastMessage();
            return;
        }

        // not casting
        MediaControllerCompat controller =
                MediaControllerCompat.getMediaController(RadioActivity.this);
        PlaybackStateCompat stateObj;
        if (controller != null) {
            stateObj = controller.getPlaybackState();
            if (stateObj == null)
                return;
            MediaControllerCompat.TransportControls controls = controller.getTransportControls();
            switch (stateObj.getState()) {
                case PlaybackStateCompat.STATE_PLAYING: // fall through
                case PlaybackStateCompat.STATE_BUFFERING:
                    controls.pause();
                    break;
                case PlaybackStateCompat.STATE_STOPPED: // fall through
                case PlaybackStateCompat.STATE_NONE: // fall through
                case PlaybackStateCompat.STATE_PAUSED:
                    // From a stopped, idle or paused state, the current station is prepared by id
                    // and played; with no station chosen, the alert is shown instead.
                    if (currentItem != null) {
                        if (currentItem.getMediaId() != null)
                            controls.prepareFromMediaId(currentItem.getMediaId(), null);
                        controls.play();
                    }
                    else
                        showErrorDialog(getString(R.string.labelPlay));
                    break;
                // Transitional and error states ignore the tap, so it never stacks a command on
                // one in progress.
                case PlaybackStateCompat.STATE_FAST_FORWARDING: // fall through
                case PlaybackStateCompat.STATE_REWINDING: // fall through
                case PlaybackStateCompat.STATE_ERROR: // fall through
                case PlaybackStateCompat.STATE_CONNECTING: // fall through
                case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS: // fall through
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT: // fall through
                case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                    break;
                default:
                    Timber.d("State %s",stateObj.getState());
                    break;
            }
        }
    }

    /**
     * Only playing, paused and buffering change the icon; every other state leaves the last icon
     * in place.
     */
    private void updatePlayButton(int state)
    {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                playButton.setImageResource(R.drawable.icon_play);
                break;
            case PlaybackStateCompat.STATE_PAUSED: // fall through
            case PlaybackStateCompat.STATE_BUFFERING:
                playButton.setImageResource(R.drawable.icon_pause);
                break;
        }
    }

    /**
     * Sends the current station to the Cast receiver as a live audio stream. The session's own
     * client is used here, not the cached field; without a session, client or current station
     * nothing is sent.
     */
    private void loadRemoteMedia(int position, boolean autoPlay ) {
        Timber.v("loadRemoteMedia");
        if(mCastSession == null) return;
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if(remoteMediaClient == null || currentItem == null) return;

        // Receiver metadata uses the station title when present, the upper-cased host as subtitle,
        // and a logo image path built from the base URL and the station id.
        String artist = RadioPrefs.host();
        MediaMetadata movieMetadata = new MediaMetadata( MediaMetadata.MEDIA_TYPE_GENERIC );
        if( currentItem.getDescription().getTitle() != null)
            movieMetadata.putString(MediaMetadata.KEY_TITLE, currentItem.getDescription().getTitle().toString());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, artist.toUpperCase());
        String currentID = currentItem.getMediaId();
        if( currentID != null)
            movieMetadata.addImage(new WebImage(Uri.parse(RadioPrefs.baseUrl()+"/i/l/"+currentItem.getMediaId()+"@2x.png")));

        MediaInfo mediaInfo = null;
        // Without a media URI no MediaInfo is built, so the status still shows labelNext but no
        // load request is sent.
        if( currentItem.getDescription().getMediaUri() != null)
            mediaInfo = new MediaInfo.Builder(currentItem.getDescription().getMediaUri().toString())
                .setContentType("audio/mp3")
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata(movieMetadata)
                .build();
        try {
            showStatus(getResources().getString(R.string.labelNext));
        }
        catch (Exception e)
        {
            showStatus(getResources().getString(R.string.labelError));
            Timber.e(e);
        }

        if (mediaInfo != null) {
            remoteMediaClient.load(new MediaLoadRequestData.Builder()
                    .setQueueData(null)
                    .setMediaInfo(mediaInfo)
                    .build());
            // Each station sent to the receiver is also added to the saved favorites.
            if( currentID != null) {
                RadioPrefs.addFavorite(this, currentID);
                Timber.v("ANDROID AUTO? ADD FAVORITE (loadRemoteMedia)");
            }
        }
    }

    /**
     * True whenever a session exists and has a remote client; unlike getRemoteClient, it does not
     * check that the session is connected.
     */
    public boolean isCasting()
    {
        if( mCastSession != null) {
            if ( mCastSession.getRemoteMediaClient() != null) {
                Timber.d("isCasting");
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the session manager's current session rather than the mCastSession field, and returns
     * its client only while that session is connected; otherwise null.
     */
    private RemoteMediaClient getRemoteClient()
    {
        if ( mCastContext != null) {
            CastSession mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            if (mCastSession != null && mCastSession.isConnected()) {
                RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                return remoteMediaClient;
            }
        }
        return null;
    }

    /**
     * Returns true only when Play services report success. A user-resolvable problem shows the
     * library's error dialog, but the method still returns false, so Cast stays off for this
     * activity instance.
     */
    private boolean checkPlayServices() {
        Timber.d("checkPlayServices");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Timber.d("NOT SUCCESS.");

            if (apiAvailability.isUserResolvableError(resultCode)) {
                Timber.d("isUserResolvableError");
                Dialog dialog = apiAvailability.getErrorDialog(this, resultCode, 9000);
                if (dialog != null)
                    dialog.show();
            } else {
                Timber.d("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Selects the station saved in onStop without playing it. The banner for the saved id is
     * loaded even when no station matches; a match, trimmed and compared ignoring case, becomes
     * currentItem and its banner is loaded again.
     */
    public void restoreListening()
    {
        String savedID = prefs.getString("listeningTo", null);
        if( savedID != null) {
            loadBanner(savedID);
            for (MediaBrowserCompat.MediaItem it : mAllZenders) {
                if (it != null ) {
                    String mediaId = it.getMediaId();
                    if (mediaId != null) {
                        if (mediaId.trim().equalsIgnoreCase(savedID.trim())) {
                            currentItem = it;
                            loadBanner(mediaId);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects featured stations only while the list is empty, so later deliveries keep the first
     * set; then it sorts them in ascending NEDERLANDFM_ORD order and shows the section.
     */
    public void sortFeatured()
    {
        if(mFeaturedZenders.isEmpty()) {
            collectFeatured();
        }

        // sorting
        if( mFeaturedZenders.size() > 0) {
            Timber.d("Featured = %s",mFeaturedZenders);
            // Items lacking extras compare as equal, and getInt without a default yields 0 for a
            // missing key; Collections.sort is stable, so equal items keep their delivery order.
            Collections.sort(mFeaturedZenders, new Comparator<MediaBrowserCompat.MediaItem>() {
                public int compare(MediaBrowserCompat.MediaItem v1, MediaBrowserCompat.MediaItem v2) {
                    Bundle bundle1 = v1.getDescription().getExtras();
                    Bundle bundle2 = v2.getDescription().getExtras();
                    if (bundle1 != null && bundle2 != null)
                        if (bundle1.getInt("NEDERLANDFM_ORD") < bundle2.getInt("NEDERLANDFM_ORD"))
                            return -1;
                        else if (bundle1.getInt("NEDERLANDFM_ORD") > bundle2.getInt("NEDERLANDFM_ORD"))
                            return 1;
                    return 0;
                }
            });
            Timber.d("Featured = %s",mFeaturedZenders);
            mFeaturedItemAdapter.clear();
            mFeaturedItemAdapter.notifyDataSetChanged();

            View textViewDescription = binding.buttonNext;
            if(textViewDescription != null) {
                textViewDescription.setVisibility(View.VISIBLE);
                mFeaturedGrid.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Appends every station whose ordering is 900 or more, without clearing first, which is why
     * sortFeatured calls it only on an empty list. Stations without extras count as 0 and those
     * without the key as 99, so neither becomes featured.
     */
    public void collectFeatured()
    {
        for (MediaBrowserCompat.MediaItem it : mAllZenders) {

            Bundle bundle2 = it.getDescription().getExtras();
            int ordering=0;
            if( bundle2 != null) {
                ordering = bundle2.getInt("NEDERLANDFM_ORD", 99);
            }
            if( ordering >= 900 )
                mFeaturedZenders.add(it);
        }
    }

    /**
     * Collects the regional stations once, removes them from mAllZenders and shows the regional
     * section. A second removeAll finds nothing left to remove.
     */
    public void showRegional()
    {
        if(mRegionalZenders.isEmpty())
            collectRegional();

        if( !mRegionalZenders.isEmpty())
            try{ mAllZenders.removeAll(mRegionalZenders);} catch (Exception e) {}

        if( !mRegionalZenders.isEmpty()) {
            Timber.d("regioZenders = %s", mRegionalZenders);
            mRegionalItemAdapter.clear();
            mRegionalItemAdapter.notifyDataSetChanged();
            View view = binding.containerPlayer;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                mRegionalGrid.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Appends stations whose ordering is from 200 to 249 and takes them out of mAllZenders, so
     * they appear only in the regional grid and buildFavorites must search them separately.
     */
    public void collectRegional()
    {
        for (MediaBrowserCompat.MediaItem it : mAllZenders) {

            Bundle bundle2 = it.getDescription().getExtras();
            int ordering=0;
            if( bundle2 != null) {
                ordering = bundle2.getInt("NEDERLANDFM_ORD", 99);
            }
            if( ordering >= 200 && ordering < 250 )
                mRegionalZenders.add(it);
        }
        if( !mRegionalZenders.isEmpty())
            try{ mAllZenders.removeAll(mRegionalZenders);} catch (Exception e) {}
    }

    /**
     * Plays currentItem again on the current target; isCasting at the moment of the call decides
     * whether it goes to the receiver. With no current station, the alert is shown.
     */
    public void replayCurrent() {
        playItem(currentItem);
    }

    // a media item contains the station meta data, so it is handy to pass a station reference
    public void playItem(MediaBrowserCompat.MediaItem item)
    {
        // Makes the item current and loads its banner, then sends it to the receiver when casting
        // or asks the local session to play it by id. The click is logged to analytics and the
        // scroll view returns to the top. A null item only shows the alert.
        if(item != null) {
            currentItem = item;
            loadBanner(item.getMediaId());
            if (isCasting()) {
                Timber.v("PlaybackLocation.REMOTE mIsCasting");
                loadRemoteMedia(0, true);

                try {
                    showStatus(getResources().getString(R.string.labelNext));
                } catch (Exception e) {
                    Timber.e(e);
                }
            } else {
                MediaControllerCompat controller =
                        MediaControllerCompat.getMediaController(RadioActivity.this);
                if (controller != null) {
                    MediaControllerCompat.TransportControls controls = controller.getTransportControls();
                    if (controls != null) {
                        controls.playFromMediaId(item.getMediaId(), null);
                    }
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ZenderClick");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.getMediaId());
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Zender");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            ScrollView scrollContainer = binding.labelTitle;
            if( scrollContainer != null)
                scrollContainer.scrollTo(0, 0);
        }
        else
        {
            showErrorDialog(getString(R.string.labelPlay));
        }

        // Every call after the first, including one with a null item, reloads both banner ads; the
        // first call only sets the flag.
        if(hasStarted)
        {
            if(adViewTop != null)
            {
                AdRequest adRequesttop = new AdRequest.Builder().build();
                adViewTop.loadAd(adRequesttop);
            }
            if(adViewLogos != null)
            {
                AdRequest adRequestLogos = new AdRequest.Builder().build();
                adViewLogos.loadAd(adRequestLogos);
            }
        }
        hasStarted = true;

    }

    /**
     * Forwards info, warning, error and assert logs to Crashlytics as recorded exceptions. When no
     * throwable is given, the message is wrapped in a new Exception so it is still recorded; when
     * one is given, only that throwable is sent and the message is not.
     */
    private class CrashReportingLogTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag,
                               String message, Throwable t) {
            // verbose (2) and debug (3) messages are not reported
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return;
            }

            Throwable throwable = t;
            if (t==null)
                throwable = new Exception(message);

            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }
}
