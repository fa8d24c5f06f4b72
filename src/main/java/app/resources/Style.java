/*
 * Holds static, non-final int fields in two strictly ascending runs: 26 lower-case fields first,
 * then eight upper-case fields from A to H. The runs do not overlap, so every field holds a
 * distinct value, and all values lie above those in Str.
 */
package app.resources;

// R.style
public abstract class Style {

    /**
     * Upper-case values run from 2131887269, ten above styleLowerZ, to 2131887345 at H.
     */
    public static int styleUpperA = 2131887269;
    public static int styleUpperB = 2131887270;
    public static int styleUpperC = 2131887273;
    public static int styleUpperD = 2131887277;
    public static int styleUpperE = 2131887278;
    public static int styleUpperF = 2131887302;
    public static int styleUpperG = 2131887337;
    public static int styleUpperH = 2131887345;

    /**
     * Lower-case values climb from 2131886414 at A to 2131887259 at Z in uneven steps, for example
     * 2131886757 at M to 2131887013 at N.
     */
    public static int styleLowerA = 2131886414;
    public static int styleLowerB = 2131886494;
    public static int styleLowerC = 2131886595;
    public static int styleLowerD = 2131886666;
    public static int styleLowerE = 2131886672;
    public static int styleLowerF = 2131886723;
    public static int styleLowerG = 2131886729;
    public static int styleLowerH = 2131886735;
    public static int styleLowerI = 2131886743;
    public static int styleLowerJ = 2131886745;
    public static int styleLowerK = 2131886749;
    public static int styleLowerL = 2131886751;
    public static int styleLowerM = 2131886757;
    public static int styleLowerN = 2131887013;
    public static int styleLowerO = 2131887014;
    public static int styleLowerP = 2131887015;
    public static int styleLowerQ = 2131887016;
    public static int styleLowerR = 2131887022;
    public static int styleLowerS = 2131887023;
    public static int styleLowerT = 2131887040;
    public static int styleLowerU = 2131887137;
    public static int styleLowerV = 2131887190;
    public static int styleLowerW = 2131887236;
    public static int styleLowerX = 2131887237;
    public static int styleLowerY = 2131887245;
    public static int styleLowerZ = 2131887259;
}
