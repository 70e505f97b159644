/*
 * Provides a static method with an empty body, so calling it does nothing.
 */
package app.resources;

public abstract class NoOps {


    public static void doNothing() {
    }

}
