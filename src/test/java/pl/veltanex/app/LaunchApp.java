package pl.veltanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric the way a launcher does, LauncherActivity from its MAIN/LAUNCHER
 * intent, and prints the address it opened. Not a test: it asserts nothing, and the test run leaves
 * it out, as its name matches none of surefire's patterns. Run it with mvn -q test -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        System.out.println("Opened " + shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
