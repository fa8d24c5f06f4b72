/*
 * Holds static, non-final int fields read by class name, in three strictly ascending runs that
 * never overlap: unsuffixed lower-case, then upper-case, then lower-case with a 0 suffix. Because
 * the fields are not final, their current values are read at run time and any code may change
 * them. Every value lies above those in Bool and below those in Drawable.
 */
package app.resources;

// R.dimen
public abstract class Dimen {

    /**
     * Upper-case values run from 2131165641 at A to 2131166046 at Z, all above dimenLowerZ
     * (2131165435) and below dimenLowerA0 (2131166048).
     */
    public static int dimenUpperA = 2131165641;
    public static int dimenUpperB = 2131165823;
    public static int dimenUpperC = 2131165830;
    public static int dimenUpperD = 2131165833;
    public static int dimenUpperE = 2131165967;
    public static int dimenUpperF = 2131165968;
    public static int dimenUpperG = 2131165969;
    public static int dimenUpperH = 2131165975;
    public static int dimenUpperI = 2131165978;
    public static int dimenUpperJ = 2131165983;
    public static int dimenUpperK = 2131165984;
    public static int dimenUpperL = 2131165985;
    public static int dimenUpperM = 2131165986;
    public static int dimenUpperN = 2131165987;
    public static int dimenUpperO = 2131165988;
    public static int dimenUpperP = 2131165989;
    public static int dimenUpperQ = 2131165990;
    public static int dimenUpperR = 2131165991;
    public static int dimenUpperS = 2131165992;
    public static int dimenUpperT = 2131165997;
    public static int dimenUpperU = 2131165998;
    public static int dimenUpperV = 2131166004;
    public static int dimenUpperW = 2131166005;
    public static int dimenUpperX = 2131166007;
    public static int dimenUpperY = 2131166045;
    public static int dimenUpperZ = 2131166046;

    /**
     * This is the lowest run in the class, ascending from 2131165281 at A to 2131165435 at Z, with
     * uneven gaps such as 2131165379 at V to 2131165430 at W.
     */
    public static int dimenLowerA = 2131165281;
    /**
     * Each 0-suffixed field holds a larger value than its unsuffixed partner; this run starts at
     * 2131166048 and ends at 2131166185 for dimenLowerT0.
     */
    public static int dimenLowerA0 = 2131166048;
    public static int dimenLowerB = 2131165282;
    public static int dimenLowerB0 = 2131166052;
    public static int dimenLowerC = 2131165283;
    public static int dimenLowerC0 = 2131166053;
    public static int dimenLowerD = 2131165284;
    public static int dimenLowerD0 = 2131166054;
    public static int dimenLowerE = 2131165285;
    public static int dimenLowerE0 = 2131166066;
    public static int dimenLowerF = 2131165290;
    public static int dimenLowerF0 = 2131166067;
    public static int dimenLowerG = 2131165291;
    public static int dimenLowerG0 = 2131166068;
    public static int dimenLowerH = 2131165293;
    public static int dimenLowerH0 = 2131166069;
    public static int dimenLowerI = 2131165295;
    public static int dimenLowerI0 = 2131166070;
    public static int dimenLowerJ = 2131165298;
    public static int dimenLowerJ0 = 2131166091;
    public static int dimenLowerK = 2131165308;
    public static int dimenLowerK0 = 2131166093;
    public static int dimenLowerL = 2131165323;
    public static int dimenLowerL0 = 2131166122;
    public static int dimenLowerM = 2131165324;
    public static int dimenLowerM0 = 2131166123;
    public static int dimenLowerN = 2131165330;
    public static int dimenLowerN0 = 2131166124;
    public static int dimenLowerO = 2131165364;
    public static int dimenLowerO0 = 2131166156;
    public static int dimenLowerP = 2131165365;
    public static int dimenLowerP0 = 2131166169;
    public static int dimenLowerQ = 2131165368;
    public static int dimenLowerQ0 = 2131166182;
    public static int dimenLowerR = 2131165369;
    public static int dimenLowerR0 = 2131166183;
    public static int dimenLowerS = 2131165370;
    public static int dimenLowerS0 = 2131166184;
    public static int dimenLowerT = 2131165373;
    public static int dimenLowerT0 = 2131166185;
    /**
     * Letters U through Z have no 0-suffixed counterpart.
     */
    public static int dimenLowerU = 2131165377;
    public static int dimenLowerV = 2131165379;
    public static int dimenLowerW = 2131165430;
    public static int dimenLowerX = 2131165432;
    public static int dimenLowerY = 2131165434;
    public static int dimenLowerZ = 2131165435;
}
