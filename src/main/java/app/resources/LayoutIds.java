/*
 * Holds two public static int fields; widget_market_single is widget_market_double plus one.
 */
package app.resources;

public abstract class LayoutIds {


    public static int widget_market_double = 2131427371;

    public static int widget_market_single = 2131427372;


}
