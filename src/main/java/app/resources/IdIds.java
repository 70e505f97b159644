/*
 * Holds twenty-four public static int fields, idA through idX, whose values are consecutive and
 * rise by one per letter. Nothing here reads or changes them; other code looks them up by name.
 */
package app.resources;

public abstract class IdIds {


    /**
     * The values run in order, so idX equals idA plus 23.
     */
    public static int idA = 2131230906;

    public static int idB = 2131230907;

    public static int idC = 2131230908;

    public static int idD = 2131230909;

    public static int idE = 2131230910;

    public static int idF = 2131230911;

    public static int idG = 2131230912;

    public static int idH = 2131230913;

    public static int idI = 2131230914;

    public static int idJ = 2131230915;

    public static int idK = 2131230916;

    public static int idL = 2131230917;

    public static int idM = 2131230918;

    public static int idN = 2131230919;

    public static int idO = 2131230920;

    public static int idP = 2131230921;

    public static int idQ = 2131230922;

    public static int idR = 2131230923;

    public static int idS = 2131230924;

    public static int idT = 2131230925;

    public static int idU = 2131230926;

    public static int idV = 2131230927;

    public static int idW = 2131230928;

    public static int idX = 2131230929;


}
