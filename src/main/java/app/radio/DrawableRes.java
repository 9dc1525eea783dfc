/*
 * Holds drawable ids; placeholderBanner is what MediaItemAdapter shows while a station icon loads.
 */
package app.radio;

public abstract class DrawableRes {
    // Drawables
    public static int placeholderBanner = 2131230802;
    public static int logoRadio = 2131230808;
    public static int iconPlay = 2131231220;
    public static int iconPause = 2131231221;
    public static int iconFavorite = 2131231266;
}
