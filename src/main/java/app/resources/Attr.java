/*
 * Maps 96 named letter fields to int values that are read by class name, since the class is
 * abstract and declares no instance members. The fields are static but not final, so each read
 * fetches the current value at run time, any code may reassign it, and none of them can serve as a
 * switch case label. The values form four strictly ascending runs that never overlap, so every
 * field in the class holds a distinct value. All of them lie below the lowest value in Bool.
 */
package app.resources;

// R.attr
public abstract class Attr {

    /**
     * Unsuffixed upper-case fields run from 2130968873 at A to 2130968904 at Z, with gaps such as
     * 2130968878 at F to 2130968880 at G. This run starts one above attrLowerZ (2130968872).
     */
    public static int attrUpperA = 2130968873;
    /**
     * Fields with the 0 suffix hold larger values than their unsuffixed partners; for example
     * attrUpperA0 is 2130969506 against 2130968873 for attrUpperA. The upper-case 0 run starts one
     * above attrLowerZ0 and ends at 2130970025 for attrUpperR0.
     */
    public static int attrUpperA0 = 2130969506;
    public static int attrUpperB = 2130968874;
    public static int attrUpperB0 = 2130969508;
    public static int attrUpperC = 2130968875;
    public static int attrUpperC0 = 2130969509;
    public static int attrUpperD = 2130968876;
    public static int attrUpperD0 = 2130969512;
    public static int attrUpperE = 2130968877;
    public static int attrUpperE0 = 2130969528;
    public static int attrUpperF = 2130968878;
    public static int attrUpperF0 = 2130969545;
    public static int attrUpperG = 2130968880;
    public static int attrUpperG0 = 2130969671;
    public static int attrUpperH = 2130968882;
    public static int attrUpperH0 = 2130969682;
    public static int attrUpperI = 2130968883;
    public static int attrUpperI0 = 2130969717;
    public static int attrUpperJ = 2130968884;
    public static int attrUpperJ0 = 2130969752;
    public static int attrUpperK = 2130968886;
    public static int attrUpperK0 = 2130969753;
    public static int attrUpperL = 2130968888;
    public static int attrUpperL0 = 2130969755;
    public static int attrUpperM = 2130968889;
    public static int attrUpperM0 = 2130969756;
    public static int attrUpperN = 2130968890;
    public static int attrUpperN0 = 2130969757;
    public static int attrUpperO = 2130968891;
    public static int attrUpperO0 = 2130969758;
    public static int attrUpperP = 2130968893;
    public static int attrUpperP0 = 2130969860;
    public static int attrUpperQ = 2130968894;
    public static int attrUpperQ0 = 2130969894;
    public static int attrUpperR = 2130968895;
    public static int attrUpperR0 = 2130970025;
    /**
     * From S onward the upper-case letters have no 0 counterpart, so attrUpperS through attrUpperZ
     * stand alone.
     */
    public static int attrUpperS = 2130968896;
    public static int attrUpperT = 2130968897;
    public static int attrUpperU = 2130968898;
    public static int attrUpperV = 2130968899;
    public static int attrUpperW = 2130968900;
    public static int attrUpperX = 2130968901;
    public static int attrUpperY = 2130968902;
    public static int attrUpperZ = 2130968904;

    /**
     * The lower-case unsuffixed run is the lowest in the class, ascending from 2130968638 at A to
     * 2130968872 at Z.
     */
    public static int attrLowerA = 2130968638;
    /**
     * The lower-case 0 run sits between the two upper-case runs: it starts at 2130968905, one
     * above attrUpperZ, and ends at 2130969505, one below attrUpperA0.
     */
    public static int attrLowerA0 = 2130968905;
    public static int attrLowerB = 2130968678;
    public static int attrLowerB0 = 2130968906;
    public static int attrLowerC = 2130968714;
    public static int attrLowerC0 = 2130968907;
    public static int attrLowerD = 2130968715;
    public static int attrLowerD0 = 2130968960;
    public static int attrLowerE = 2130968716;
    public static int attrLowerE0 = 2130969041;
    public static int attrLowerF = 2130968717;
    public static int attrLowerF0 = 2130969042;
    public static int attrLowerG = 2130968803;
    public static int attrLowerG0 = 2130969043;
    public static int attrLowerH = 2130968838;
    public static int attrLowerH0 = 2130969048;
    public static int attrLowerI = 2130968839;
    public static int attrLowerI0 = 2130969249;
    public static int attrLowerJ = 2130968840;
    public static int attrLowerJ0 = 2130969250;
    public static int attrLowerK = 2130968841;
    public static int attrLowerK0 = 2130969266;
    public static int attrLowerL = 2130968854;
    public static int attrLowerL0 = 2130969410;
    public static int attrLowerM = 2130968855;
    public static int attrLowerM0 = 2130969411;
    public static int attrLowerN = 2130968859;
    public static int attrLowerN0 = 2130969425;
    public static int attrLowerO = 2130968860;
    public static int attrLowerO0 = 2130969433;
    public static int attrLowerP = 2130968861;
    public static int attrLowerP0 = 2130969436;
    public static int attrLowerQ = 2130968862;
    public static int attrLowerQ0 = 2130969446;
    public static int attrLowerR = 2130968863;
    public static int attrLowerR0 = 2130969453;
    public static int attrLowerS = 2130968864;
    public static int attrLowerS0 = 2130969476;
    public static int attrLowerT = 2130968866;
    public static int attrLowerT0 = 2130969490;
    public static int attrLowerU = 2130968867;
    public static int attrLowerU0 = 2130969494;
    public static int attrLowerV = 2130968868;
    public static int attrLowerV0 = 2130969496;
    public static int attrLowerW = 2130968869;
    public static int attrLowerW0 = 2130969498;
    public static int attrLowerX = 2130968870;
    public static int attrLowerX0 = 2130969499;
    public static int attrLowerY = 2130968871;
    public static int attrLowerY0 = 2130969500;
    public static int attrLowerZ = 2130968872;
    public static int attrLowerZ0 = 2130969505;
}
