/*
 * Holds static, non-final int fields read by class name, laid out as three strictly ascending runs
 * that meet end to end: lower-case unsuffixed, then upper-case, then four lower-case fields with a
 * 0 suffix. Since no two runs overlap, every field holds a distinct value.
 */
package app.resources;

// R.id
public abstract class Id {
    /**
     * The upper-case run starts at 2131296603, one above idLowerZ, and climbs to 2131296805 at Z.
     * It moves mostly in steps of one, with gaps such as 2131296633 at P to 2131296733 at Q.
     */
    public static int idUpperA = 2131296603;
    public static int idUpperB = 2131296604;
    public static int idUpperC = 2131296605;
    public static int idUpperD = 2131296608;
    public static int idUpperE = 2131296615;
    public static int idUpperF = 2131296617;
    public static int idUpperG = 2131296621;
    public static int idUpperH = 2131296624;
    public static int idUpperI = 2131296625;
    public static int idUpperJ = 2131296626;
    public static int idUpperK = 2131296627;
    public static int idUpperL = 2131296628;
    public static int idUpperM = 2131296629;
    public static int idUpperN = 2131296630;
    public static int idUpperO = 2131296631;
    public static int idUpperP = 2131296633;
    public static int idUpperQ = 2131296733;
    public static int idUpperR = 2131296744;
    public static int idUpperS = 2131296745;
    public static int idUpperT = 2131296798;
    public static int idUpperU = 2131296799;
    public static int idUpperV = 2131296801;
    public static int idUpperW = 2131296802;
    public static int idUpperX = 2131296803;
    public static int idUpperY = 2131296804;
    public static int idUpperZ = 2131296805;

    /**
     * This is the lowest run in the class, from 2131296394 at A up to 2131296602 at Z.
     */
    public static int idLowerA = 2131296394;
    /**
     * Only A through D carry a 0 suffix; idLowerA0 is 2131296806, one above idUpperZ, and the run
     * ends at 2131296838.
     */
    public static int idLowerA0 = 2131296806;
    public static int idLowerB = 2131296405;
    public static int idLowerB0 = 2131296816;
    public static int idLowerC = 2131296407;
    public static int idLowerC0 = 2131296830;
    public static int idLowerD = 2131296417;
    public static int idLowerD0 = 2131296838;
    public static int idLowerE = 2131296420;
    public static int idLowerF = 2131296425;
    public static int idLowerG = 2131296441;
    public static int idLowerH = 2131296443;
    public static int idLowerI = 2131296444;
    public static int idLowerJ = 2131296507;
    public static int idLowerK = 2131296537;
    public static int idLowerL = 2131296571;
    public static int idLowerM = 2131296572;
    public static int idLowerN = 2131296573;
    public static int idLowerO = 2131296576;
    public static int idLowerP = 2131296578;
    public static int idLowerQ = 2131296579;
    public static int idLowerR = 2131296581;
    public static int idLowerS = 2131296588;
    public static int idLowerT = 2131296594;
    public static int idLowerU = 2131296596;
    public static int idLowerV = 2131296597;
    public static int idLowerW = 2131296598;
    public static int idLowerX = 2131296599;
    public static int idLowerY = 2131296601;
    public static int idLowerZ = 2131296602;
}
