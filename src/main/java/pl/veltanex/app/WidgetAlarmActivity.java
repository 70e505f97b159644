/*
 * Shows a full-screen alert card over the lock screen for a price signal described by the
 * launching intent's extras. It then holds attention with a looping alarm-stream sound, a
 * repeating vibration pattern, a bright-screen wake lock and animations. onCreate reads the
 * extras, builds the view tree in code, then starts the wake lock, sound, vibration and entry
 * animation in that order. The player, vibrator, pulse animator, mascot and wake lock live in
 * fields so stopAll can tear them all down from any exit: either button, a volume key or
 * onDestroy. The direction flag picks the border colour and which mascot frame set animates.
 */
package pl.veltanex.app;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * WidgetAlarmActivity — pełnoekranowy alarm sygnału z widżetu.
 *
 *  - Animowana maskotka (chodząca przy wzroście, ślizgająca się przy spadku)
 *  - Kolor ramki alarmu zależny od kierunku (zielony wzrost / czerwony spadek)
 *  - Dźwięk, wibracja i wybudzenie ekranu; drzemka zapisywana dla widżetu
 */
public class WidgetAlarmActivity extends Activity {

    /**
     * Created only when the requested sound is not "silent"; stopAll releases it and sets the
     * field to null, so a second stopAll skips it.
     */
    private MediaPlayer player;
    private Vibrator    vibrator;
    /**
     * Acquired with a 20 s timeout, so it lapses even if stopAll never runs; stopAll checks isHeld
     * first because a timed-out lock is no longer held.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Wraps the infinite border pulse, which is started only when the entry animation ends.
     */
    private AnimatorSet pulseAnimator;

    /**
     * Handed unchanged to WidgetPrefs.recordFired on snooze; null when the intent lacks a slot
     * extra.
     */
    private String  slot;
    /**
     * -1 when the launching intent has no widget_id extra.
     */
    private int     widgetId;
    /**
     * The card itself, kept so playEntryAnimation can scale it and the pulse can swap its
     * background.
     */
    private View    content;
    private MascotView mascot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            showOverLockScreen();
            Intent intent = getIntent();
            // Each missing extra falls back to a default, so a bare intent still renders a card;
            // price and chg default to 0 and rsi to 50.
            String symbol = intent.getStringExtra("symbol");    if (symbol == null) symbol = "BTC";
            String tf     = intent.getStringExtra("tf");        if (tf == null)     tf = "1h";
            double price  = intent.getDoubleExtra("price", 0);
            double chg    = intent.getDoubleExtra("chg", 0);
            double rsi    = intent.getDoubleExtra("rsi", 50);
            String reason = intent.getStringExtra("reason");    if (reason == null) reason = "";
            boolean isUp  = intent.getBooleanExtra("up", true);
            String sound  = intent.getStringExtra("sound");     if (sound == null)  sound = "shield";
            widgetId      = intent.getIntExtra("widget_id", -1);
            slot          = intent.getStringExtra("slot");

            // The view must exist before playEntryAnimation, which dereferences content; an
            // exception escaping any step here finishes the activity, and onDestroy's stopAll then
            // releases whatever had already started.
            setContentView(buildAlarmView(symbol, tf, price, chg, rsi, reason, isUp));
            acquireWakeLock();
            playAlarmSound(sound);
            startVibration();
            playEntryAnimation(isUp);
        } catch (Exception ignored) { finish(); }
    }

    /**
     * stopAll runs before super, so everything started in onCreate is released even when the
     * activity closes without a button press.
     */
    @Override
    protected void onDestroy() { stopAll(); super.onDestroy(); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Either volume key silences sound, vibration and animations but leaves the card showing;
        // the key is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) stopAll();
        return super.onKeyDown(keyCode, event);
    }

    private void showOverLockScreen() {
        // API 27 and later use the activity methods; older releases need the equivalent window
        // flags, which also ask to dismiss the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Added on every release, so the screen stays on while this window is visible, beyond the
        // wake lock's 20 s.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private View buildAlarmView(String symbol, String tf, double price, double chg,
                                double rsi, String reason, boolean isUp) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1120);

        LinearLayout col = new LinearLayout(this);
        // Stored before children are added so the entry animation and pulse can reach the card.
        content = col;
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dpToPx(26), dpToPx(26), dpToPx(26), dpToPx(26));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF121A2B);
        bg.setCornerRadius(dpToPx(22));
        // Green for a rise, red for a fall; the reason label and the pulse use the same pair.
        int borderColor = isUp ? 0xFF22C55E : 0xFFEF4444;
        bg.setStroke(dpToPx(2), borderColor);
        col.setBackground(bg);

        // Animowana maskotka
        mascot = new MascotView(this, isUp);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dpToPx(64), dpToPx(64));
        mp.gravity = Gravity.CENTER_HORIZONTAL;
        mascot.setLayoutParams(mp);
        col.addView(mascot);
        // The mascot animator starts before layout; onDraw returns early while the view still has
        // zero size.
        mascot.startAnimation();

        TextView lblSymbol = new TextView(this);
        lblSymbol.setText(symbol + "/USDT");
        lblSymbol.setTextColor(0xFFFFFFFF);
        lblSymbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        lblSymbol.setTypeface(null, Typeface.BOLD);
        lblSymbol.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams symLp = wrapContentParams();
        symLp.topMargin = dpToPx(8);
        lblSymbol.setLayoutParams(symLp);
        col.addView(lblSymbol);

        TextView lblTf = new TextView(this);
        lblTf.setText(tf.toUpperCase(Locale.US));
        lblTf.setTextColor(0xFF8AA0C8);
        lblTf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        lblTf.setGravity(Gravity.CENTER);
        col.addView(lblTf);

        TextView lblKind = new TextView(this);
        lblKind.setText(reason);
        lblKind.setTextColor(isUp ? 0xFF22C55E : 0xFFEF4444);
        lblKind.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        lblKind.setTypeface(null, Typeface.BOLD);
        lblKind.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams kindLp = wrapContentParams();
        kindLp.topMargin = dpToPx(14);
        kindLp.bottomMargin = dpToPx(10);
        lblKind.setLayoutParams(kindLp);
        col.addView(lblKind);

        LinearLayout stats = new LinearLayout(this);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        stats.setGravity(Gravity.CENTER);
        stats.addView(createStatView("Cena",   formatPrice(price)));
        // A plus sign is prefixed for zero and positive values only, since negatives already
        // format with a minus: 3.456 gives "+3.46%", -1.2 gives "-1.20%", 0 gives "+0.00%".
        stats.addView(createStatView("Zmiana", (chg >= 0 ? "+" : "") + String.format(Locale.US, "%.2f", chg) + "%"));
        // Rounded to a whole number, e.g. 49.6 shows as "50".
        stats.addView(createStatView("RSI",    String.format(Locale.US, "%.0f", rsi)));
        LinearLayout.LayoutParams statsLp = wrapContentParams();
        statsLp.bottomMargin = dpToPx(20);
        stats.setLayoutParams(statsLp);
        col.addView(stats);

        Button openBtn = new Button(this);
        openBtn.setText("Otwórz wykres w SignalApp");
        openBtn.setAllCaps(false);
        openBtn.setTextColor(0xFFFFFFFF);
        openBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        openBtn.setTypeface(null, Typeface.BOLD);
        GradientDrawable btnBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF2563EB, 0xFF7C3AED});
        btnBg.setCornerRadius(dpToPx(14));
        openBtn.setBackground(btnBg);
        openBtn.setPadding(0, dpToPx(14), 0, dpToPx(14));
        LinearLayout.LayoutParams btnLp = wrapContentParams();
        btnLp.bottomMargin = dpToPx(10);
        openBtn.setLayoutParams(btnLp);
        // symbol and tf are the non-null values resolved in onCreate.
        openBtn.setOnClickListener(v -> openChart(symbol, tf));
        col.addView(openBtn);

        Button snoozeBtn = new Button(this);
        snoozeBtn.setText("Wycisz (drzemka 30 min)");
        snoozeBtn.setAllCaps(false);
        snoozeBtn.setTextColor(0xFF8AA0C8);
        snoozeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        GradientDrawable sBg = new GradientDrawable();
        sBg.setColor(0xFF1B2538);
        sBg.setCornerRadius(dpToPx(14));
        snoozeBtn.setBackground(sBg);
        snoozeBtn.setPadding(0, dpToPx(13), 0, dpToPx(13));
        snoozeBtn.setOnClickListener(v -> snooze());
        col.addView(snoozeBtn);

        FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // MATCH_PARENT width lets the stats row and buttons span the card, while the side margins
        // keep the card off the screen edges.
        colLp.leftMargin = colLp.rightMargin = dpToPx(28);
        col.setLayoutParams(colLp);
        root.addView(col);
        return root;
    }

    private void playEntryAnimation(boolean isUp) {
        try {
            // Scale-in animation
            content.setScaleX(0.4f); content.setScaleY(0.4f); content.setAlpha(0f);
            ObjectAnimator sx = ObjectAnimator.ofFloat(content, View.SCALE_X, 0.4f, 1f);
            ObjectAnimator sy = ObjectAnimator.ofFloat(content, View.SCALE_Y, 0.4f, 1f);
            ObjectAnimator fa = ObjectAnimator.ofFloat(content, View.ALPHA,   0f, 1f);
            AnimatorSet entry = new AnimatorSet();
            entry.playTogether(sx, sy, fa);
            entry.setDuration(550);
            // Tension 2.2 makes the scale swing past 1 briefly before settling.
            entry.setInterpolator(new OvershootInterpolator(2.2f));
            entry.start();

            // Pulsing border while alarm rings
            ValueAnimator pulse = ValueAnimator.ofFloat(0.55f, 1f, 0.55f);
            pulse.setDuration(1600);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.addUpdateListener(anim -> {
                float t = (float) anim.getAnimatedValue();
                // A fresh drawable is built every frame; fill colour and corner radius repeat the
                // card's original background and only the stroke alpha changes.
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xFF121A2B);
                bg.setCornerRadius(dpToPx(22));
                int base = isUp ? 0xFF22C55E : 0xFFEF4444;
                // e.g. t = 0.55 gives alpha 140 and t = 1 gives 255.
                int alpha = (int)(t * 255);
                int borderC = Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base));
                bg.setStroke(dpToPx(2), borderC);
                content.setBackground(bg);
            });
            pulseAnimator = new AnimatorSet();
            pulseAnimator.play(pulse);
            entry.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator a) {}
                // The border pulse starts only after the scale-in finishes, so the two never fight
                // over the card. It starts through pulseAnimator, so that stopAll's cancel stops it.
                public void onAnimationEnd(Animator a) { pulseAnimator.start(); }
                public void onAnimationCancel(Animator a) {}
                public void onAnimationRepeat(Animator a) {}
            });
        } catch (Exception ignored) {}
    }

    private View createStatView(String label, String value) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives each of the three stat columns an equal third of the row.
        layout.setLayoutParams(new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView val = new TextView(this);
        val.setText(value);
        val.setTextColor(0xFFFFFFFF);
        val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        val.setTypeface(null, Typeface.BOLD);
        val.setGravity(Gravity.CENTER);
        layout.addView(val);
        TextView lab = new TextView(this);
        lab.setText(label);
        lab.setTextColor(0xFF8AA0C8);
        lab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        lab.setGravity(Gravity.CENTER);
        layout.addView(lab);
        return layout;
    }

    private LinearLayout.LayoutParams wrapContentParams() {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dpToPx(int dp) {
        // Truncates toward zero, e.g. 26 dp at density 2.625 is 68.25, giving 68 px.
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Precision drops as magnitude grows: 64250.7 gives "64,251", 1.2345 gives "1.23", 0.000123456
     * gives "0.000123"; negative values take the six-decimal branch.
     */
    private String formatPrice(double p) {
        if (p >= 1000) return String.format(Locale.US, "%,.0f", p);
        if (p >= 1)    return String.format(Locale.US, "%.2f", p);
        return           String.format(Locale.US, "%.6f", p);
    }

    private void openChart(String symbol, String tf) {
        // Sound and vibration stop before the hand-off, and finish still runs if starting the view
        // intent throws, because that exception is swallowed.
        stopAll();
        try {
            // The USDT suffix is appended to the symbol to form the pair shown in the title label.
            String url = "https://signalapp.example/?analyze=" + symbol + "USDT&tf=" + tf + "&source=widget_alarm";
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Restricting the intent to this app's package keeps the link inside the app rather
            // than offering other handlers.
            i.setPackage(getPackageName());
            // NEW_TASK lets the started activity run in its own task, since this one finishes
            // right afterwards.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
        finish();
    }

    private void snooze() {
        stopAll();
        try {
            // The current time is recorded for this widget id and slot; a failure here is ignored
            // and the alarm still closes.
            WidgetPrefs.recordFired(this, widgetId, slot,
                System.currentTimeMillis());
        } catch (Exception ignored) {}
        finish();
    }

    private void playAlarmSound(String sound) {
        // "silent" skips the player entirely, leaving player null for stopAll.
        if ("silent".equals(sound)) return;
        try {
            int resId = WidgetPrefs.soundResId(sound);
            // Builds an android.resource URI from the package name and the numeric id returned by
            // WidgetPrefs.
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
            player = new MediaPlayer();
            // Audio attributes are set before setDataSource and prepare so playback goes to the
            // alarm stream; looping keeps it ringing until stopAll.
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            player.setDataSource(this, uri);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception ignored) {}
    }

    private void startVibration() {
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Millisecond pattern starting with a 0 ms wait: buzz 300, pause 150, buzz 300, pause
            // 150, buzz 900; repeat index 0 loops the whole pattern until cancel.
            long[] p = {0, 300, 150, 300, 150, 900};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(p, 0));
            } else {
                vibrator.vibrate(p, 0);
            }
        } catch (Exception ignored) {}
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // A screen-bright lock with ACQUIRE_CAUSES_WAKEUP turns the display on at acquire
            // time.
            wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "SignalApp:widgetAlarm");
            wakeLock.acquire(20_000L);
        } catch (Exception ignored) {}
    }

    private void stopAll() {
        // Each teardown step has its own try, so one failure cannot skip the rest; the player is
        // stopped only while playing, then released and nulled.
        try { if (player != null) { if (player.isPlaying()) player.stop(); player.release(); player = null; } } catch (Exception ignored) {}
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
        try { if (pulseAnimator != null) pulseAnimator.cancel(); } catch (Exception ignored) {}
        try { if (mascot != null) mascot.stopAnimation(); } catch (Exception ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
    }

    // ── Animowana maskotka ──────────────────────────────────────────────────
    // Klatki ładowane z zasobów drawable (bh_walk_* lub bh_slide_*).

    private static class MascotView extends View {
        /**
         * An entry stays null when its drawable is absent; onDraw then draws nothing during that
         * frame's share of the cycle.
         */
        private final Bitmap[] frames;
        private final boolean walking;
        /**
         * Current phase in radians, 0 to 2π, written by the animator and read by onDraw.
         */
        private float angle = 0f;
        private ValueAnimator animator;

        MascotView(Context context, boolean walking) {
            super(context);
            this.walking = walking;
            // A rising signal gets four walking frames, a falling one two sliding frames.
            String[] names = walking
                ? new String[]{"bh_walk_0","bh_walk_1","bh_walk_2","bh_walk_3"}
                : new String[]{"bh_slide_0","bh_slide_1"};
            frames = new Bitmap[names.length];
            for (int i = 0; i < names.length; i++) {
                // Looked up by name at runtime; getIdentifier returns 0 when no such drawable
                // exists.
                int resId = context.getResources().getIdentifier(
                    names[i], "drawable", context.getPackageName());
                frames[i] = resId == 0 ? null
                    : BitmapFactory.decodeResource(context.getResources(), resId);
            }
        }

        void startAnimation() {
            animator = ValueAnimator.ofFloat(0f, (float)(Math.PI * 2));
            // One full cycle takes 850 ms when walking and 1500 ms when sliding.
            animator.setDuration(walking ? 850 : 1500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(anim -> {
                angle = (float) anim.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        void stopAnimation() {
            if (animator != null) animator.cancel();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0 || frames.length == 0) return;

            // Maps angle to a 0–1 phase and picks a frame, e.g. four frames at angle π give phase
            // 0.5 and index 2; the min keeps the index in range if phase reaches 1.
            float phase = angle % (float)(Math.PI * 2) / (float)(Math.PI * 2);
            int idx = Math.min(frames.length - 1,
                (int)(phase * frames.length));
            Bitmap bm = frames[idx];
            if (bm == null) return;

            float cx = w / 2f;
            float cy = h * 0.82f;  // stopy ~ 82% wysokości kontenera
            // The bob peaks at 7% of the height at π/2 and 3π/2, so the mascot hops twice per
            // cycle; sliding frames stay flat.
            float bob = walking ? (float) Math.abs(Math.sin(angle)) * h * 0.07f : 0f;

            // Skalujemy tak żeby całe ciało zmieściło się w kontenerze.
            float scale = h * 0.9f / 35f;
            float left = cx - 17f * scale;
            // Row 33 of the box lands on the feet line cy, raised by bob; starting 17 units left
            // of cx centres the 34-unit width.
            float top = cy - bob - 33f * scale;
            RectF dst = new RectF(left, top, left + 34f * scale, top + 35f * scale);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // A null source rect draws the whole bitmap, scaled into dst with bitmap filtering.
            canvas.drawBitmap(bm, null, dst, p);
        }
    }
}
