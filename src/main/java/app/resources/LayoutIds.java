/*
 * Holds two public static int fields; layoutB is layoutA plus one.
 */
package app.resources;

public abstract class LayoutIds {


    public static int layoutA = 2131427371;

    public static int layoutB = 2131427372;


}
