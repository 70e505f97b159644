/*
 * Application subclass whose onCreate only calls the superclass and adds no setup.
 */
package pl.veltanex.app;

public class Application extends android.app.Application {


    public void onCreate() {
        super.onCreate();
    }

}
