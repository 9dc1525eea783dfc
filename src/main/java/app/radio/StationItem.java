package app.radio;

import android.net.Uri;

/**
 * One station of the station list: z is the station id, s the stream URL, w the station's web
 * page, ord its ordering, t the title, idfa "1" for streams that want the listener id, dt the
 * subtitle.
 */
public class StationItem {
    private final String banner;
    private final String z;
    private final String s;
    private final String w;
    private final int ord;
    private final String t;
    private final String idfa;
    private final String dt;

    public StationItem(String banner, String z, String s, String w, int ord, String t, String idfa, String dt) {
        this.banner = banner;
        this.z = z;
        this.s = s;
        this.w = w;
        this.ord = ord;
        this.t = t;
        this.idfa = idfa;
        this.dt = dt;
    }

    public String getBanner() {
        return banner;
    }

    public String getStationId() {
        return z;
    }

    public String getStreamUrl() {
        return s;
    }

    public String getBannerUrl() {
        return w;
    }

    public int getOrd() {
        return ord;
    }

    public String getTitle() {
        return t;
    }

    public String getIdfa() {
        return idfa;
    }

    public String getSubtitle() {
        return dt;
    }

    public Uri getIconUri() {
        return Uri.parse(RadioPrefs.logoUrl(z));
    }
}
