/*
 * Holds one static, non-final int field, rawLowerA, read by class name.
 */
package app.resources;

// R.raw
public abstract class Raw {
    public static int rawLowerA = 2131689472;
}
