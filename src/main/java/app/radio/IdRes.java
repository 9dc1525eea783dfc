/*
 * Holds the view and menu ids the app looks up, one public static int per name. The fields are not
 * final, so they are not constant expressions and cannot be used as switch case labels. Any code
 * that assigns one also changes it for every later reader. Of these ids, stationIcon is read by
 * MediaItemAdapter to find each row's image view.
 */
package app.radio;

public abstract class IdRes {
    // Ids
    public static int menuSearch = 2131362126;
    public static int menuShare = 2131362148;
    public static int menuSettings = 2131362197;
    public static int buttonPlay = 2131362198;
    public static int buttonStop = 2131362212;
    public static int buttonNext = 2131362219;
    public static int buttonPrevious = 2131362220;
    public static int containerPlayer = 2131361843;
    public static int textTitle = 2131361852;
    public static int textSubtitle = 2131361853;
    public static int imageCover = 2131361864;
    public static int containerList = 2131361865;
    public static int progressBar = 2131361875;
    public static int listStations = 2131361876;
    public static int listFavorites = 2131361893;
    public static int tabLayout = 2131361895;
    public static int containerMain = 2131361920;
    public static int labelVolume = 2131361926;
    public static int toolbar = 2131361993;
    public static int drawerLayout = 2131361994;
    public static int navigationView = 2131362003;
    /**
     * Must name the ImageView inside the itemStationLayout row, because MediaItemAdapter casts the
     * view found under this id to ImageView without a check.
     */
    public static int stationIcon = 2131362016;
    public static int viewPager = 2131362004;
    public static int seekVolume = 2131362005;
    public static int iconHeart = 2131362006;
    public static int iconShare = 2131362021;
    public static int emptyView = 2131362033;
    public static int switchEnable = 2131362034;
    public static int spinnerLanguage = 2131362036;
    public static int checkboxAutoplay = 2131362039;
    public static int checkboxFavorite = 2131362042;
    public static int buttonRefresh = 2131362116;
    public static int editSearch = 2131362120;
    public static int adViewBottom = 2131362560;
    public static int adViewTop = 2131362561;
    public static int webView = 2131362562;
    public static int headerText = 2131362563;
    public static int iconArchive = 2131362564;
    public static int iconFavorites = 2131362565;
    public static int iconPodcasts = 2131362566;
    public static int iconProgramma = 2131362567;
    public static int iconStations = 2131362568;
    public static int coverText = 2131362569;
    public static int labelTitle = 2131362570;
    public static int buttonMenu = 2131362571;
    public static int menuProgramma = 2131362572;
    public static int volumeBar = 2131362573;
    public static int imageView = 2131362574;

}
