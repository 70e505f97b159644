/*
 * Holds one public static int field, dimenRes, with a fixed value.
 */
package app.dimens;

public abstract class DimenIds {


    public static int dimenRes = 2131165288;

}
