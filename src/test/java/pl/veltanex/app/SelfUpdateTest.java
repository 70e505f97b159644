/*
 * Tests SelfUpdateActivity, opened by its update link, which starts a download as it is set up.
 * Each test sets the download's status on Robolectric's DownloadManager shadow and advances the
 * clock so the activity's status check sees it. A finished file goes to the installer through the
 * FileProvider only if it is more than 500,000 bytes, starts with the zip header "PK" and has the
 * installed app's signer. Otherwise the file is deleted and an error shown. Progress, the
 * install-permission prompt and a failed download's reason are checked as well.
 */
package pl.veltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The self-update, with Robolectric's DownloadManager playing the download. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {

    /**
     * The signer given to the installed app, so a download signed by it matches.
     */
    private static final Signature OURS = new Signature("0a0b0c");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private SelfUpdateActivity update;
    /**
     * The downloaded file, set by downloaded() so the rejection checks can test whether it was
     * deleted.
     */
    private File apk;

    /**
     * Builds a SigningInfo holding just the given signer, set through Robolectric's shadow.
     */
    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    @Before
    public void installedAndStarted() {
        // FileProvider keeps its roots across tests, and each test has new app folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Gives the installed app the OURS signer, which downloads are compared against.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(OURS);
        // Install requests are allowed by default, and one test takes this back.
        packages.setCanRequestPackageInstalls(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("marketpilot://update"));
        assertEquals(SelfUpdateActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Building and resuming the activity starts the download whose id it keeps in downloadId.
        update = Robolectric.buildActivity(SelfUpdateActivity.class, link).setup().get();
    }

    private ShadowDownloadManager.ShadowRequest request() {
        // The id comes from the activity's private field and picks out its request in the shadow
        // manager.
        long id = ReflectionHelpers.getField(update, "downloadId");
        return shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
    }

    /** Plays the device's part: the downloaded bytes at the request's destination, then the status. */
    private void downloaded(int size, String head, Signature signer) throws Exception {
        // The file is written where the activity asked DownloadManager to save it.
        apk = new File(request().getDestination().getPath());
        // Every byte is zero but the first two, taken from head, which the header check reads.
        byte[] bytes = new byte[size];
        bytes[0] = (byte) head.charAt(0);
        bytes[1] = (byte) head.charAt(1);
        Files.write(apk.toPath(), bytes);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signingInfo = signedBy(signer);
        // Ties that path to package info with our package name and the given signer, as parsing
        // the archive would report.
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        poll(DownloadManager.STATUS_SUCCESSFUL);
    }

    private void poll(int status) {
        request().setStatus(status);
        // 400 ms of clock lets the activity's timed status check run and update the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private boolean shows(String text) {
        return !TileHarness.find(update.getWindow().getDecorView(), text).isEmpty();
    }

    @Test
    public void downloadIsCheckedAndHandedToTheInstaller() throws Exception {
        // 3,000,000 of 12,000,000 bytes is shown as 25%.
        request().setTotalSize(12_000_000);
        request().setBytesSoFar(3_000_000);
        poll(DownloadManager.STATUS_RUNNING);
        assertTrue(shows("Pobieranie... 25%"));

        // 500,001 bytes, one more than the size rejected below.
        downloaded(500_001, "PK", OURS);
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is shared as a content URI under the FileProvider's downloads root, with read
        // access granted to the installer.
        assertEquals("content://pl.veltanex.app.fileprovider/downloads/" + apk.getName(), install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(update.isFinishing());
    }

    @Test
    public void installPermissionIsAskedForFirst() throws Exception {
        // Without install permission, a passing file leads to the unknown-sources setting for this
        // package instead of the installer, and the activity closes.
        packages.setCanRequestPackageInstalls(false);
        downloaded(600_000, "PK", OURS);
        Intent settings = shadowOf(update).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:pl.veltanex.app", settings.getDataString());
        assertTrue(update.isFinishing());
    }

    private void assertRejected() {
        // A rejected file is deleted, the error calls it damaged, and nothing is started.
        assertFalse(apk.exists());
        assertTrue(shows("Pobrany plik jest uszkodzony. Spróbuj ponownie z menu Więcej."));
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    @Test
    public void tooSmallFileIsRejectedAndTheButtonOpensTheSite() throws Exception {
        // Exactly 500,000 bytes is too small.
        downloaded(500_000, "PK", OURS);
        assertRejected();
        // After a rejection the Close button is visible, and tapping it opens the web app's
        // address with source=app.
        View close = TileHarness.find(update.getWindow().getDecorView(), "Zamknij").get(0);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals("https://marketpilot.example/?source=app", shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void fileWithoutZipHeaderIsRejected() throws Exception {
        downloaded(600_000, "MZ", OURS);
        assertRejected();
    }

    @Test
    public void fileFromAnotherSignerIsRejected() throws Exception {
        // Same size and header, but the archive's signer differs from the installed app's.
        downloaded(600_000, "PK", new Signature("0d0e0f"));
        assertRejected();
    }

    @Test
    public void failedDownloadShowsItsReasonCode() {
        // The failure arrives before any progress was reported.
        poll(DownloadManager.STATUS_FAILED);
        // Robolectric's download manager reports every reason as 0.
        assertTrue(shows("Pobieranie nie powiodło się (kod 0). Spróbuj ponownie z menu Więcej."));
    }
}
