/*
 * Keeps the downloaded station list in memory and turns stations into media browser items and
 * metadata. The constructor starts an asynchronous load, and until its callback fills the list,
 * lookups return null, false or empty lists. Favorites come from RadioPrefs as saved ids and are
 * matched against this list; saved ids that match no station are removed from storage. The
 * RadioCallback is told when a load yields stations or fails.
 */
package app.radio;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class RadioStationRepository {

    /**
     * Refilled in place by the load callback, so the final reference stays the same while its
     * contents change.
     */
    private final ArrayList<StationItem> stations;
    private final Context context;
    private final RadioCallback callback;

    public RadioStationRepository(Context context, RadioCallback callback) {
        stations = new ArrayList(0);
        this.context = context;
        this.callback = callback;
        // Starting the load here means each new repository triggers a download.
        loadStations();
    }

    /**
     * Banner URL, ord and idfa go into the extras bundle, since the description has no field for
     * them.
     */
    public MediaBrowserCompat.MediaItem toMediaItem(StationItem station) {
        Bundle b = new Bundle();
        b.putString("NEDERLANDFM_BANNERURL", station.getBannerUrl());
        b.putInt("NEDERLANDFM_ORD", station.getOrd());
        b.putString("NEDERLANDFM_IDFA", station.getIdfa());
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(station.getStationId())
                .setTitle(station.getTitle())
                .setSubtitle(station.getSubtitle())
                .setIconUri(station.getIconUri())
                .setMediaUri(Uri.parse(station.getStreamUrl()))
                .setDescription(station.getTitle())
                .setExtras(b)
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Builds items in the saved favorites order, matching ids trimmed and case-insensitively.
     */
    public List getFavoriteItems() {
        Timber.d("favorites GET");
        List favorites = new ArrayList();
        String[] favs = RadioPrefs.getFavorites(context);
        if (favs != null) {
            for (String aFav : favs) {
                boolean foundFav = false;
                for (StationItem station : stations) {
                    if (station.getStationId().trim().equalsIgnoreCase((aFav).trim())) {
                        foundFav = true;
                        favorites.add(toMediaItem(station));
                        Timber.d("favorites z = %s", station.getStationId());
                        break;
                    }
                }
                // An id with no station is removed and the saved list re-read, so a later removal
                // starts from the already pruned list. The for loop keeps iterating the array it
                // began with. If stations is still empty, no id matches and every saved favorite
                // is removed.
                if (!foundFav) {
                    Timber.d("favorites remove = %s", aFav.trim());
                    removeFavorite(favs, aFav.trim());
                    favs = RadioPrefs.getFavorites(context);
                }
            }
        }
        return favorites;
    }

    /**
     * Unlike toMediaItem, this matches the id exactly and leaves out subtitle and icon URI. It
     * returns null when no station has this id.
     */
    public MediaBrowserCompat.MediaItem getMediaItemById(String mediaId) {
        MediaBrowserCompat.MediaItem radioStation = null;
        for (StationItem station : stations) {
            if (station.getStationId().equals(mediaId)) {
                Timber.d("RadioZenders getMediaItemById z = %s, b = %s", station.getStationId(), station.getBanner());
                Bundle b = new Bundle();
                b.putString("NEDERLANDFM_BANNERURL", station.getBannerUrl());
                b.putInt("NEDERLANDFM_ORD", station.getOrd());
                b.putString("NEDERLANDFM_IDFA", station.getIdfa());
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(station.getStationId())
                        .setTitle(station.getTitle())
                        .setDescription(station.getTitle())
                        .setMediaUri(Uri.parse(station.getStreamUrl()))
                        .setExtras(b)
                        .build();
                radioStation = new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                break;
            }
        }
        Timber.d("radioStation = %s", radioStation);
        return radioStation;
    }

    public List getAllItems() {
        List items = new ArrayList();
        for (StationItem ls : stations) {
            // Stations with ord 199 are left out here but are still found by the id lookups and by
            // favorites.
            if (ls.getOrd() != 199) {
                items.add(toMediaItem(ls));
            }
        }
        return items;
    }

    /**
     * Returns null when no station has this id. The station's icon URI must be set, since toString
     * is called on it.
     */
    public MediaMetadataCompat getMetadata(String mediaId) {
        for (StationItem metadata : stations) {
            if (metadata.getStationId().equals(mediaId)) {
                return new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, metadata.getTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.getTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, metadata.getTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadata.getTitle())
                        .putString(
                                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                                metadata.getIconUri().toString())
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                        .build();
            }
        }
        return null;
    }

    public void loadStations() {
        new StationDownloadTask(context, new StationsCallback() {
            @Override
            public void onError(Exception ex) {
                callback.onStationsError();
            }

            // Runs on the main thread after the download; the task hands over a raw ArrayList of
            // StationItem.
            @Override
            public List onResult(Object stations) {
                return handleStations((ArrayList) stations);
            }

            public List handleStations(ArrayList stations) {
                Timber.d("RadioService!! onZendersCompleted = %d", stations.size());
                // Clearing first means each load replaces the list rather than adding to it.
                RadioStationRepository.this.stations.clear();
                RadioStationRepository.this.stations.addAll(stations);
                // An empty result calls neither onStationsLoaded nor onStationsError.
                if (!RadioStationRepository.this.stations.isEmpty()) {
                    callback.onStationsLoaded();
                    return RadioStationRepository.this.getAllItems();
                }
                return null;
            }
        }).execute(RadioPrefs.stationsUrl());
    }

    /**
     * The root holds two browsable, non-playable nodes with fixed media ids, titled from string
     * resources.
     */
    public List getRootItems() {
        List mediaItems = new ArrayList();

        // Add laatst beluisterd to the root:
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("LAATST_BELUISTERD")
                .setTitle(context.getString(StringRes.labelRecentlyPlayed))
                .build();
        mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Add radio stations to the root:
        MediaDescriptionCompat description2 = new MediaDescriptionCompat.Builder()
                .setMediaId("RADIO_ZENDERS")
                .setTitle(context.getString(StringRes.labelRadioStations))
                .build();
        mediaItems.add(new MediaBrowserCompat.MediaItem(description2, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        return mediaItems;
    }

    public StationItem findStation(String stationItemId) {
        StationItem stationItem = null;
        for (StationItem item : stations) {
            if (item.getStationId().equals(stationItemId)) {
                stationItem = item;
                break;
            }
        }
        return stationItem;
    }

    /**
     * Reads only the saved ids, so it can be true before stations load, or when no saved id
     * matches a station.
     */
    public Boolean hasFavorites() {
        return RadioPrefs.getFavorites(context).length > 0;
    }

    public Boolean containsStation(String stationItemId) {
        Boolean found = false;
        for (StationItem item : stations) {
            if (item.getStationId().equals(stationItemId)) {
                return true;
            }
        }
        return found;
    }

    /**
     * Rewrites the saved list without entries whose trimmed value equals s exactly; this match is
     * case-sensitive, unlike the lookups above. Removing the last entry saves an empty string,
     * which saveFavorites stores as null.
     */
    public void removeFavorite(String[] favs, String s) {
        String favTemp;
        Timber.d("removeFavorite favorites = %s", Arrays.toString(favs));
        StringBuilder sb = new StringBuilder();
        for (String aFav : favs) {
            if (!aFav.trim().equals(s)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(aFav.trim());
            }
        }
        Timber.d("removeFavorite after = %s", sb);
        favTemp = sb.toString();
        RadioPrefs.saveFavorites(context, favTemp);
    }
}
