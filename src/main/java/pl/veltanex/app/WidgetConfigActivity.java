/*
 * Builds, entirely in code, the setup screen shown when a market widget is placed, and returns the
 * widget id to the host only when the user confirms. onCreate reads the widget id, works out from
 * the provider class name whether it is the two-pair variant, and loads the stored alarm settings
 * before buildMonitorView draws the pickers and the alarm section. The chip handlers change the
 * timeframe fields and the shared settings object in place. saveConfig later writes both the pair
 * settings and the alarm settings, draws a placeholder and finishes with RESULT_OK.
 */
package pl.veltanex.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Konfiguracja widżetu:
 *  - wybór pary i interwału,
 *  - monitor lokalny: alarm na wygaszony ekran (warunek: skrajne RSI / silny
 *    ruch ceny, próg %, wybór dźwięku, test budzika lokalnego).
 */
public class WidgetConfigActivity extends Activity {

    /**
     * Eight pairs offered as chips; addPairPicker puts the first four in the top row and the rest
     * in the bottom row, and shows each without its "USDT" suffix.
     */
    private static final String[] symbols = {
        "BTCUSDT", "ETHUSDT", "SOLUSDT", "XRPUSDT",
        "DOGEUSDT", "BNBUSDT", "PEPEUSDT", "SUIUSDT"
    };
    /**
     * Package-visible, so other classes may rely on this exact order; addPairPicker splits its
     * nine entries into a top row of five and a bottom row of four.
     */
    static final String[] intervals = {
        "1m", "5m", "15m", "30m",
        "1h", "4h", "8h", "1d", "1w"
    };

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, in which case onCreate
     * finishes at once.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * True when the provider class name contains "Double"; it decides whether a second pair picker
     * is built and which save and placeholder calls run.
     */
    private boolean isDoubleWidget = false;

    private EditText primaryPairInput;
    private EditText secondaryPairInput;

    /**
     * Overwritten by addPairPicker's listener call with the initial interval, and again on each
     * interval chip tap, so this default is not what gets saved.
     */
    private String timeframe = "1h";
    private String secondaryTimeframe = "4h";

    /**
     * Despite its name, this list is passed to addPairPicker as intervalChips, so it holds the
     * interval chips of the first picker; the second list works the same way for the second
     * picker.
     */
    private final List<TextView> primaryPairChips = new ArrayList<>();
    private final List<TextView> secondaryPairChips = new ArrayList<>();
    private final List<TextView> conditionChips = new ArrayList<>();
    private final List<TextView> thresholdChips = new ArrayList<>();
    private final List<TextView> soundChips = new ArrayList<>();

    /**
     * Loaded in onCreate and edited in place by the alarm switch and chips; nothing is stored
     * until saveConfig calls WidgetPrefs.saveSettings.
     */
    private WidgetPrefs.AlarmSettings settings;

    /**
     * Lets addPairPicker report a chosen interval without knowing which timeframe field it feeds.
     */
    private interface ValueListener { void onValueSelected(String value); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Domyślnie anulowanie — zmieniane na OK dopiero po „Dodaj".
        setResult(Activity.RESULT_CANCELED);
        // Any exception during setup ends the activity with the RESULT_CANCELED set above, so the
        // host gets no success result.
        try {
            Intent intent = getIntent();
            if (intent != null) {
                widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // With no valid id there is no widget to configure, so the activity closes
            // immediately.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(this)
                .getAppWidgetInfo(widgetId);
            ComponentName provider = (info != null) ? info.provider : null;
            // A missing provider info or provider counts as the single-pair widget.
            isDoubleWidget = provider != null && provider.getClassName().contains("Double");
            // Must run before the view is built, because addAlarmSection reads settings.enabled,
            // condition, movePercent and sound to preselect its controls.
            settings = WidgetPrefs.loadSettings(this, widgetId);
            setContentView(buildMonitorView());
        } catch (Exception e) { finish(); }
    }

    /** Ekran główny: wybór par i interwałów + sekcja alarmu. */
    private View buildMonitorView() {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0x99000000);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int cp = dp(22);
        card.setPadding(cp, cp, cp, cp);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF121A2B);
        cardBg.setCornerRadius(dp(20));
        cardBg.setStroke(dp(1), 0xFF232E45);
        card.setBackground(cardBg);

        TextView title = new TextView(this);
        title.setText("Monitor na ekranie głównym");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Wybierz parę i interwał");
        subtitle.setTextColor(0xFF8AA0C8);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams subP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        subP.topMargin = dp(2); subP.bottomMargin = dp(14);
        subtitle.setLayoutParams(subP);
        card.addView(subtitle);

        // Para zapisana przy przypinaniu widżetu (ważna do 2 minut);
        // w przeciwnym razie domyślne.
        String[] pending = loadPendingPair();
        // pending[0] and pending[1] carry either the pair saved when the widget was pinned or the
        // BTCUSDT/1h defaults, so a freshly pinned pair appears preselected.
        primaryPairInput = addPairPicker(card,
            isDoubleWidget ? "Para #1" : "Para", pending[0],
            primaryPairChips, tf -> timeframe = tf, pending[1]);

        // The second picker always starts at SOLUSDT and 4h; the pending pair applies only to the
        // first.
        if (isDoubleWidget) {
            addSpacer(card, dp(16));
            secondaryPairInput = addPairPicker(card, "Para #2",
                "SOLUSDT", secondaryPairChips,
                tf -> secondaryTimeframe = tf, "4h");
        }

        addAlarmSection(card);

        Button save = new Button(this);
        save.setText("Dodaj na ekran główny");
        save.setTextColor(Color.WHITE);
        save.setAllCaps(false);
        save.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        save.setTypeface(null, Typeface.BOLD);
        save.setBackground(buildButtonBackground());
        save.setPadding(0, dp(14), 0, dp(14));
        LinearLayout.LayoutParams saveP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        saveP.topMargin = dp(22);
        save.setLayoutParams(saveP);
        // Saving works from the current text of the pair inputs, so a typed custom pair wins over
        // the last tapped chip.
        save.setOnClickListener(v -> saveConfig());
        card.addView(save);

        TextView linkWeb = new TextView(this);
        linkWeb.setText("🔔 Ustaw Alarm Tarczy na kwotex.example");
        linkWeb.setTextColor(0xFF8AB4FF);
        linkWeb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        linkWeb.setGravity(Gravity.CENTER);
        linkWeb.setPadding(0, dp(14), 0, dp(4));
        linkWeb.setLayoutParams(lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        linkWeb.setOnClickListener(v -> openWebsite());
        card.addView(linkWeb);

        // The card is wrapped in a ScrollView so the long form stays reachable on short screens,
        // and the overlay dims whatever is behind it.
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        FrameLayout.LayoutParams cardP = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        cardP.leftMargin = dp(20);
        cardP.rightMargin = dp(20);
        card.setLayoutParams(cardP);
        scroll.addView(card);
        overlay.addView(scroll);
        return overlay;
    }

    /** Sekcja „Budzik na wygaszony ekran" — całkowicie lokalna. */
    private void addAlarmSection(LinearLayout card) {
        addSpacer(card, dp(18));
        View divider = new View(this);
        GradientDrawable divBg = new GradientDrawable();
        divBg.setColor(0xFF232E45);
        divider.setBackground(divBg);
        divider.setLayoutParams(lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        card.addView(divider);
        addSpacer(card, dp(16));

        TextView title = new TextView(this);
        title.setText("🛡️ Budzik na wygaszony ekran (Lokalny Alarm)");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        TextView desc = new TextView(this);
        desc.setText("Budzi zablokowany telefon animowaną kartą i dźwiękiem, gdy ta para spełni warunek poniżej. Działa lokalnie, bez konta Kwotexu.");
        desc.setTextColor(0xFF8AA0C8);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        LinearLayout.LayoutParams dP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        dP.topMargin = dp(4); dP.bottomMargin = dp(10);
        desc.setLayoutParams(dP);
        card.addView(desc);

        // Przełącznik alarmu; włączenie sprawdza uprawnienie full-screen.
        LinearLayout swRow = new LinearLayout(this);
        swRow.setOrientation(LinearLayout.HORIZONTAL);
        swRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView swLabel = new TextView(this);
        swLabel.setText("Włącz alarm dla tego widżetu");
        swLabel.setTextColor(Color.WHITE);
        swLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        swLabel.setLayoutParams(new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Switch alarmSwitch = new Switch(this);
        // The switch only flips settings.enabled in memory; turning it on also sends the user to
        // the full-screen alarm permission screen when that is needed.
        alarmSwitch.setChecked(settings.enabled);
        alarmSwitch.setOnCheckedChangeListener((b, v) -> {
            settings.enabled = v;
            if (v) checkFullScreenPermission();
        });
        swRow.addView(swLabel);
        swRow.addView(alarmSwitch);
        card.addView(swRow);

        // Warunek.
        View condLabel = createLabel("Warunek");
        LinearLayout.LayoutParams condLabelP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        condLabelP.topMargin = dp(12);
        condLabel.setLayoutParams(condLabelP);
        card.addView(condLabel);
        LinearLayout condRow = new LinearLayout(this);
        condRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams condP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        condP.topMargin = dp(6);
        condRow.setLayoutParams(condP);
        String[] condIds = {"rsi", "move", "both"};
        String[] condNames = {"Skrajne RSI", "Silny ruch", "Oba"};
        // Each chip stores its id ("rsi", "move" or "both") into settings.condition and restyles
        // the whole group so that only the tapped chip looks selected.
        for (int i = 0; i < condIds.length; i++) {
            final String id = condIds[i];
            // A chip is highlighted only when its id equals the stored condition, so a stored
            // value outside these three leaves no chip highlighted.
            TextView chip = createChip(condNames[i], id.equals(settings.condition));
            conditionChips.add(chip);
            chip.setOnClickListener(v -> {
                settings.condition = id;
                for (TextView c : conditionChips) styleChip(c, c == chip);
            });
            LinearLayout.LayoutParams p = lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = dp(6);
            chip.setLayoutParams(p);
            condRow.addView(chip);
        }
        card.addView(condRow);

        // Próg ruchu (%).
        View thrLabel = createLabel("Próg silnego ruchu ceny");
        LinearLayout.LayoutParams thrLabelP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        thrLabelP.topMargin = dp(12);
        thrLabel.setLayoutParams(thrLabelP);
        card.addView(thrLabel);
        LinearLayout thrRow = new LinearLayout(this);
        thrRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams thrP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        thrP.topMargin = dp(6);
        thrRow.setLayoutParams(thrP);
        // Only 3% and 5% are offered, and the starting highlight uses exact float equality, so a
        // stored movePercent of 4.0 would show neither chip selected.
        float[] thr = {3f, 5f};
        for (float t : thr) {
            // Locale.US keeps the dot as the decimal separator, so 3f is shown as "3.0%" whatever
            // the device language.
            TextView chip = createChip(String.format(Locale.US, "%.1f%%", t),
                (t == settings.movePercent));
            thresholdChips.add(chip);
            chip.setOnClickListener(v -> {
                settings.movePercent = t;
                for (TextView c : thresholdChips) styleChip(c, c == chip);
            });
            LinearLayout.LayoutParams p = lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = dp(6);
            chip.setLayoutParams(p);
            thrRow.addView(chip);
        }
        card.addView(thrRow);

        // Dźwięk.
        View soundLabel = createLabel("Dźwięk budzika");
        LinearLayout.LayoutParams soundLabelP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        soundLabelP.topMargin = dp(12);
        soundLabel.setLayoutParams(soundLabelP);
        card.addView(soundLabel);
        LinearLayout soundRowA = new LinearLayout(this);
        soundRowA.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams saP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        saP.topMargin = dp(6);
        soundRowA.setLayoutParams(saP);
        // soundIds and soundNames are paired by index and must stay the same length; the id, not
        // the display name, is what gets stored in settings.sound.
        String[] soundIds = {"radar", "pulse", "shield", "boing", "moto",
            "fanfare", "silent"};
        String[] soundNames = {"Radar", "Impuls", "Tarcza",
            "Sprężyna z Maski", "Motocross", "Fanfara",
            "\uD83D\uDD07 Cicha (wibracja)"};
        LinearLayout soundRowB = new LinearLayout(this);
        soundRowB.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams sbP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        sbP.topMargin = dp(6);
        soundRowB.setLayoutParams(sbP);
        // Of the seven sounds, indices 0 to 3 go into the first row and 4 to 6 into the second.
        for (int i = 0; i < soundIds.length; i++) {
            final String id = soundIds[i];
            TextView chip = createChip(soundNames[i], id.equals(settings.sound));
            soundChips.add(chip);
            chip.setOnClickListener(v -> {
                settings.sound = id;
                for (TextView c : soundChips) styleChip(c, c == chip);
            });
            LinearLayout.LayoutParams p = lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = dp(6); p.bottomMargin = dp(6);
            chip.setLayoutParams(p);
            (i < 4 ? soundRowA : soundRowB).addView(chip);
        }
        card.addView(soundRowA);
        card.addView(soundRowB);

        // Test budzika lokalnego.
        Button test = new Button(this);
        test.setText("🔊 Testuj budzik teraz");
        test.setAllCaps(false);
        test.setTextColor(Color.WHITE);
        test.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        GradientDrawable testBg = new GradientDrawable();
        testBg.setColor(0xFF1B2538);
        testBg.setCornerRadius(dp(12));
        testBg.setStroke(dp(1), 0xFF232E45);
        test.setBackground(testBg);
        test.setPadding(0, dp(12), 0, dp(12));
        LinearLayout.LayoutParams testP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        testP.topMargin = dp(14);
        test.setLayoutParams(testP);
        // The test uses the unsaved in-memory settings, so the user can try a sound before
        // pressing the save button.
        test.setOnClickListener(v -> sendTestAlarm());
        card.addView(test);
    }

    /**
     * Adds one pair picker to the card: symbol chips, a free-text field they write into, and a row
     * of interval chips that reports through listener. The caller keeps the returned EditText and
     * reads it later as the chosen pair.
     */
    private EditText addPairPicker(LinearLayout card, String labelText, String defaultSymbol,
                                   List<TextView> intervalChips, ValueListener listener,
                                   String initialInterval) {
        TextView label = new TextView(this);
        label.setText(labelText);
        label.setTextColor(0xFF8AA0C8);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setLayoutParams(lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(label);

        LinearLayout pickerWrap = new LinearLayout(this);
        pickerWrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams pwP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        pwP.topMargin = dp(6);
        pickerWrap.setLayoutParams(pwP);

        // Created before the chips because each chip's click handler writes its symbol into this
        // field.
        EditText editText = new EditText(this);

        List<TextView> symbolChips = new ArrayList<>();
        LinearLayout symbolTop = new LinearLayout(this);
        symbolTop.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout symbolBot = new LinearLayout(this);
        symbolBot.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < symbols.length; i++) {
            final String symbol = symbols[i];
            // The highlight only matches an exact symbol from the list, so a custom pending pair
            // leaves every symbol chip unselected, and typing by hand does not update the
            // highlight.
            TextView chip = createChip(symbol.replace("USDT", ""),
                (symbol.equals(defaultSymbol)));
            symbolChips.add(chip);
            chip.setOnClickListener(v -> {
                editText.setText(symbol);
                for (TextView c : symbolChips) styleChip(c, c == chip);
            });
            LinearLayout.LayoutParams p = lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = dp(6); p.bottomMargin = dp(6);
            chip.setLayoutParams(p);
            (i < 4 ? symbolTop : symbolBot).addView(chip);
        }
        pickerWrap.addView(symbolTop);
        pickerWrap.addView(symbolBot);
        card.addView(pickerWrap);

        TextView customLabel = new TextView(this);
        customLabel.setText("Inna para (opcjonalnie)");
        customLabel.setTextColor(0xFF8AA0C8);
        customLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LinearLayout.LayoutParams clP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        clP.topMargin = dp(10);
        customLabel.setLayoutParams(clP);
        card.addView(customLabel);

        // The default symbol is both the hint and the starting text, so an untouched field still
        // holds a real symbol.
        editText.setHint(defaultSymbol);
        editText.setText(defaultSymbol);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setTextColor(Color.WHITE);
        editText.setHintTextColor(0xFF556380);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(0xFF1B2538);
        inputBg.setCornerRadius(dp(10));
        editText.setBackground(inputBg);
        editText.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams inputP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        inputP.topMargin = dp(4);
        editText.setLayoutParams(inputP);
        card.addView(editText);

        TextView tfLabel = new TextView(this);
        tfLabel.setText("Interwał");
        tfLabel.setTextColor(0xFF8AA0C8);
        tfLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams tfLP = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        tfLP.topMargin = dp(14);
        tfLabel.setLayoutParams(tfLP);
        card.addView(tfLabel);

        LinearLayout pickerWrap2 = new LinearLayout(this);
        pickerWrap2.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams pwP2 = lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        pwP2.topMargin = dp(6);
        pickerWrap2.setLayoutParams(pwP2);

        LinearLayout intervalTop = new LinearLayout(this);
        intervalTop.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout intervalBot = new LinearLayout(this);
        intervalBot.setOrientation(LinearLayout.HORIZONTAL);
        // Rounds up, so with nine intervals half is (9 + 1) / 2 = 5, giving five chips in the top
        // row and four below.
        int half = (intervals.length + 1) / 2;
        for (int i = 0; i < intervals.length; i++) {
            final String tf = intervals[i];
            TextView chip = createChip(tf, (tf.equals(initialInterval)));
            intervalChips.add(chip);
            chip.setOnClickListener(v -> {
                listener.onValueSelected(tf);
                for (TextView c : intervalChips) styleChip(c, c == chip);
            });
            LinearLayout.LayoutParams p = lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            p.rightMargin = dp(6); p.bottomMargin = dp(6);
            chip.setLayoutParams(p);
            (i < half ? intervalTop : intervalBot).addView(chip);
        }
        pickerWrap2.addView(intervalTop);
        pickerWrap2.addView(intervalBot);
        // Pushes the initial interval into the caller's field without a tap, so an unchanged
        // picker still saves it; a value missing from the list is stored but no chip is
        // highlighted.
        listener.onValueSelected(initialInterval);
        card.addView(pickerWrap2);

        return editText;
    }

    /**
     * Writes the choices and finishes with RESULT_OK and the widget id even if one of the save or
     * render calls throws, because that exception is swallowed.
     */
    private void saveConfig() {
        // Normalizes the typed pair: trims, uppercases and removes slashes and dashes, so
        // "btc/usdt" and "eth-usdt" become "BTCUSDT" and "ETHUSDT".
        String symbolA = primaryPairInput.getText().toString().trim()
            .toUpperCase().replace("/", "").replace("-", "");
        // An empty field falls back to BTCUSDT rather than saving a blank pair.
        if (symbolA.isEmpty()) symbolA = "BTCUSDT";
        try {
            // The two-pair widget stores its pairs under slots "a" and "b", while the single
            // widget passes a null slot.
            if (isDoubleWidget) {
                String symbolB = secondaryPairInput.getText().toString().trim()
                    .toUpperCase().replace("/", "").replace("-", "");
                if (symbolB.isEmpty()) symbolB = "SOLUSDT";
                WidgetRenderer.saveWidgetSettings(this, widgetId, "a", symbolA, timeframe);
                WidgetRenderer.saveWidgetSettings(this, widgetId, "b", symbolB, secondaryTimeframe);
            } else {
                WidgetRenderer.saveWidgetSettings(this, widgetId, null, symbolA, timeframe);
            }
            // The alarm settings are stored per widget id, after the pair settings and before the
            // placeholder render.
            WidgetPrefs.saveSettings(this, widgetId, settings);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            if (isDoubleWidget) {
                WidgetRenderer.renderDoublePlaceholder(this, manager, widgetId);
            } else {
                WidgetRenderer.renderSinglePlaceholder(this, manager, widgetId);
            }
        } catch (Exception ignored) {}
        // The host expects the widget id echoed back with RESULT_OK to keep the newly placed
        // widget.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /** Lokalny test budzika dla pierwszej pary. */
    private void sendTestAlarm() {
        // Runs first, so on newer systems without the permission the settings screen may open
        // while the test notification is posted.
        checkFullScreenPermission();
        String symbol = primaryPairInput.getText().toString().trim().toUpperCase()
            .replace("/", "").replace("-", "");
        if (symbol.isEmpty()) symbol = "BTCUSDT";
        // Only "rsi" gets the RSI text; both "move" and "both" get the price-move text, e.g.
        // movePercent 5.0 gives "Nagły ruch 5.0% (TEST)".
        String msg = settings.condition.equals("rsi")
            ? "Skrajne RSI 22.4 — strefa wyprzedania! (TEST)"
            : "Nagły ruch " + String.format(Locale.US, "%.1f", settings.movePercent)
                + "% (TEST)";
        // Uses the first pair and its current timeframe; the fixed 22.4 passed here matches the
        // RSI figure quoted in the test message.
        AlarmNotifier.postNotification(this, widgetId, null, symbol, timeframe,
            0.0, settings.movePercent, 22.4, msg, true, settings.sound);
    }

    /** Otwiera stronę alarmu dla wybranej pary i interwału. */
    private void openWebsite() {
        try {
            String symbol = primaryPairInput.getText().toString().trim().toUpperCase()
                .replace("/", "").replace("-", "");
            if (symbol.isEmpty()) symbol = "BTCUSDT";
            // Uses the same normalized symbol and the current timeframe of the first picker as
            // query values.
            String url = "https://kwotex.example/?widget_alarm=" + symbol
                + "&tf=" + timeframe + "&source=widget_config";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Limits the view intent to this app's own package, so only an activity of this app
            // can open the address; if none matches, the thrown exception is swallowed and nothing
            // happens.
            intent.setPackage(getPackageName());
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the symbol and timeframe saved when the widget was pinned if they were written
     * within the last two minutes, otherwise BTCUSDT and 1h.
     */
    private String[] loadPendingPair() {
        SharedPreferences prefs = getSharedPreferences("widget_pin_pending", MODE_PRIVATE);
        long ts = prefs.getLong("ts", 0);
        // A missing timestamp reads as 0, so the age is huge and the defaults are used; an entry
        // written 90 s ago gives 90000 ≤ 120000 and is used.
        if (System.currentTimeMillis() - ts > 120_000) {
            return new String[]{"BTCUSDT", "1h"};
        }
        String symbol = prefs.getString("symbol", "BTCUSDT");
        String tf = prefs.getString("tf", "1h");
        // Clears the stored pair once it is read, so it preselects only one configuration; an
        // expired entry is left in place.
        prefs.edit().clear().apply();
        return new String[]{symbol, tf};
    }

    /**
     * Builds a padded, centered chip and applies its initial selected or unselected look through
     * styleChip.
     */
    private TextView createChip(String text, boolean selected) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setGravity(Gravity.CENTER);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setPadding(dp(14), dp(9), dp(14), dp(9));
        styleChip(chip, selected);
        return chip;
    }

    /**
     * Creates a fresh background on each call instead of editing the old one, and switches fill,
     * text color and weight between the two states.
     */
    private void styleChip(TextView chip, boolean selected) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(18));
        if (selected) {
            bg.setColor(0xFF3B5BFF);
            chip.setTextColor(Color.WHITE);
            chip.setTypeface(null, Typeface.BOLD);
        } else {
            bg.setColor(0xFF1B2538);
            chip.setTextColor(0xFFC7D2E6);
            chip.setTypeface(null, Typeface.NORMAL);
        }
        chip.setBackground(bg);
    }

    private LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    private TextView createLabel(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(0xFF8AA0C8);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return label;
    }

    private void addSpacer(LinearLayout parent, int heightPx) {
        View spacer = new View(this);
        spacer.setLayoutParams(lp(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        parent.addView(spacer);
    }

    private GradientDrawable buildButtonBackground() {
        GradientDrawable bg = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xFF2563EB, 0xFF7C3AED});
        bg.setCornerRadius(dp(14));
        return bg;
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density and truncates; at density 2.75, dp(22) is 60.5
        // and becomes 60.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Android 14+: alarmy full-screen wymagają specjalnego uprawnienia.
     * Otwiera systemowy ekran zezwolenia (jeśli nie nadane).
     */
    private void checkFullScreenPermission() {
        try {
            // Below API 34 nothing is checked or opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Opens the system settings screen for this package only when full-screen intents
                // are not allowed; any failure to open it is ignored.
                if (nm != null && !nm.canUseFullScreenIntent()) {
                    startActivity(new Intent(
                        "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                        Uri.parse("package:" + getPackageName())));
                }
            }
        } catch (Exception ignored) {}
    }
}
