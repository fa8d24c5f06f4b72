/*
 * Holds 22 static, non-final int fields, layoutLowerA through layoutLowerV, read by class name.
 * Their values strictly ascend with the letter, from 2131492897 to 2131492960, so each is
 * distinct. Being non-final, they are read at run time and cannot be switch case labels.
 */
package app.resources;

// R.layout
public abstract class Layout {
    /**
     * A and B differ by one, while B to C jumps by eleven, so the spacing follows no fixed step.
     */
    public static int layoutLowerA = 2131492897;
    public static int layoutLowerB = 2131492898;
    public static int layoutLowerC = 2131492909;
    public static int layoutLowerD = 2131492910;
    public static int layoutLowerE = 2131492911;
    public static int layoutLowerF = 2131492921;
    public static int layoutLowerG = 2131492922;
    public static int layoutLowerH = 2131492929;
    public static int layoutLowerI = 2131492930;
    public static int layoutLowerJ = 2131492931;
    public static int layoutLowerK = 2131492933;
    public static int layoutLowerL = 2131492934;
    public static int layoutLowerM = 2131492935;
    public static int layoutLowerN = 2131492944;
    public static int layoutLowerO = 2131492945;
    public static int layoutLowerP = 2131492946;
    public static int layoutLowerQ = 2131492948;
    public static int layoutLowerR = 2131492950;
    public static int layoutLowerS = 2131492953;
    public static int layoutLowerT = 2131492954;
    public static int layoutLowerU = 2131492959;
    public static int layoutLowerV = 2131492960;
}
