/*
 * Tests the market alarm end to end. A tile load whose data meets the alarm condition posts a
 * high-importance notification, and that notification's full-screen intent opens
 * WidgetAlarmActivity. The screen plays sound, vibrates and holds a wake lock until it is
 * silenced, snoozed or left for the chart. Alarms are posted either by a real tile update through
 * TileHarness or directly through AlarmNotifier, and each screen is built from the posted
 * notification's own intent. Notification ids are the widget id times ten plus 1 for slot a, 2 for
 * slot b and 0 for no slot, so widget 7 slot b is 72.
 */
package pl.veltanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import app.resources.IdIds;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The market alarm from a tile's data load, and the alarm screen. */
public class AlarmTest extends TileHarness {

    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Loads the widget's stored settings and switches the alarm on with the given condition and
     * sound before saving. Every other field is written back as it was loaded.
     */
    private void alarmOn(int widgetId, String condition, String sound) {
        WidgetPrefs.AlarmSettings settings = WidgetPrefs.loadSettings(app, widgetId);
        settings.enabled = true;
        settings.condition = condition;
        settings.sound = sound;
        WidgetPrefs.saveSettings(app, widgetId, settings);
    }

    /**
     * Price is fixed at 100, so across calls only the change and RSI differ between snapshots.
     */
    private static WidgetRenderer.CoinSnapshot snapshot(double changePercent, double rsi) {
        WidgetRenderer.CoinSnapshot c = new WidgetRenderer.CoinSnapshot();
        c.lastPrice = 100;
        c.changePercent = changePercent;
        c.rsi = rsi;
        return c;
    }

    /**
     * Unwraps the notification's full-screen PendingIntent to the Intent it was made from, so a
     * test can read its extras or start the alarm screen with it.
     */
    private Intent fullScreenIntent(int notificationId) {
        return shadowOf(shadowOf(notifications).getNotification(notificationId).fullScreenIntent).getSavedIntent();
    }

    @Test
    public void tileLoadWithTriggeringDataPostsTheAlarmForItsSlot() throws Exception {
        // The last close 113.4 against the one before, 108, is a rise of exactly 5.0% (113.4 / 108
        // = 1.05), and slot a posts. SOL on CLOSES falls 0.93% with RSI 66.7, so slot b stays
        // quiet and only one notification exists.
        candles(binanceFolder, "BTCUSDT_1h", 100, 102, 101, 103, 102, 104, 103, 105, 104, 106, 105, 107, 106, 108, 113.4);
        candles(binanceFolder, "SOLUSDT_4h", CLOSES);
        int id = bind(MarketWidgetDoubleProvider.class);
        alarmOn(id, "move", "radar");
        send(new MarketWidgetDoubleProvider(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        await(id, IdIds.coinAPrice, "113.40");

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification alarm = shadowOf(notifications).getNotification(id * 10 + 1);
        // The channel id carries the chosen sound's name.
        assertEquals("veltanex_widget_alarm_radar", alarm.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("veltanex_widget_alarm_radar").getImportance());
        Intent screen = fullScreenIntent(id * 10 + 1);
        assertEquals(WidgetAlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("a", screen.getStringExtra("slot"));
        assertEquals(id, screen.getIntExtra("widget_id", -1));
        assertEquals("BTC", screen.getStringExtra("symbol"));
        assertEquals("1h", screen.getStringExtra("tf"));
        assertEquals("Nagły wzrost +5.0% na 1h!", screen.getStringExtra("reason"));
        assertEquals(113.4, screen.getDoubleExtra("price", 0), 1e-9);
        assertEquals("radar", screen.getStringExtra("sound"));
    }

    @Test
    public void alarmScreenRingsAndItsSnoozeKeepsThatSlotQuiet() {
        // Posted directly, without a tile, for widget 7 slot b, so the id is 72. The price 3150.5
        // is shown rounded with grouping as 3,151, and the change -4.2 as -4.20%.
        AlarmNotifier.postNotification(app, 7, "b", "ETHUSDT", "4h", 3150.5, -4.2, 28.0,
                "Nagły spadek -4.2% na 4h!", false, "moto");
        Uri moto = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.al_moto);
        // Registers the raw resource with the shadow player as one second long with no preparation
        // delay, so the screen's MediaPlayer can prepare and start on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, moto), new ShadowMediaPlayer.MediaInfo(1000, 0));
        WidgetAlarmActivity screen = Robolectric.buildActivity(WidgetAlarmActivity.class, fullScreenIntent(72)).setup().get();

        View root = screen.getWindow().getDecorView();
        for (String shown : List.of("ETH/USDT", "4H", "Nagły spadek -4.2% na 4h!", "3,151", "-4.20%", "28")) {
            assertEquals(shown, 1, find(root, shown).size());
        }
        // The screen keeps its player in a private field, read here by reflection.
        MediaPlayer player = ReflectionHelpers.getField(screen, "player");
        assertEquals(moto, shadowOf(player).getSourceUri());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());
        assertTrue(player.isLooping() && player.isPlaying());
        Vibrator vibrator = screen.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Volume down silences everything at once: the player field is cleared, vibration stops
        // and the wake lock is let go. The screen itself stays open.
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNull(ReflectionHelpers.getField(screen, "player"));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(screen.isFinishing());

        // Only the snooze button closes the screen, and it records the fire for slot b alone, so
        // the same widget's slot a is still free to fire.
        find(root, "Wycisz (drzemka 30 min)").get(0).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(WidgetPrefs.wasFiredRecently(app, 7, "b"));
        assertFalse(WidgetPrefs.wasFiredRecently(app, 7, "a"));
    }

    /** With the choreographer paused, each 16 ms step of the clock draws one frame. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void openChartOpensTheChartLinkInTheAppAndCloses() {
        // With no slot the id is 70, and the sound "silent" leaves the screen without a player.
        AlarmNotifier.postNotification(app, 7, null, "SOLUSDT", "15m", 150, 3.5, 50, "Nagły wzrost +3.5% na 15m!", true, "silent");
        // With the choreographer paused, frames follow the clock, so frames() sets exactly how far
        // the animations have run.
        ShadowChoreographer.setPaused(true);
        WidgetAlarmActivity screen = Robolectric.buildActivity(WidgetAlarmActivity.class, fullScreenIntent(70)).setup().get();
        assertNull(ReflectionHelpers.getField(screen, "player"));
        // After the 550 ms scale-in the border pulses, redrawing the card's background, until the screen closes.
        View card = ReflectionHelpers.getField(screen, "content");
        // 40 frames of 16 ms is 640 ms, past the scale-in, so the pulse is running by now.
        frames(40);
        Drawable border = card.getBackground();
        frames(2);
        // A different background object two frames later shows the pulse is still redrawing.
        assertNotSame(border, card.getBackground());
        find(screen.getWindow().getDecorView(), "Otwórz wykres w SignalApp").get(0).performClick();
        border = card.getBackground();
        frames(10);
        // The background stays the same object over 10 frames after the tap, so the pulse has
        // stopped.
        assertSame(border, card.getBackground());
        Intent chart = shadowOf(screen).getNextStartedActivity();
        // The chart address carries pair, interval and source as query parameters. The intent is
        // bound to the app's own package, so the app opens it rather than a browser.
        assertEquals("https://signalapp.example/?analyze=SOLUSDT&tf=15m&source=widget_alarm", chart.getDataString());
        assertEquals(app.getPackageName(), chart.getPackage());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void alarmRules() {
        // Widgets 100, 110 and 120 get the rsi, move and both conditions.
        String[] conditions = {"rsi", "move", "both"};
        // Per condition: an extreme RSI alone, a big move alone, neither.
        boolean[][] fires = {{true, false, false}, {false, true, false}, {true, true, false}};
        for (int c = 0; c < 3; c++) {
            int id = 100 + c * 10;
            alarmOn(id, conditions[c], "pulse");
            // Slot a gets RSI 25 with a 0.5% change, and slot b a -3% change with RSI 50. No slot
            // gets 2.9% with RSI 74.9, which stays inside both limits.
            AlarmNotifier.alertIfTriggered(app, id, "a", "BTCUSDT", "1h", snapshot(0.5, 25));
            AlarmNotifier.alertIfTriggered(app, id, "b", "BTCUSDT", "1h", snapshot(-3, 50));
            AlarmNotifier.alertIfTriggered(app, id, null, "BTCUSDT", "1h", snapshot(2.9, 74.9));
            for (int slot = 0; slot < 3; slot++) {
                // Maps loop index 0, 1, 2 to the id offsets of slots a, b and none.
                int notificationId = id * 10 + (slot == 0 ? 1 : slot == 1 ? 2 : 0);
                assertEquals(conditions[c] + " " + slot, fires[c][slot],
                        shadowOf(notifications).getNotification(notificationId) != null);
            }
        }
        // Notification 1001 is widget 100 slot a, and its text gives the RSI and names the
        // oversold zone.
        assertEquals("Skrajne RSI 25.0 — strefa wyprzedania!",
                shadowOf(notifications).getNotification(1001).extras.getString(Notification.EXTRA_TEXT));

        // Within 30 minutes a slot stays quiet; the other slot does not.
        notifications.cancelAll();
        // cancelAll removed the shown notifications but not the fire records. Widget 100 slot a,
        // fired in the loop, is still quiet, while slot b, which did not fire there, posts.
        AlarmNotifier.alertIfTriggered(app, 100, "a", "BTCUSDT", "1h", snapshot(0, 80));
        AlarmNotifier.alertIfTriggered(app, 100, "b", "BTCUSDT", "1h", snapshot(0, 80));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Backdating slot a's last fire to 30 minutes and 1 ms ago ends its quiet time, so it
        // posts again.
        WidgetPrefs.recordFired(app, 100, "a", System.currentTimeMillis() - 30 * 60 * 1000L - 1);
        AlarmNotifier.alertIfTriggered(app, 100, "a", "BTCUSDT", "1h", snapshot(0, 80));
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());

        // A disabled alarm never fires.
        AlarmNotifier.alertIfTriggered(app, 200, "a", "BTCUSDT", "1h", snapshot(10, 90));
        // Widget 200 never went through alarmOn, so its alarm is off and even a 10% move with RSI
        // 90 adds nothing.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }
}
