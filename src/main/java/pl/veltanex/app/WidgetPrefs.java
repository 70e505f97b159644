/*
 * Keeps the widget alarm settings and the per-slot last-fire timestamps in one private
 * SharedPreferences file. Each key ends with the widget id, and fire times also end with the slot.
 * loadSettings and saveSettings round-trip AlarmSettings. getLastFired, recordFired and
 * wasFiredRecently implement the 30-minute cooldown that AlarmNotifier checks. soundResId maps a
 * sound name to its raw resource.
 */
package pl.veltanex.app;

import android.content.Context;
import android.content.SharedPreferences;

abstract class WidgetPrefs {

    static boolean wasFiredRecently(Context ctx, int widgetId, String slot) {
        // 30 * 60 * 1000 = 1,800,000 ms. A slot that never fired reads 0, so the difference is
        // huge and the result is false. If the clock is set back below the stored time, the
        // difference turns negative and the result is true until the clock passes that time.
        return System.currentTimeMillis() - getLastFired(ctx, widgetId, slot) < 30 * 60 * 1000L;
    }

    /** Nazwy dostępnych dźwięków budziku widgetu (odpowiadają binarnym @raw/al_*). */
    static final String[] SOUND_NAMES = {"radar", "pulse", "shield", "boing", "moto", "fanfare"};

    /** Ustawienia budzika widgetu. */
    static class AlarmSettings {
        boolean enabled;
        /**
         * "rsi" or "move" restrict the test to that condition; any other value tests both.
         */
        String condition;
        /**
         * Absolute percent change that counts as a sudden move, compared against the snapshot's
         * change.
         */
        float movePercent;
        String sound;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
    }

    /** Zapisane ustawienia budzika widgetu. */
    static AlarmSettings loadSettings(Context ctx, int widgetId) {
        SharedPreferences sp = prefs(ctx);
        AlarmSettings s = new AlarmSettings();
        // Unsaved widgets default to: alarm off, condition "both", a 3% move and the "shield"
        // sound.
        s.enabled = sp.getBoolean("alarm_on_" + widgetId, false);
        s.condition = sp.getString("alarm_cond_" + widgetId, "both");
        s.movePercent = sp.getFloat("alarm_move_" + widgetId, 3f);
        s.sound = sp.getString("alarm_sound_" + widgetId, "shield");
        return s;
    }

    static void saveSettings(Context ctx, int widgetId, AlarmSettings s) {
        try {
            // apply() writes asynchronously, and any exception is swallowed, so the caller gets no
            // signal if the save fails.
            prefs(ctx).edit()
                    .putBoolean("alarm_on_" + widgetId, s.enabled)
                    .putString("alarm_cond_" + widgetId, s.condition)
                    .putFloat("alarm_move_" + widgetId, s.movePercent)
                    .putString("alarm_sound_" + widgetId, s.sound)
                    .apply();
        } catch (Exception ignored) {}
    }

    /** Zasób dźwięku dla nazwy dźwięku; nieznana nazwa daje dźwięk shield. */
    static int soundResId(String sound) {
        if ("radar".equals(sound)) return R.raw.al_radar;
        if ("pulse".equals(sound)) return R.raw.al_pulse;
        if ("boing".equals(sound)) return R.raw.al_boing;
        if ("moto".equals(sound)) return R.raw.al_moto;
        if ("fanfare".equals(sound)) return R.raw.al_fanfare;
        // Every other name falls back to shield, including "shield" itself, "silent" and null.
        return R.raw.al_shield;
    }

    private static String buildFiredKey(int widgetId, String slot) {
        // Example: widget 7, slot "a" gives alarm_last_fired_7_a. A null slot gives
        // alarm_last_fired_7.
        return "alarm_last_fired_" + widgetId + (slot != null ? "_" + slot : "");
    }

    static long getLastFired(Context ctx, int widgetId, String slot) {
        return prefs(ctx).getLong(buildFiredKey(widgetId, slot), 0L);
    }

    static void recordFired(Context ctx, int widgetId, String slot, long now) {
        try {
            prefs(ctx).edit().putLong(buildFiredKey(widgetId, slot), now).apply();
        } catch (Exception ignored) {}
    }
}
