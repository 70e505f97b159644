/*
 * Reads market settings from the launching URI and stores them as a pending widget choice,
 * together with the time they were saved. It asks the launcher to pin either the single or the
 * double tile, then opens the app's start page and closes. Missing or blank parameters fall back
 * to BTCUSDT and 1h. The stored values are not read back here.
 */
package pl.veltanex.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Przyjmuje Uri z parametrami rynku, zapisuje je i prosi system o przypięcie
 * kafelka (pojedynczego lub podwójnego) na pulpit, po czym otwiera stronę
 * aplikacji i zamyka się.
 *
 * Obsługiwane query:
 *   symbol  - symbol rynku (np. BTCUSDT)
 *   tf      - interwał (np. 1h, 15m, 1d)
 *   double  - "1" = podwójny kafelek, inaczej pojedynczy
 */
public class PinWidgetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Works without an intent or data URI: the defaults below are used unchanged and the
        // single tile is chosen.
        Uri uri = (getIntent() != null) ? getIntent().getData() : null;
        String symbol = "BTCUSDT";
        String tf = "1h";
        boolean isDouble = false;

        if (uri != null) {
            String qSymbol = uri.getQueryParameter("symbol");
            String qTf = uri.getQueryParameter("tf");
            String qDouble = uri.getQueryParameter("double");

            if (qSymbol != null && !qSymbol.trim().isEmpty()) {
                // Example: " btc/usdt " becomes BTCUSDT after trimming, upper-casing and dropping
                // slashes.
                symbol = qSymbol.trim().toUpperCase().replace("/", "");
            }
            if (qTf != null && !qTf.trim().isEmpty()) {
                // The interval is only trimmed; its case and format are kept as given.
                tf = qTf.trim();
            }
            // Only the exact string 1 selects the double tile; "true", "2" or a missing value give
            // the single tile.
            isDouble = "1".equals(qDouble);
        }

        SharedPreferences prefs = getSharedPreferences("widget_pin_pending", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit()
                .putString("symbol", symbol)
                .putString("tf", tf)
                .putLong("ts", System.currentTimeMillis())
                .apply();

        // Pinning needs API 26 and a launcher that supports pin requests. Otherwise a toast tells
        // the user how to add the tile by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            Class<?> providerClass = isDouble
                    ? MarketWidgetDoubleProvider.class
                    : MarketWidgetProvider.class;
            ComponentName provider = new ComponentName(this, providerClass);

            if (manager.isRequestPinAppWidgetSupported()) {
                // No extras and no success callback are passed, so this activity never learns
                // whether the user accepted the pin.
                manager.requestPinAppWidget(provider, null, null);
            } else {
                Toast.makeText(this, "Przytrzymaj ekran główny -> Widżety -> MarketPilot, aby dodać kafelek.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Przytrzymaj ekran główny -> Widżety -> MarketPilot, aby dodać kafelek.", Toast.LENGTH_LONG).show();
        }

        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://marketpilot.example/?source=app"));
        // setPackage keeps the intent inside this app. CLEAR_TOP removes any activities above an
        // existing instance of the target.
        webIntent.setPackage(getPackageName());
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(webIntent);

        // Always closes after this, whatever the pin outcome, and shows no screen of its own.
        finish();
    }

}
