/*
 * Holds six public static int fields, colorA through colorF, with consecutive values, so colorF is
 * colorA plus 5.
 */
package app.resources;

public abstract class ColorIds {


    public static int colorA = 2131558400;

    public static int colorB = 2131558401;

    public static int colorC = 2131558402;

    public static int colorD = 2131558403;

    public static int colorE = 2131558404;

    public static int colorF = 2131558405;


}
