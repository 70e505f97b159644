/*
 * Robolectric tests for the tile set-up activity and the pin link. Each test drives the set-up
 * screen only through its visible texts: it binds a tile with the inherited bind, starts
 * WidgetConfigActivity through the configure intent, then types and taps. It then checks the
 * activity result, the keys written to widget_prefs and the texts drawn on the tile. The pin tests
 * first leave a pending pair in widget_pin_pending and then show a later set-up either taking that
 * pair or skipping it.
 */
package pl.veltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import app.resources.IdIds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The tile set-up, its alarm settings, the test alarm and the pin link. */
public class WidgetConfigTest extends TileHarness {

    /**
     * Tile settings keyed by widget id, as symbol_7 and tf_7 for a one-coin tile, or with an _a or
     * _b suffix per coin on the two-coin tile.
     */
    private final SharedPreferences tiles = app.getSharedPreferences("widget_prefs", 0);
    /**
     * The pair left by the pin link under symbol, tf and ts, which the next set-up reads and then
     * removes.
     */
    private final SharedPreferences pending = app.getSharedPreferences("widget_pin_pending", 0);

    /**
     * Checks first that the configure action, limited to this package, resolves to
     * WidgetConfigActivity, so the manifest entry is tested too; setup() then carries the activity
     * through create, start and resume.
     */
    private WidgetConfigActivity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName());
        assertEquals(WidgetConfigActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
    }

    /**
     * The index picks among views showing the same text; for example, 1 is the second coin's
     * button on the two-coin tile.
     */
    private static void tap(Activity activity, String text, int index) {
        find(activity.getWindow().getDecorView(), text).get(index).performClick();
    }

    /**
     * The symbol field is found by the text it shows at first, for example BTCUSDT.
     */
    private static void type(Activity activity, String shown, String typed) {
        find(activity.getWindow().getDecorView(), shown).get(0).setText(typed);
    }

    private static final String ADD = "Dodaj na ekran główny";

    @Test
    public void setUpSavesPairAndIntervalAndReturnsTheTile() {
        int id = bind(MarketWidgetProvider.class);
        WidgetConfigActivity setUp = configure(id);
        // The typed pair is trimmed, stripped of its slash and uppercased to ETHUSDT, and the tile
        // title puts the slash back as ETH/USDT.
        type(setUp, "BTCUSDT", " eth/usdt ");
        tap(setUp, "15m", 0);
        tap(setUp, ADD, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(setUp).getResultCode());
        assertEquals(id, shadowOf(setUp).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(setUp.isFinishing());
        assertEquals("ETHUSDT", tiles.getString("symbol_" + id, null));
        assertEquals("15m", tiles.getString("tf_" + id, null));
        assertEquals("ETH/USDT", text(id, IdIds.singleTitle));
        // The price shows an ellipsis because no market data has been loaded yet.
        assertEquals("\u2026", text(id, IdIds.singlePrice));

        int dual = bind(MarketWidgetDoubleProvider.class);
        WidgetConfigActivity both = configure(dual);
        tap(both, "DOGE", 0);
        tap(both, "5m", 0);
        type(both, "SOLUSDT", "pepe-usdt");
        // Index 1 is the second coin's 1d button; the first coin keeps the 5m tapped earlier.
        tap(both, "1d", 1);
        tap(both, ADD, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(both).getResultCode());
        assertEquals("DOGEUSDT", tiles.getString("symbol_" + dual + "_a", null));
        assertEquals("5m", tiles.getString("tf_" + dual + "_a", null));
        assertEquals("PEPEUSDT", tiles.getString("symbol_" + dual + "_b", null));
        assertEquals("1d", tiles.getString("tf_" + dual + "_b", null));
        assertEquals("PEPE/USDT", text(dual, IdIds.coinBTitle));
    }

    @Test
    public void alarmSettingsAreSavedForTheTile() {
        int id = bind(MarketWidgetProvider.class);
        WidgetConfigActivity setUp = configure(id);
        // The first Switch found depth-first turns the alarm on.
        findSwitch(setUp.getWindow().getDecorView()).performClick();
        tap(setUp, "Silny ruch", 0);
        tap(setUp, "5.0%", 0);
        tap(setUp, "Fanfara", 0);
        tap(setUp, ADD, 0);
        WidgetPrefs.AlarmSettings saved = WidgetPrefs.loadSettings(app, id);
        assertTrue(saved.enabled);
        assertEquals("move", saved.condition);
        // The 5.0% button is saved as movePercent 5.
        assertEquals(5f, saved.movePercent, 0);
        assertEquals("fanfare", saved.sound);
        // The settings belong to one tile only, so the next id still loads as disabled.
        assertFalse(WidgetPrefs.loadSettings(app, id + 1).enabled);
    }

    /**
     * Depth-first search that returns the root itself if it is a Switch, else the first match
     * among its children, or null.
     */
    private static Switch findSwitch(View root) {
        if (root instanceof Switch) return (Switch) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Switch found = findSwitch(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void testAlarmPostsAtOnceAndTheAlarmLinkOpensInTheApp() {
        int id = bind(MarketWidgetProvider.class);
        WidgetConfigActivity setUp = configure(id);
        tap(setUp, "\uD83D\uDD14 Ustaw Alarm Tarczy na kwotex.example", 0);
        Intent page = shadowOf(setUp).getNextStartedActivity();
        // The link carries the default pair BTCUSDT on 1h and the source tag, and it resolves to
        // LauncherActivity, so it opens inside the app.
        assertEquals("https://kwotex.example/?widget_alarm=BTCUSDT&tf=1h&source=widget_config", page.getDataString());
        assertEquals(LauncherActivity.class.getName(), app.getPackageManager().resolveActivity(page, 0).activityInfo.name);

        tap(setUp, "Motocross", 0);
        tap(setUp, "\uD83D\uDD0A Testuj budzik teraz", 0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The test alarm uses the tile id times ten as its notification id (tile 3 gives 30), and
        // the chosen sound selects the channel.
        assertEquals("veltanex_widget_alarm_moto", shadowOf(notifications).getNotification(id * 10).getChannelId());
    }

    @Test
    public void pinLinkStoresThePendingPairAndAsksToPinTheTile() {
        widgets.setRequestPinAppWidgetSupported(true);
        // The symbol %20sol/usdt%20 is trimmed and normalised to SOLUSDT, and double=1 asks to pin
        // the two-coin tile.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("marketpilot://pin?symbol=%20sol/usdt%20&tf=4h&double=1"));
        assertEquals(PinWidgetActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        PinWidgetActivity pin = Robolectric.buildActivity(PinWidgetActivity.class, link).setup().get();
        assertEquals("SOLUSDT", pending.getString("symbol", null));
        assertEquals("4h", pending.getString("tf", null));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow manager adds exactly one two-coin tile for the pin request.
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(app, MarketWidgetDoubleProvider.class)).length);
        assertEquals("https://marketpilot.example/?source=app", shadowOf(pin).getNextStartedActivity().getDataString());
        assertTrue(pin.isFinishing());

        int id = bind(MarketWidgetProvider.class);
        tap(configure(id), ADD, 0);
        assertEquals("SOLUSDT", tiles.getString("symbol_" + id, null));
        assertEquals("4h", tiles.getString("tf_" + id, null));
        // Once a set-up uses the pending pair, the pair is removed so that a later tile does not
        // take it again.
        assertFalse(pending.contains("symbol"));
    }

    @Test
    public void setUpAndPinRules() {
        // Started without a tile id, the set-up reports cancelled.
        WidgetConfigActivity noId = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
        assertTrue(noId.isFinishing());

        // A pending pair older than 2 minutes is ignored, and an empty typed pair gives the default.
        pending.edit().putString("symbol", "XRPUSDT").putString("tf", "1d")
                .putLong("ts", System.currentTimeMillis() - 120_001).commit();
        int id = bind(MarketWidgetProvider.class);
        WidgetConfigActivity setUp = configure(id);
        type(setUp, "BTCUSDT", "  ");
        tap(setUp, ADD, 0);
        assertEquals("BTCUSDT", tiles.getString("symbol_" + id, null));
        assertEquals("1h", tiles.getString("tf_" + id, null));

        // Alarm changes without "Dodaj" are not kept.
        int other = bind(MarketWidgetProvider.class);
        WidgetConfigActivity left = configure(other);
        findSwitch(left.getWindow().getDecorView()).performClick();
        // The activity is closed without tapping ADD, so the switch change must not be saved.
        left.finish();
        assertFalse(WidgetPrefs.loadSettings(app, other).enabled);

        // Without pin support the link shows the hint instead, and no tile is added.
        ComponentName single = new ComponentName(app, MarketWidgetProvider.class);
        // This local count hides the tiles field for the rest of the test.
        int tiles = AppWidgetManager.getInstance(app).getAppWidgetIds(single).length;
        Robolectric.buildActivity(PinWidgetActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("marketpilot://pin"))).setup();
        assertEquals("Przytrzymaj ekran główny -> Widżety -> MarketPilot, aby dodać kafelek.",
                ShadowToast.getTextOfLatestToast());
        // Without pin support, the count of one-coin tiles stays the same.
        assertEquals(tiles, AppWidgetManager.getInstance(app).getAppWidgetIds(single).length);
    }
}
