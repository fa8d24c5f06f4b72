/*
 * Holds ten static, non-final int fields whose values strictly ascend from 2131230874 at
 * drawableLowerA to 2131230964 at drawableLowerJ, with uneven gaps between neighbours.
 */
package app.resources;

// R.drawable
public abstract class Drawable {
    public static int drawableLowerA = 2131230874;
    public static int drawableLowerB = 2131230918;
    public static int drawableLowerC = 2131230920;
    public static int drawableLowerD = 2131230928;
    public static int drawableLowerE = 2131230929;
    public static int drawableLowerF = 2131230930;
    public static int drawableLowerG = 2131230939;
    public static int drawableLowerH = 2131230942;
    public static int drawableLowerI = 2131230948;
    public static int drawableLowerJ = 2131230964;
}
