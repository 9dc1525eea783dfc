/*
 * Holds named string ids as public static int fields. labelRecentlyPlayed and labelRadioStations
 * are read through context.getString to title the two root nodes built by
 * RadioStationRepository.getRootItems.
 */
package app.radio;

public abstract class StringRes {
    // Strings
    public static int labelAppName = 2131886119;
    public static int labelClose = 2131886196;
    public static int labelRecentlyPlayed = 2131886270;
    public static int labelFavorites = 2131886262;
    public static int labelOk = 2131886269;
    public static int labelCancel = 2131886271;
    public static int labelPlay = 2131886274;
    public static int labelStop = 2131886275;
    public static int labelNext = 2131886278;
    public static int labelPrevious = 2131886320;
    public static int labelShare = 2131886349;
    public static int labelSettings = 2131886352;
    public static int labelAbout = 2131886354;
    public static int labelError = 2131886356;
    public static int labelRetry = 2131886359;
    public static int labelRadioStations = 2131886337;
    public static int labelEmpty = 2131886361;
}
