/*
 * Downloads a new APK through the system DownloadManager and shows its progress on an overlay
 * card. It then checks the file and hands it to the package installer. onCreate builds the views,
 * enqueues the download, registers a completion receiver and starts a 400 ms poll. Whichever of
 * the receiver or the poll first sees success calls installApk; the shared finished flag turns
 * every later call into a no-op. Every failure goes through showError, which stops polling and
 * shows a button that opens the app's page.
 */
package pl.veltanex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Pobiera nowe APK przez DownloadManager, sprawdza plik i otwiera
 * systemowy instalator.
 */
public class SelfUpdateActivity extends Activity {

    /**
     * Base address of the update; startDownload adds a t parameter holding the current time.
     */
    private static final String APK_URL = "https://marketpilot.example/download/MarketPilot.apk";

    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue. It stays -1 until startDownload succeeds, and pollDownloadStatus
     * does nothing while it is negative.
     */
    private long downloadId = -1;
    /**
     * Destination requested for the download. findDownloadedFile falls back to it when
     * DownloadManager reports no local path. It is null if the external files directory was
     * unavailable.
     */
    private File apkFile;
    private TextView statusText;
    private ProgressBar progressBar;
    private Button closeButton;
    private BroadcastReceiver downloadReceiver;

    /**
     * Bound to the main looper, so the polling runnable may update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by installApk or showError and never cleared. Once it is set, polling stops and
     * installApk returns at once, so installation starts at most once.
     */
    private boolean finished = false;

    /**
     * Repeats every 400 ms until finished. An exception from one poll is dropped so that the loop
     * keeps going.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            if (finished) return;
            try {
                pollDownloadStatus();
            } catch (Exception ignored) {
            }
            if (!finished) {
                handler.postDelayed(this, 400);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views exist before the download starts, so the status set inside startDownload is
        // shown.
        setContentView(buildLayout());

        try {
            // startDownload must run first because it sets downloadId, which the receiver and the
            // poll both compare against. If it throws, the receiver is never registered and no
            // poll is scheduled.
            startDownload();
            registerDownloadReceiver();
            handler.postDelayed(pollRunnable, 400);
        } catch (Exception e) {
            showError("Nie udało się rozpocząć pobierania aktualizacji.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, so no poll runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (downloadReceiver != null) {
            // unregisterReceiver throws if registration never happened; that exception is ignored.
            try { unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
        }
    }

    private View buildLayout() {
        FrameLayout overlay = new FrameLayout(this);
        // Semi-transparent black backdrop behind the centred card; the colours are ARGB ints.
        overlay.setBackgroundColor(0x99000000);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        card.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF121A2B);
        bg.setCornerRadius(dp(20));
        bg.setStroke(dp(1), 0xFF232E45);
        card.setBackground(bg);

        TextView title = new TextView(this);
        title.setText("Aktualizacja MarketPilot");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        statusText = new TextView(this);
        statusText.setText("Łączenie...");
        statusText.setTextColor(0xFF8AA0C8);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(8);
        statusLp.bottomMargin = dp(16);
        statusText.setLayoutParams(statusLp);
        card.addView(statusText);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // Starts indeterminate; pollDownloadStatus switches it to a 0 to 100 value once the total
        // size is known.
        progressBar.setIndeterminate(true);
        card.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        closeButton = new Button(this);
        closeButton.setText("Zamknij");
        // Stays hidden until showError reveals it.
        closeButton.setVisibility(View.GONE);
        closeButton.setAllCaps(false);
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setColor(0xFF3B5BFF);
        closeBg.setCornerRadius(dp(12));
        closeButton.setBackground(closeBg);
        closeButton.setTextColor(0xFFFFFFFF);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        closeLp.topMargin = dp(18);
        closeButton.setLayoutParams(closeLp);
        closeButton.setOnClickListener(v -> openSite());
        card.addView(closeButton);

        // The card is a fixed 280 dp wide and centred on the backdrop.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(dp(280), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        overlay.addView(card, cardLp);

        return overlay;
    }

    private void openSite() {
        // setPackage limits the intent to this app's own activities; this screen then closes.
        Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://marketpilot.example/?source=app"));
        siteIntent.setPackage(getPackageName());
        siteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(siteIntent);
        finish();
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates. At density 2.75, dp(24) is 66 and dp(1) is 2.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Sprawdza pobrany plik i otwiera systemowy instalator; gdy aplikacja nie ma
     * zgody na instalację z nieznanych źródeł, otwiera najpierw ustawienia.
     */
    private void installApk() {
        // Both the completion receiver and the poll can get here. The first call sets finished and
        // clears pending polls; later calls return immediately.
        if (finished) return;
        finished = true;
        handler.removeCallbacksAndMessages(null);

        setStatus("Sprawdzanie pliku...");
        try {
            Uri apkUri = getApkUri();
            // Null means the file is missing or failed a check; getApkUri has already deleted any
            // file that failed.
            if (apkUri == null) {
                showError("Pobrany plik jest uszkodzony. Spróbuj ponownie z menu Więcej.");
                return;
            }

            // From API 26 the user must allow this app to install packages. Without that
            // permission, the settings page opens and this screen closes without installing, so
            // the update has to be started again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !getPackageManager().canRequestPackageInstalls()) {
                Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                allow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(allow);
                finish();
                return;
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI from FileProvider.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
            finish();
        } catch (Exception e) {
            showError("Nie udało się uruchomić instalatora.");
        }
    }

    //APK to archiwum ZIP: musi mieć rozsądny rozmiar i zaczynać się od "PK"
    private static boolean isValidApk(File f) {
        // The size limit is strict: a file of exactly 500,000 bytes is rejected, while 500,001
        // bytes moves on to the header check.
        if (f.length() <= 500_000) return false;
        byte[] head = new byte[2];
        try (FileInputStream fis = new FileInputStream(f)) {
            // Fewer than two bytes read, or any I/O error, counts as invalid.
            if (fis.read(head) < 2) return false;
        } catch (Exception e) {
            return false;
        }
        return head[0] == 'P' && head[1] == 'K';
    }

    //pobrany APK musi być tą samą aplikacją, podpisaną tym samym certyfikatem
    @SuppressWarnings("deprecation")
    private boolean isSignedLikeInstalledApp(File f) {
        try {
            PackageManager pm = getPackageManager();
            // On API 28 and up, SigningInfo is used, which also exposes the history of key
            // rotations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // Rejects an archive that cannot be parsed, has no signing data, or names a
                // package other than this app.
                if (archive == null || archive.signingInfo == null || installed.signingInfo == null
                        || !getPackageName().equals(archive.packageName)) return false;
                // With multiple signers, the two sets of current signers must be equal; order and
                // duplicates are ignored.
                if (archive.signingInfo.hasMultipleSigners() || installed.signingInfo.hasMultipleSigners()) {
                    return new HashSet<>(Arrays.asList(archive.signingInfo.getApkContentsSigners()))
                            .equals(new HashSet<>(Arrays.asList(installed.signingInfo.getApkContentsSigners())));
                }
                // With a single signer, every current signer of the installed app must appear in
                // the archive's certificate history. Example: the app is installed with key A and
                // the archive was rotated from A to B, giving history [A, B]; A is found, so the
                // check passes. An archive signed only with C fails.
                Signature[] archiveHistory = archive.signingInfo.getSigningCertificateHistory();
                Signature[] installedSigners = installed.signingInfo.getApkContentsSigners();
                if (archiveHistory == null || installedSigners == null || installedSigners.length == 0) return false;
                List<Signature> history = Arrays.asList(archiveHistory);
                for (Signature s : installedSigners) {
                    if (!history.contains(s)) return false;
                }
                return true;
            }
            // Below API 28, the flat signature arrays of the archive and the installed app must
            // form equal sets.
            PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null
                    || !getPackageName().equals(archive.packageName)) return false;
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            // Any exception, such as a failed package lookup, counts as a mismatch.
            return false;
        }
    }

    private File findDownloadedFile() {
        // Prefers the local path that DownloadManager reports. Each missing piece falls back to
        // apkFile, which may itself be null.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) return apkFile;
            int uriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            if (uriIdx < 0) return apkFile;
            String localUri = cursor.getString(uriIdx);
            if (localUri == null) return apkFile;
            String path = Uri.parse(localUri).getPath();
            return path != null ? new File(path) : apkFile;
        } catch (Exception e) {
            return apkFile;
        }
    }

    private void pollDownloadStatus() {
        // Nothing to poll until startDownload has set both the manager and the id.
        if (downloadManager == null || downloadId < 0) return;
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) return;
            int idx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            // A missing status column gives -1, which matches no branch, so the poll simply waits
            // for its next run.
            int status = idx >= 0 ? cursor.getInt(idx) : -1;
            // Pending and paused downloads match no branch and leave the status text unchanged.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                installApk();
            } else if (status == DownloadManager.STATUS_FAILED) {
                int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = reasonIdx >= 0 ? cursor.getInt(reasonIdx) : -1;
                // The reason code from DownloadManager is shown as is; showError also stops the
                // poll.
                showError("Pobieranie nie powiodło się (kod " + reason + "). Spróbuj ponownie z menu Więcej.");
            } else if (status == DownloadManager.STATUS_RUNNING) {
                long soFar = 0, total = -1;
                int soFarIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                if (soFarIdx >= 0) soFar = cursor.getLong(soFarIdx);
                if (totalIdx >= 0) total = cursor.getLong(totalIdx);
                if (total > 0) {
                    // Example: 3,000,000 of 12,000,000 bytes gives 25. The cap keeps the bar at
                    // 100 if the downloaded bytes ever exceed the total.
                    int pct = (int) Math.min(100L, (soFar * 100L) / total);
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(pct);
                    setStatus("Pobieranie... " + pct + "%");
                } else {
                    // Total unknown (-1) or zero: the bar stays indeterminate and the text carries
                    // no percentage.
                    setStatus("Pobieranie...");
                }
            }
        }
    }

    private void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The broadcast arrives for any DownloadManager download; only this activity's id
                // continues.
                if (id != downloadId) return;
                installApk();
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33, registerReceiver takes an export flag. EXPORTED lets broadcasts sent from
        // outside this app, such as the download provider's, arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
    }

    private Uri getApkUri() {
        File fileToInstall = findDownloadedFile();
        // A null or missing file means the download left nothing to install.
        if (fileToInstall == null || !fileToInstall.exists()) return null;
        // The cheap size and header checks run before the package manager parses the archive.
        if (!isValidApk(fileToInstall) || !isSignedLikeInstalledApp(fileToInstall)) {
            //uszkodzony plik jest usuwany, żeby kolejna próba pobrała go od nowa
            fileToInstall.delete();
            return null;
        }
        // The authority is the package name plus ".fileprovider". getUriForFile throws if no
        // matching provider covers the file, and installApk's catch turns that into an error
        // message.
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fileToInstall);
    }

    //usuwa stare pliki aktualizacji i zleca pobranie nowego APK
    private void startDownload() {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            // Throwing here sends onCreate to its catch, which shows the start error.
            throw new IllegalStateException("DownloadManager unavailable");
        }
        File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir != null) {
            // Deletes APKs left by earlier runs; the results of delete are ignored.
            File[] oldFiles = downloadsDir.listFiles((dir, name) -> name.startsWith("MarketPilot") && name.endsWith(".apk"));
            if (oldFiles != null) {
                for (File oldFile : oldFiles) {
                    oldFile.delete();
                }
            }
        }
        long now = System.currentTimeMillis();
        // The timestamp gives each download a distinct file name.
        String fileName = "MarketPilot_update_" + now + ".apk";
        // Matches the destination passed to the request below; it is null when the external
        // directory is unavailable.
        apkFile = downloadsDir != null ? new File(downloadsDir, fileName) : null;
        // The t parameter makes every request URL different.
        Uri apkUrl = Uri.parse(APK_URL + "?t=" + now);
        // The notification stays after completion. Metered and roaming networks are allowed, and
        // the file is saved as fileName in this app's external Downloads directory.
        DownloadManager.Request request = new DownloadManager.Request(apkUrl)
                .setTitle("Aktualizacja MarketPilot")
                .setDescription("Pobieranie nowej wersji...")
                .setMimeType("application/vnd.android.package-archive")
                .addRequestHeader("Accept", "application/vnd.android.package-archive, application/octet-stream")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);
        // The returned id links the poll, the receiver and findDownloadedFile to this download.
        downloadId = downloadManager.enqueue(request);
        setStatus("Pobieranie aktualizacji...");
    }

    private void setStatus(String text) {
        // Calls made before buildLayout has created the view are ignored.
        if (statusText != null) statusText.setText(text);
    }

    private void showError(String text) {
        // Final state: marking finished stops the poll and makes installApk return at once, so an
        // error stays on screen.
        finished = true;
        handler.removeCallbacksAndMessages(null);
        setStatus(text);
        if (statusText != null) statusText.setTextColor(0xFFEF4444);
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (closeButton != null) closeButton.setVisibility(View.VISIBLE);
    }

}
