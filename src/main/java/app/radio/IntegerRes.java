/*
 * Holds one integer id as a public static, non-final field.
 */
package app.radio;

public abstract class IntegerRes {
    // Integers
    public static int integerDefault = 2131623936;
}
