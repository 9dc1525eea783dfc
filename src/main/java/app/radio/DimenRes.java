/*
 * Holds two dimension ids as public static, non-final int fields.
 */
package app.radio;

public abstract class DimenRes {
    // Dimens
    public static int marginSmall = 2131165362;
    public static int marginLarge = 2131165366;
}
