/*
 * Holds twenty-four public static int fields, the market tiles' view ids from btnRefresh to
 * sparklineBoth in alphabetical order, whose values are consecutive and rise by one per name.
 * Nothing here reads or changes them; other code looks them up by name.
 */
package app.resources;

public abstract class IdIds {


    /**
     * The values run in order, so sparklineBoth equals btnRefresh plus 23.
     */
    public static int btnRefresh = 2131230906;

    public static int coinAChange = 2131230907;

    public static int coinAGauge = 2131230908;

    public static int coinAPrice = 2131230909;

    public static int coinARoot = 2131230910;

    public static int coinARsi = 2131230911;

    public static int coinATF = 2131230912;

    public static int coinATitle = 2131230913;

    public static int coinBChange = 2131230914;

    public static int coinBGauge = 2131230915;

    public static int coinBPrice = 2131230916;

    public static int coinBRoot = 2131230917;

    public static int coinBRsi = 2131230918;

    public static int coinBTF = 2131230919;

    public static int coinBTitle = 2131230920;

    public static int singleChange = 2131230921;

    public static int singleGauge = 2131230922;

    public static int singlePrice = 2131230923;

    public static int singleRoot = 2131230924;

    public static int singleRsi = 2131230925;

    public static int singleSpark = 2131230926;

    public static int singleTF = 2131230927;

    public static int singleTitle = 2131230928;

    public static int sparklineBoth = 2131230929;


}
