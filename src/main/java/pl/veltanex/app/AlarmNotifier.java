/*
 * Decides whether a widget slot's coin snapshot should raise a market alarm and, if it should,
 * posts a high-priority alarm notification that opens WidgetAlarmActivity. alertIfTriggered reads
 * the widget's saved settings and the slot's last fire time from WidgetPrefs. It then tests the
 * RSI and price-move conditions, builds the reason text, records the fire time and hands
 * everything to postNotification. postNotification first makes sure the alarm channels exist on
 * API 26+, then packs the snapshot into intent extras for the activity. Every failure inside
 * either method is swallowed.
 */
package pl.veltanex.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

abstract class AlarmNotifier {

    /** Sprawdza warunek budzika widgetu (RSI / nagły ruch ceny) i przy spełnieniu wysyła alarm,
      * o ile alarm jest włączony i nie był odpalony dla tego slotu w ciągu ostatnich 30 minut. */
    static void alertIfTriggered(Context ctx, int widgetId, String slot, String label, String tf,
                                 WidgetRenderer.CoinSnapshot c) {
        // A missing snapshot has nothing to test, so no settings are read and no cooldown is
        // touched.
        if (c == null) return;
        try {
            WidgetPrefs.AlarmSettings s = WidgetPrefs.loadSettings(ctx, widgetId);
            if (!s.enabled) return;
            // The cooldown is kept per widget and slot, so slot "a" firing does not silence slot
            // "b" of the same widget.
            if (WidgetPrefs.wasFiredRecently(ctx, widgetId, slot)) return;

            // The RSI bounds are fixed and inclusive: an RSI of exactly 25.0 or 75.0 already
            // counts as extreme.
            boolean extreme = c.rsi <= 25 || c.rsi >= 75;
            // The threshold is compared against the absolute change, so with the default 3 a
            // change of -3.2 qualifies just as +3.2 does.
            boolean bigMove = Math.abs(c.changePercent) >= s.movePercent;
            boolean trigger;
            switch (s.condition) {
                case "rsi": trigger = extreme; break;
                case "move": trigger = bigMove; break;
                // Any condition other than "rsi" or "move", including the stored default "both",
                // fires on either test.
                default: trigger = extreme || bigMove; break;
            }
            if (!trigger) return;

            String reason;
            // When both tests pass under "both", the RSI wording is chosen over the price-move
            // wording.
            if (extreme && (s.condition.equals("rsi") || s.condition.equals("both"))) {
                reason = String.format(java.util.Locale.getDefault(),
                        c.rsi <= 25 ? "Skrajne RSI %.1f — strefa wyprzedania!"
                                : "Skrajne RSI %.1f — strefa wykupienia!", c.rsi);
            } else {
                double chg = c.changePercent;
                // The %% escapes the literal percent sign, and a negative change prints its own
                // minus sign. The number uses the device locale, so -4.27 may render as "-4,3%".
                reason = String.format(java.util.Locale.getDefault(),
                        chg >= 0 ? "Nagły wzrost +%.1f%% na %s!" : "Nagły spadek %.1f%% na %s!", chg, tf);
            }

            // The time is stored before posting, so the 30-minute cooldown starts even if
            // postNotification fails silently.
            WidgetPrefs.recordFired(ctx, widgetId, slot, System.currentTimeMillis());
            postNotification(ctx, widgetId, slot, label, tf, c.lastPrice, c.changePercent, c.rsi, reason,
                    c.changePercent >= 0, s.sound);
        } catch (Exception ignored) {
            // worker widgetu NIGDY nie crashuje
        }
    }

    /** Tworzy (od API 26) brakujące kanały alarmu widgetu o ważności IMPORTANCE_HIGH:
     *  po jednym na każdy dźwięk oraz kanał cichy (tylko wibracja). */
    private static void createChannels(Context ctx) {
        // Channels exist only from Android O. Older devices get their sound and vibration set on
        // the notification itself in postNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // USAGE_ALARM plays the channel sound as an alarm rather than as an ordinary
            // notification.
            android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            for (String name : WidgetPrefs.SOUND_NAMES) {
                // Each sound needs its own channel because on API 26+ the sound belongs to the
                // channel. This id must match the one postNotification builds from the sound name.
                String chId = "veltanex_widget_alarm_" + name;
                // Channels that already exist are left as they are, and the platform does not let
                // an app change a channel's sound or vibration after creation.
                if (nm.getNotificationChannel(chId) == null) {
                    android.app.NotificationChannel ch = new android.app.NotificationChannel(chId, "VeltaNex - Budzik Rynkowy", android.app.NotificationManager.IMPORTANCE_HIGH);
                    ch.setDescription("Lokalny alarm widżetu ekranu głównego (RSI / nagły ruch ceny)");
                    ch.setSound(soundUri(ctx, name), attrs);
                    ch.enableVibration(true);
                    // Vibration pattern: no delay, then three 300 ms pulses separated by 150 ms
                    // pauses.
                    ch.setVibrationPattern(new long[]{0, 300, 150, 300, 150, 300});
                    ch.setBypassDnd(false);
                    nm.createNotificationChannel(ch);
                }
            }
            // "silent" is not in SOUND_NAMES, so its vibration-only channel is created separately.
            if (nm.getNotificationChannel("veltanex_widget_alarm_silent") == null) {
                android.app.NotificationChannel ch = new android.app.NotificationChannel("veltanex_widget_alarm_silent", "VeltaNex - Budzik Rynkowy (cichy)", android.app.NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Lokalny alarm widżetu ekranu głównego - tylko wibracja, bez dźwięku");
                ch.setSound(null, null);
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[]{0, 300, 150, 300, 150, 300});
                ch.setBypassDnd(false);
                nm.createNotificationChannel(ch);
            }
        } catch (Exception ignored) {}
    }

    /** URI dźwięku kanału alarmu dla wybranego `sound` ("pulse"/"boing"/"moto"/.../"shield"). */
    private static android.net.Uri soundUri(Context ctx, String sound) {
        return android.net.Uri.parse("android.resource://" + ctx.getPackageName()
                + "/" + WidgetPrefs.soundResId(sound));
    }

    /** Wysyła notyfikację alarmu na kanale wybranego dźwięku, z pełnoekranowym intentem
     * otwierającym WidgetAlarmActivity. */
    static void postNotification(Context ctx, int widgetId, String slot, String label, String tf,
                                 double price, double changePercent, double rsi, String reason,
                                 boolean isUp, String sound) {
        try {
            createChannels(ctx);
            // A trailing "USDT" is stripped, so "ETHUSDT" becomes "ETH". A null label falls back
            // to "BTC".
            String sym = label != null ? label.replaceAll("USDT$", "") : "BTC";
            Intent i = new Intent(ctx, WidgetAlarmActivity.class);
            // CLEAR_TOP together with SINGLE_TOP lets an already open WidgetAlarmActivity receive
            // the new extras instead of stacking another copy.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("symbol", sym);
            i.putExtra("tf", tf);
            i.putExtra("price", price);
            i.putExtra("chg", changePercent);
            i.putExtra("rsi", rsi);
            i.putExtra("reason", reason);
            i.putExtra("up", isUp);
            i.putExtra("sound", sound);
            i.putExtra("widget_id", widgetId);
            i.putExtra("slot", slot);
            // Slot "a" maps to 1 and "b" to 2. Any other value, including null, maps to 0.
            int slotIndex = "a".equals(slot) ? 1 : "b".equals(slot) ? 2 : 0;
            // Example: widget 42, slot "b" gives 422. The same number is used as the notification
            // id, so a new alarm for that slot replaces the previous notification.
            int reqCode = widgetId * 10 + slotIndex;  // stabilne, unikalne per niezależny slot
            PendingIntent pi = PendingIntent.getActivity(ctx, reqCode, i, WidgetRenderer.pendingIntentFlags());

            String chId = "veltanex_widget_alarm_" + sound;
            boolean silent = "silent".equals(sound);
            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, chId)
                    : new Notification.Builder(ctx);
            // Przed API 26 priorytet, dźwięk i wibracja ustawiane są na samej notyfikacji.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                nb.setPriority(Notification.PRIORITY_MAX);
                if (!silent) {
                    // The silent choice skips the sound but still vibrates, as the silent channel
                    // does.
                    nb.setSound(soundUri(ctx, sound), android.media.AudioManager.STREAM_ALARM);
                }
                nb.setVibrate(new long[]{0, 300, 150, 300, 150, 300});
            }
            // Tapping the notification and the full-screen launch use the same PendingIntent, so
            // both open the activity with identical extras.
            nb.setSmallIcon(ctx.getApplicationInfo().icon)
                    .setContentTitle("\uD83D\uDEE1\uFE0F " + sym + "/USDT")
                    .setContentText(reason)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setAutoCancel(true)
                    .setFullScreenIntent(pi, true)
                    .setContentIntent(pi);
            android.app.NotificationManager n = (android.app.NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (n != null) n.notify(reqCode, nb.build());
        } catch (Exception ignored) {
            // worker widgetu NIGDY nie crashuje
        }
    }
}
