/*
 * Holds six static, non-final int fields whose values strictly ascend from boolLowerA to
 * boolLowerF, read by class name.
 */
package app.resources;

// R.bool
public abstract class Bool {
    public static int boolLowerA = 2131099742;
    public static int boolLowerB = 2131100531;
    public static int boolLowerC = 2131100556;
    public static int boolLowerD = 2131100583;
    public static int boolLowerE = 2131100584;
    public static int boolLowerF = 2131100587;
}
