/*
 * Stores the favorite station ids as one comma-joined string under the "favorites" key of the
 * private "localPreferences" store, and builds the server URLs. addFavorite, nextFavorite and
 * previousFavorite read the list through getFavorites. Every write goes through saveFavorites,
 * which stores an empty string as null so that a later read yields an empty array. Ids are
 * compared trimmed and case-insensitively.
 */
package app.radio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.UUID;

import timber.log.Timber;

public abstract class RadioPrefs {
    public static String baseUrl() {
        return "https://" + RadioPrefs.host() + "";
    }

    public static String host() {
        return "www.stations.example";
    }

    /**
     * Moves or adds s to the front of the favorites: stored "a,b,c" with s "b" saves "b,a,c". An
     * empty s writes nothing.
     */
    public static void addFavorite(Context context, String s) {
        if (!s.isEmpty()) {
            String[] fav = getFavorites(context);
            int maxF = 6;
            Timber.d("maxFavorites = %d", maxF);
            String favTemp = "";
            if (fav != null && fav.length > 0) {
                favTemp = s.trim();
                // ind2 counts the entries kept so far, starting with s. The loop stops once it
                // reaches six, so the saved list never exceeds six ids.
                int ind2 = 1;
                for (String aFav : fav) {
                    if (!s.trim().equalsIgnoreCase((aFav).trim())) {
                        favTemp = String.format("%s,%s", favTemp, aFav);
                        ind2++;
                    }
                    if (ind2 >= maxF) {
                        break;
                    }
                }
            } else {
                favTemp = s.trim();
            }
            saveFavorites(context, favTemp);
        }
    }

    public static String[] getFavorites(Context context) {
        SharedPreferences favoritesPrefs = context.getSharedPreferences(
                "localPreferences", Activity.MODE_PRIVATE);
        String s = "";
        // Default when the key is absent, so callers get an empty array rather than null.
        String[] f = new String[]{};
        try {
            s = favoritesPrefs.getString("favorites", null);
            if (s != null) {
                f = s.split(",");
            }
        } catch (NullPointerException ex) {
            Timber.e(ex);
        }
        Timber.d("favorites NOW = %s", Arrays.toString(f));
        return f;
    }

    public static void saveFavorites(Context context, String f) {
        SharedPreferences favoritesPrefs = context.getSharedPreferences("localPreferences", Activity.MODE_PRIVATE);
        Timber.d("setFavorites: %s", f);
        SharedPreferences.Editor edit = favoritesPrefs.edit();
        // "".split(",") would yield one blank entry, so the empty list is stored as null, which
        // getFavorites reads back as an empty array.
        if ("".equals(f)) {
            Timber.w("f == null");
            f = null;
        }
        edit.putString("favorites", f);
        edit.apply();
    }

    /**
     * Returns the id after s in the saved order, wrapping to the first: with "a,b,c", s "c" gives
     * index 3, reset to 0, so "a". If s is empty or not saved, s comes back unchanged.
     */
    public static String nextFavorite(Context context, String s) {
        if (!s.isEmpty()) {
            String[] fav = getFavorites(context);
            boolean foundStation = false;
            int maxF = 6;
            Timber.d("maxFavorites favIndex = %d", maxF);
            int ind2;
            if (fav.length > 0) {
                for (ind2 = 0; ind2 < fav.length; ind2++) {
                    if (s.trim().equalsIgnoreCase(fav[ind2].trim())) {
                        foundStation = true;
                        break;
                    }
                }
            } else {
                ind2 = 0;
            }
            Timber.d("favIndex = %d", ind2);
            if (foundStation) {
                ind2++;
                if (ind2 >= fav.length) {
                    ind2 = 0;
                }
                Timber.d("new favIndex = %s", fav[ind2]);
                return fav[ind2];
            }
        }
        return s;
    }

    /**
     * Mirrors nextFavorite going backwards: with "a,b,c", s "a" gives index -1, reset to 2, so
     * "c".
     */
    public static String previousFavorite(Context context, String s) {
        if (!s.isEmpty()) {
            String[] fav = getFavorites(context);
            boolean foundStation = false;
            int maxF = 6;
            Timber.d("maxFavorites favIndex = %d", maxF);
            int ind2;
            if (fav.length > 0) {
                for (ind2 = 0; ind2 < fav.length; ind2++) {
                    if (s.trim().equalsIgnoreCase(fav[ind2].trim())) {
                        foundStation = true;
                        break;
                    }
                }
            } else {
                ind2 = 0;
            }
            Timber.d("favIndex = %d", ind2);
            if (foundStation) {
                ind2--;
                if (ind2 < 0) {
                    ind2 = fav.length - 1;
                }
                Timber.d("new favIndex = %s", fav[ind2]);
                return fav[ind2];
            }
        }
        return s;
    }

    /**
     * bannerUrl
     * Creates url for radio station banner.
     */
    public static String bannerUrl(String z) {
        return baseUrl() + "/i/z/" + z + "banner@2x.png";
    }

    /**
     * Same base as bannerUrl, under /i/l/ and without the banner suffix.
     */
    public static String logoUrl(String z) {
        return baseUrl() + "/i/l/" + z + "@2x.png";
    }

    /**
     * stationsUrl
     * Creates url for radio station json.
     */
    public static String stationsUrl() {
        // A fresh random id on each call makes every request URL distinct.
        String s = UUID.randomUUID().toString();
        String url = baseUrl() + "/common/radio/zenders/android/italia2.js?id=" + s;
        // Switches to the other host only when the base URL contains "radio".
        if (baseUrl().contains("radio")) {
            url = "https://www.other-stations.example/common/radio/zenders/android/italia2.js?id=" + s;
        }
        Timber.d(url);
        return url;
    }

}
