/*
 * Holds static, non-final int fields in two strictly ascending runs, lower-case first and then six
 * upper-case fields, so every value is distinct.
 */
package app.resources;

// R.string
public abstract class Str {
    /**
     * The upper-case run starts at 2131820858, one above strLowerZ, and ends at 2131820894 for
     * strUpperF.
     */
    public static int strUpperA = 2131820858;
    public static int strUpperB = 2131820859;
    public static int strUpperC = 2131820860;
    public static int strUpperD = 2131820861;
    public static int strUpperE = 2131820876;
    public static int strUpperF = 2131820894;

    /**
     * Lower-case values climb from 2131820578 at A to 2131820857 at Z, with wide gaps such as
     * 2131820693 at K to 2131820806 at L.
     */
    public static int strLowerA = 2131820578;
    public static int strLowerB = 2131820579;
    public static int strLowerC = 2131820580;
    public static int strLowerD = 2131820626;
    public static int strLowerE = 2131820627;
    public static int strLowerF = 2131820628;
    public static int strLowerG = 2131820629;
    public static int strLowerH = 2131820658;
    public static int strLowerI = 2131820662;
    public static int strLowerJ = 2131820691;
    public static int strLowerK = 2131820693;
    public static int strLowerL = 2131820806;
    public static int strLowerM = 2131820817;
    public static int strLowerN = 2131820818;
    public static int strLowerO = 2131820819;
    public static int strLowerP = 2131820820;
    public static int strLowerQ = 2131820821;
    public static int strLowerR = 2131820822;
    public static int strLowerS = 2131820833;
    public static int strLowerT = 2131820834;
    public static int strLowerU = 2131820839;
    public static int strLowerV = 2131820840;
    public static int strLowerW = 2131820848;
    public static int strLowerX = 2131820855;
    public static int strLowerY = 2131820856;
    public static int strLowerZ = 2131820857;
}
