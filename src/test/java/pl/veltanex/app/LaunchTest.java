/*
 * Tests LauncherActivity and DelegationService, with Robolectric's package manager standing in for
 * the installed apps and install source. The launcher opens the web app's address, appending an
 * appver parameter unless the store installed the app. It reopens with the address of any link
 * delivered to it later. A fake browser is installed with the filters a custom-tabs browser
 * declares, so the launcher picks it. The delegation service then posts a notification for a call
 * from that browser's uid and refuses a call from another package's uid with SecurityException.
 */
package pl.veltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.trusted.TrustedWebActivityService;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The launcher opens the web app, and its browser delivers notifications. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Package name of the fake browser, used for its install, its components and the uid mapped to
     * it.
     */
    private static final String BROWSER = "org.example.browser";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Through this shadow the tests install packages, set the install source and map uids to
     * packages.
     */
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    private ActivityController<LauncherActivity> launch(Intent intent) {
        // setup() runs create, start and resume, during which the launcher starts the web address.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherOpensStartAddressWithAppVersionUnlessInstalledByTheStore() {
        // With no install source set, the address gains appver=20.
        LauncherActivity sideloaded = launch(launcherIntent()).get();
        assertEquals("https://marketpilot.example/?appver=20",
                shadowOf(sideloaded).getNextStartedActivity().getDataString());

        // Recording the store's package as installer and initiator drops the parameter.
        packages.setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        LauncherActivity fromStore = launch(launcherIntent()).get();
        assertEquals("https://marketpilot.example/",
                shadowOf(fromStore).getNextStartedActivity().getDataString());
    }

    @Test
    public void newIntentReopensWithItsAddress() {
        ActivityController<LauncherActivity> controller = launch(launcherIntent());
        // Consumes the start from the first launch, so the later check sees only the reopened
        // address.
        shadowOf(controller.get()).getNextStartedActivity();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://trading.example/?analyze=ETHUSDT"))
                .setPackage(app.getPackageName());
        // Confirms the manifest routes this link to the launcher itself, as the platform would.
        assertEquals(LauncherActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        controller.newIntent(link);
        // A device relaunches with the activity's current intent, Robolectric with the controller's.
        ReflectionHelpers.setField(controller, "intent", controller.get().getIntent());
        // Idling lets the relaunch run. Its start is read from the application's shadow, and the
        // link keeps its own query with appver=20 added after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://trading.example/?analyze=ETHUSDT&appver=20",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Robolectric's package manager lacks the certificate check that androidx.browser's Token uses. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowSigningCheck extends ShadowApplicationPackageManager {
        @Implementation
        protected boolean hasSigningCertificate(String packageName, byte[] sha256, int type) throws Exception {
            for (Signature s : getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo.getApkContentsSigners()) {
                if (Arrays.equals(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()), sha256)) return true;
            }
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowSigningCheck.class)
    public void recordedBrowserDeliversNotificationsAndOtherCallersAreRefused() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.signingInfo = new SigningInfo();
        // One signer is enough for the certificate check above to find a digest to compare.
        shadowOf(browser.signingInfo).setSignatures(new Signature[] {new Signature("0a0b0c")});
        packages.installPackage(browser);
        ComponentName tabs = new ComponentName(BROWSER, BROWSER + ".Tabs");
        // A default-category VIEW filter for http makes the package count as a browser. The
        // custom-tabs service filter added below marks it as supporting custom tabs.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        packages.addActivityIfNotPresent(tabs);
        packages.addIntentFilterForActivity(tabs, view);
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

        LauncherActivity launcher = launch(launcherIntent()).get();
        // The launcher hands the web address to that browser.
        assertEquals(BROWSER, shadowOf(launcher).getNextStartedActivity().getPackage());

        Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
                .setPackage(app.getPackageName());
        // The manifest exposes DelegationService under the trusted web activity service action.
        assertEquals(DelegationService.class.getName(),
                app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        DelegationService service = Robolectric.buildService(DelegationService.class, bind).create().get();
        // Wraps the binder from onBind in the AIDL interface that a connecting browser calls.
        ITrustedWebActivityService remote = ITrustedWebActivityService.Stub.asInterface(service.onBind(bind));
        Bundle args = new Bundle();
        // The keys are the trusted web activity protocol's names for tag, id, notification and
        // channel name. The notification is expected under tag "web" and id 7.
        args.putString("android.support.customtabs.trusted.PLATFORM_TAG", "web");
        args.putInt("android.support.customtabs.trusted.PLATFORM_ID", 7);
        args.putParcelable("android.support.customtabs.trusted.NOTIFICATION",
                new Notification.Builder(app, "web").setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("Cena BTC").build());
        args.putString("android.support.customtabs.trusted.CHANNEL_NAME", "Web");

        // Maps uid 4321 to the browser and makes it the binder's caller, so the service sees the
        // browser the launcher opened.
        packages.setPackagesForUid(4321, BROWSER);
        ShadowBinder.setCallingUid(4321);
        remote.notifyNotificationWithChannel(args);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(manager).getNotification("web", 7));

        // The same call from a uid owned by another package must throw.
        packages.setPackagesForUid(4322, "com.example.other");
        ShadowBinder.setCallingUid(4322);
        assertThrows(SecurityException.class, () -> remote.notifyNotificationWithChannel(args));
    }
}
