/*
 * Adjusts the launch URL and the screen orientation. getLaunchingUrl asks the package manager for
 * the installer and adds an appver parameter unless the Play Store package installed the app.
 * onNewIntent rebuilds the activity so that it uses the new intent.
 */
package pl.veltanex.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {


    /**
     * Uses getInstallSourceInfo on API 30 and up and the older call below that. Any exception
     * returns null, which getLaunchingUrl counts as an install from outside the Play Store.
     */
    private String getInstallerName() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            }
            return getPackageManager().getInstallerPackageName(getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri base = super.getLaunchingUrl();
        try {
            //instalacje spoza Google Play dostają numer wersji aplikacji w adresie
            if (!"com.android.vending".equals(getInstallerName())) {
                // Example: a base with no query becomes base?appver=20. If base is null, the
                // exception is caught and null is returned.
                return base.buildUpon().appendQueryParameter("appver", String.valueOf(20)).build();
            }
            return base;
        } catch (Exception e) {
            return base;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }

}
