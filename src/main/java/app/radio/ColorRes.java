/*
 * Holds two color ids as public static, non-final int fields.
 */
package app.radio;

public abstract class ColorRes {
    // Colors
    public static int colorAccent = 2131099677;
    public static int colorPrimary = 2131099805;

}
