package pl.veltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;

import app.resources.IdIds;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** The market tiles, on the klines stand-in. */
public class MarketTileTest extends TileHarness {

    /** The momentum sprites that the sparklines have loaded, by drawable name. */
    static Map<String, Bitmap> sprites() {
        // Reads the renderer's private static bitmap cache by reflection. Being static, it
        // outlives each test.
        return ReflectionHelpers.getStaticField(WidgetRenderer.class, "BITMAP_CACHE");
    }

    @Test
    public void singleTileShowsPriceChangeRsiAndSparkline() throws Exception {
        candles(binanceFolder, "BTCUSDT_1h", CLOSES);
        int id = bind(MarketWidgetProvider.class);
        // Cleared after binding but before the update, so only this load's sprites are found
        // afterwards.
        sprites().clear();
        send(new MarketWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        await(id, IdIds.singlePrice, "107.00");
        assertEquals("BTC/USDT", text(id, IdIds.singleTitle));
        assertEquals("1h", text(id, IdIds.singleTF));
        assertEquals("-0.93%", text(id, IdIds.singleChange));
        // RSI 66.7 shows rounded to 67, followed by a middle dot and further text.
        assertTrue(text(id, IdIds.singleRsi).startsWith("RSI 67 \u00b7 "));
        assertNotNull(image(id, IdIds.singleGauge));
        assertNotNull(image(id, IdIds.singleSpark));
        // A rise of 2.9% over the last 6 candles draws the climbing sprite at the line's end.
        assertTrue(sprites().containsKey("bh_climb_0"));
        // The tile's load also leaves a repeating tick scheduled every fifteen minutes.
        ShadowAlarmManager.ScheduledAlarm tick =
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, tick.interval);
    }

    @Test
    public void doubleTileShowsBothDefaultPairs() throws Exception {
        candles(binanceFolder, "BTCUSDT_1h", CLOSES);
        // The SOL closes rise by 1 from 150 to 164, then 164 to 168 is +2.44%. With no loss in any
        // step, RSI is 100.
        candles(binanceFolder, "SOLUSDT_4h", 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 168);
        int id = bind(MarketWidgetDoubleProvider.class);
        sprites().clear();
        send(new MarketWidgetDoubleProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        // Coin B is awaited first, and coin A must then show as well.
        await(id, IdIds.coinBPrice, "168.00");
        await(id, IdIds.coinAPrice, "107.00");
        assertEquals("BTC/USDT", text(id, IdIds.coinATitle));
        assertEquals("1h", text(id, IdIds.coinATF));
        assertEquals("SOL/USDT", text(id, IdIds.coinBTitle));
        assertEquals("4h", text(id, IdIds.coinBTF));
        assertEquals("+2.44%", text(id, IdIds.coinBChange));
        assertTrue(text(id, IdIds.coinBRsi).startsWith("RSI 100 "));
        assertNotNull(image(id, IdIds.sparklineBoth));
        assertTrue(sprites().containsKey("bh_climb_0") && sprites().containsKey("bh_moto_0"));
    }

    @Test
    public void refreshTapReloadsThatTile() throws Exception {
        candles(binanceFolder, "BTCUSDT_1h", CLOSES);
        int id = bind(MarketWidgetProvider.class);
        send(new MarketWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        await(id, IdIds.singlePrice, "107.00");
        // Rewriting the file replaces the served candles. The new last step, 108 to 109, is
        // +0.93%.
        candles(binanceFolder, "BTCUSDT_1h", 100, 102, 101, 103, 102, 104, 103, 105, 104, 106, 105, 107, 106, 108, 109);
        // The refresh button alone reloads the tile, with no new update broadcast.
        click(id, IdIds.btnRefresh);
        await(id, IdIds.singlePrice, "109.00");
        assertEquals("+0.93%", text(id, IdIds.singleChange));
    }

    @Test
    public void intervalTapStoresTheNextIntervalForItsSlot() throws Exception {
        candles(binanceFolder, "BTCUSDT_1h", CLOSES);
        candles(binanceFolder, "SOLUSDT_4h", CLOSES);
        // Served only after the tap moves slot b from 4h to 8h, so the close 214 proves the reload
        // used the new interval.
        candles(binanceFolder, "SOLUSDT_8h", 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214);
        int id = bind(MarketWidgetDoubleProvider.class);
        send(new MarketWidgetDoubleProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        await(id, IdIds.coinBPrice, "107.00");
        click(id, IdIds.coinBTF);
        // The new interval is stored in widget_prefs under tf_<widgetId>_b.
        assertEquals("8h", app.getSharedPreferences("widget_prefs", 0).getString("tf_" + id + "_b", null));
        assertEquals("8h", text(id, IdIds.coinBTF));
        await(id, IdIds.coinBPrice, "214.00");
        // Slot a keeps its interval.
        assertEquals("1h", text(id, IdIds.coinATF));
    }

    @Test
    public void tickReloadsTilesOfBothKinds() throws Exception {
        candles(binanceFolder, "BTCUSDT_1h", CLOSES);
        candles(binanceFolder, "SOLUSDT_4h", CLOSES);
        int single = bind(MarketWidgetProvider.class);
        int dual = bind(MarketWidgetDoubleProvider.class);
        // ENABLED schedules the tick, and firing it by hand stands in for fifteen minutes passing.
        send(new MarketWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // A single tick reloads the single tile and both slots of the double tile.
        await(single, IdIds.singlePrice, "107.00");
        await(dual, IdIds.coinAPrice, "107.00");
        await(dual, IdIds.coinBPrice, "107.00");
    }

    @Test
    public void tickAlarmIsSetOnEnableAndCancelledWhenNoTileIsLeft() {
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        MarketWidgetProvider provider = new MarketWidgetProvider();
        send(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        // DISABLED with no tile bound cancels the tick.
        send(provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());

        send(provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        // A still-bound double tile keeps the tick when the single provider is disabled.
        bind(MarketWidgetDoubleProvider.class);
        send(provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void klinesRules() throws Exception {
        // Binance refuses the interval, so MEXC answers under its own name for it.
        candles(binanceFolder, "BTCUSDT_4h", CLOSES);
        // The single tile asks for BTCUSDT on 1h, and the binance folder holds only a 4h file for
        // it. The load therefore reaches MEXC, whose file for the pair is named 60m.
        candles(mexcFolder, "BTCUSDT_60m", 100, 102, 101, 103, 102, 104, 103, 105, 104, 106, 105, 107, 106, 108, 107, 122);
        // Fewer than 15 closes leave the placeholder.
        candles(binanceFolder, "ETHUSDT_1h", 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23);
        candles(binanceFolder, "SOLUSDT_4h", CLOSES);
        int fromMexc = bind(MarketWidgetProvider.class);
        int tooShort = bind(MarketWidgetDoubleProvider.class);
        // Moves slot a of the double tile to ETHUSDT on 1h, whose file has 14 closes.
        WidgetRenderer.saveWidgetSettings(app, tooShort, "a", "ETHUSDT", "1h");
        send(new MarketWidgetProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, fromMexc);
        send(new MarketWidgetDoubleProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, tooShort);
        await(fromMexc, IdIds.singlePrice, "122.00");
        // Wilder smoothing: avg gain (1 * 13 + 15) / 14 = 2, avg loss 0.5 * 13 / 14, RSI 81.2.
        assertEquals("+14.02%", text(fromMexc, IdIds.singleChange));
        assertTrue(text(fromMexc, IdIds.singleRsi).startsWith("RSI 81 "));
        // Coin B is loaded after coin A, in the same pass.
        await(tooShort, IdIds.coinBPrice, "107.00");
        // Slot a keeps its placeholders, an ellipsis for the price and a dash for RSI, while slot
        // b loads normally.
        assertEquals("\u2026", text(tooShort, IdIds.coinAPrice));
        assertEquals("RSI \u2014", text(tooShort, IdIds.coinARsi));
    }
}
