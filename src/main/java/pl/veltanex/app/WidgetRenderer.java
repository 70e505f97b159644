/*
 * Builds the RemoteViews for a one-coin and a two-coin home-screen market widget. Each tile reads
 * its symbol and interval from the widget_prefs SharedPreferences. The loading and placeholder
 * renders draw the layout without data, while the WithData methods fetch up to 100 close prices
 * per tile and derive the last price, the last-candle change and a 14-period RSI into a
 * CoinSnapshot. From that snapshot they draw the price text, an RSI gauge bitmap and a sparkline
 * with a trend sprite. Every full render rebinds the refresh, timeframe-cycle and analyze click
 * intents, and static helpers schedule the 15-minute tick alarm and cycle a tile's stored
 * interval.
 */
package pl.veltanex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import app.resources.IdIds;
import app.resources.LayoutIds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Renderuje widgety pulpitowe (Single + Double) z danymi z Binance/MEXC klines.
 *
 * Klucze kafelka:
 *   single: widget_prefs/{symbol|tf}_{widgetId}            (slot = null)
 *   double: widget_prefs/{symbol|tf}_{widgetId}_{a|b}
 */
abstract class WidgetRenderer {

    /* ─── Render ──────────────────────────────────────────────── */

    static void updateWidget(Context ctx, AppWidgetManager mgr, int id) {
        try {
            AppWidgetProviderInfo info = mgr.getAppWidgetInfo(id);
            // The provider class name decides the layout; a missing info or provider gives an
            // empty name, so such a widget falls back to the single layout.
            String provider = info == null || info.provider == null ? "" : info.provider.getClassName();
            boolean isDouble = provider != null && provider.contains("Double");
            // Only the loading state is drawn here; no data is fetched.
            if (isDouble) renderDoubleLoading(ctx, mgr, id);
            else renderSingleLoading(ctx, mgr, id);
        } catch (Exception ignored) {}
    }

    static void renderSingleLoading(Context ctx, AppWidgetManager mgr, int id) {
        try {
            // cfg is {symbol, tf}, which defaults to BTCUSDT and 1h when the widget has no saved
            // prefs.
            String[] cfg = loadWidgetSettings(ctx, id, null, "BTCUSDT", "1h");
            RemoteViews v = new RemoteViews(ctx.getPackageName(), LayoutIds.widget_market_single);
            // A null snapshot makes fillCoinViews show the "…" price, neutral RSI text, an empty
            // gauge and an empty sparkline.
            fillCoinViews(ctx, v, 0, cfg[0], cfg[1], null);
            // The dots mark a pending fetch; the placeholder render leaves the change text empty
            // instead.
            v.setTextViewText(IdIds.singleChange, "···");
            v.setInt(IdIds.btnRefresh, "setColorFilter", Color.parseColor("#3B82F6"));
            // updateAppWidget replaces the whole previous RemoteViews, so every click intent must
            // be bound again on each render or taps would stop working.
            bindRefreshClick(ctx, v, IdIds.btnRefresh, id);
            bindCycleTimeframeClick(ctx, v, IdIds.singleTF, id, null);
            // Request code id*10 keeps this activity PendingIntent apart from the double widget's
            // id*10+1 and id*10+2; for example, widget 7 gives 70, 71 and 72.
            bindAnalyzeClick(ctx, v, IdIds.singleRoot, cfg[0], cfg[1], id * 10);
            mgr.updateAppWidget(id, v);
        } catch (Exception ignored) {}
    }

    static void renderDoubleLoading(Context ctx, AppWidgetManager mgr, int id) {
        try {
            String[] aCfg = loadWidgetSettings(ctx, id, "a", "BTCUSDT", "1h");
            // Slot b has its own defaults, so an unconfigured double widget shows two different
            // coins.
            String[] bCfg = loadWidgetSettings(ctx, id, "b", "SOLUSDT", "4h");
            RemoteViews v = new RemoteViews(ctx.getPackageName(), LayoutIds.widget_market_double);
            fillCoinViews(ctx, v, 1, aCfg[0], aCfg[1], null);
            fillCoinViews(ctx, v, 2, bCfg[0], bCfg[1], null);
            v.setTextViewText(IdIds.coinAChange, "···");
            v.setTextViewText(IdIds.coinBChange, "···");
            // With both close arrays null, drawSparkline returns at once, which leaves only the
            // background and the center separator.
            v.setImageViewBitmap(IdIds.sparklineBoth, buildDualSparklineBitmap(ctx, null, true, null, true));
            // Tints the refresh button while loading; the placeholder and data renders do not set
            // this tint.
            v.setInt(IdIds.btnRefresh, "setColorFilter", Color.parseColor("#3B82F6"));
            bindRefreshClick(ctx, v, IdIds.btnRefresh, id);
            bindCycleTimeframeClick(ctx, v, IdIds.coinATF, id, "a");
            bindCycleTimeframeClick(ctx, v, IdIds.coinBTF, id, "b");
            bindAnalyzeClick(ctx, v, IdIds.coinARoot, aCfg[0], aCfg[1], id * 10 + 1);
            bindAnalyzeClick(ctx, v, IdIds.coinBRoot, bCfg[0], bCfg[1], id * 10 + 2);
            mgr.updateAppWidget(id, v);
        } catch (Exception ignored) {}
    }

    /** Oba coiny bez danych i puste wykresy, bez pobierania. */
    static void renderDoublePlaceholder(Context ctx, AppWidgetManager mgr, int id) {
        // Uses the same layout and bindings as renderDoubleLoading, but without the loading dots
        // or the refresh tint.
        try {
            String[] aCfg = loadWidgetSettings(ctx, id, "a", "BTCUSDT", "1h");
            String[] bCfg = loadWidgetSettings(ctx, id, "b", "SOLUSDT", "4h");
            RemoteViews v = new RemoteViews(ctx.getPackageName(), LayoutIds.widget_market_double);
            fillCoinViews(ctx, v, 1, aCfg[0], aCfg[1], null);
            fillCoinViews(ctx, v, 2, bCfg[0], bCfg[1], null);
            v.setImageViewBitmap(IdIds.sparklineBoth, buildDualSparklineBitmap(ctx, null, true, null, true));
            bindRefreshClick(ctx, v, IdIds.btnRefresh, id);
            bindCycleTimeframeClick(ctx, v, IdIds.coinATF, id, "a");
            bindCycleTimeframeClick(ctx, v, IdIds.coinBTF, id, "b");
            bindAnalyzeClick(ctx, v, IdIds.coinARoot, aCfg[0], aCfg[1], id * 10 + 1);
            bindAnalyzeClick(ctx, v, IdIds.coinBRoot, bCfg[0], bCfg[1], id * 10 + 2);
            mgr.updateAppWidget(id, v);
        } catch (Exception ignored) {}
    }

    static void renderSinglePlaceholder(Context ctx, AppWidgetManager mgr, int id) {
        try {
            String[] cfg = loadWidgetSettings(ctx, id, null, "BTCUSDT", "1h");
            RemoteViews v = new RemoteViews(ctx.getPackageName(), LayoutIds.widget_market_single);
            fillCoinViews(ctx, v, 0, cfg[0], cfg[1], null);
            bindRefreshClick(ctx, v, IdIds.btnRefresh, id);
            bindCycleTimeframeClick(ctx, v, IdIds.singleTF, id, null);
            bindAnalyzeClick(ctx, v, IdIds.singleRoot, cfg[0], cfg[1], id * 10);
            mgr.updateAppWidget(id, v);
        } catch (Exception ignored) {}
    }

    static boolean hasActiveWidgets(Context ctx) {
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(ctx);
            // Counts the widget ids of both provider classes; an exception makes the method return
            // true, so it never reports zero widgets when the check itself fails.
            int single = m.getAppWidgetIds(new ComponentName(ctx, MarketWidgetProvider.class)).length;
            int dbl    = m.getAppWidgetIds(new ComponentName(ctx, MarketWidgetDoubleProvider.class)).length;
            return single + dbl > 0;
        } catch (Exception e) { return true; }
    }

    /* ─── Klines fetch ────────────────────────────────────────── */

    static class CoinSnapshot {
        /**
         * Close of the newest candle, which the code takes to be the last array entry.
         */
        double lastPrice;
        /**
         * Percent change from the second-to-last close to the last one, not over the whole series.
         */
        double changePercent;
        /**
         * Fourteen-period RSI on a 0 to 100 scale.
         */
        double rsi;
        /**
         * Close prices in the order received; holds at least 15 entries whenever a snapshot
         * exists.
         */
        double[] klines;
    }

    /** Binance, a gdy sie nie uda — MEXC; null przy braku min. 15 swiec. */
    private static CoinSnapshot fetchSnapshot(String symbol, String tf) {
        try {
            // The binance.api and mexc.api system properties point the two addresses elsewhere,
            // such as at the klines stand-in on this machine.
            double[] closes = fetchCloses(System.getProperty("binance.api", "https://api.binance.com")
                    + "/api/v3/klines?symbol=" + symbol + "&interval=" + tf + "&limit=100");
            // A null result covers both a non-200 reply and any network or parse error; only then
            // is the second endpoint tried, with the interval mapped through TF_ALIASES (1h
            // becomes 60m).
            if (closes == null) {
                closes = fetchCloses(System.getProperty("mexc.api", "https://api.mexc.com")
                        + "/api/v3/klines?symbol=" + symbol + "&interval="
                        + (TF_ALIASES.containsKey(tf) ? TF_ALIASES.get(tf) : tf) + "&limit=100");
            }
            // At least 15 closes are required so that computeRsi with period 14 gets more values
            // than its period; shorter series yield null.
            if (closes != null && closes.length >= 15) {
                CoinSnapshot s = new CoinSnapshot();
                s.klines = closes;
                double last = s.lastPrice = closes[closes.length - 1];
                double prev = closes[closes.length - 2];
                // For example, prev 100 and last 102.5 give +2.5; a zero previous close gives 0
                // instead of dividing by zero.
                s.changePercent = prev != 0 ? (last - prev) / prev * 100.0 : 0.0;
                s.rsi = computeRsi(closes, 14);
                return s;
            }
        } catch (Exception ignored) {}
        // Any failure, including an exception during the math, ends in null, which the fill code
        // shows as no data.
        return null;
    }

    /** Ceny zamkniecia (indeks 4 kazdej swiecy) albo null przy bledzie. */
    private static double[] fetchCloses(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 8 seconds, which throws and turns the result
            // into null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "Market-Android-Widget/1.0");
            // A non-200 status returns null without reading the body, which lets the caller try
            // the fallback endpoint.
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            JSONArray arr = new JSONArray(sb.toString());
            double[] closes = new double[arr.length()];
            // Index 4 of each kline array is read as the close; org.json getDouble also parses
            // numeric strings, and a short or malformed entry throws, which makes the whole result
            // null.
            for (int i = 0; i < arr.length(); i++) closes[i] = arr.getJSONArray(i).getDouble(4);
            return closes;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                // Disconnect runs on every path, including the early non-200 return.
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /* ─── Fill ────────────────────────────────────────────────── */

    /** Interwaly MEXC zapisywane inaczej niz w Binance. */
    private static final Map<String, String> TF_ALIASES;
    static {
        // Only these two intervals are renamed for the fallback endpoint; any other interval is
        // sent unchanged.
        TF_ALIASES = new HashMap<>();
        TF_ALIASES.put("1h", "60m");
        TF_ALIASES.put("1w", "1W");
    }

    /**
     * Holds decoded sprite bitmaps keyed by drawable name; entries are only ever added, so they
     * stay for the life of the process.
     */
    private static final Map<String, Bitmap> BITMAP_CACHE = new HashMap<>();

    /* ─── Layout bindings ─────────────────────────────────────── */

    /** slot 1 = coin A, slot 2 = coin B widgetu Double, inny = widget Single. */
    private static void fillCoinViews(Context ctx, RemoteViews v, int slot, String symbol, String tf, CoinSnapshot s) {
        // Slot 1 maps to the coin A views, slot 2 to the coin B views, and any other value, such
        // as 0, to the single layout's views.
        int titleId   = slot == 1 ? IdIds.coinATitle  : (slot == 2 ? IdIds.coinBTitle  : IdIds.singleTitle);
        int tfId      = slot == 1 ? IdIds.coinATF     : (slot == 2 ? IdIds.coinBTF     : IdIds.singleTF);
        int priceId   = slot == 1 ? IdIds.coinAPrice  : (slot == 2 ? IdIds.coinBPrice  : IdIds.singlePrice);
        int changeId  = slot == 1 ? IdIds.coinAChange : (slot == 2 ? IdIds.coinBChange : IdIds.singleChange);
        // Both double slots get -1 because the double layout draws both series into the shared
        // sparklineBoth image, which its caller sets.
        int sparkId   = slot == 1 ? -1                : (slot == 2 ? -1                : IdIds.singleSpark);
        int gaugeId   = slot == 1 ? IdIds.coinAGauge  : (slot == 2 ? IdIds.coinBGauge  : IdIds.singleGauge);
        int rsiTextId = slot == 1 ? IdIds.coinARsi    : (slot == 2 ? IdIds.coinBRsi    : IdIds.singleRsi);

        // Only a trailing USDT is stripped, so ETHUSDT becomes ETH/USDT; a null symbol shows
        // BTC/USDT.
        v.setTextViewText(titleId, (symbol == null ? "BTC" : symbol.replaceAll("USDT$", "")) + "/USDT");
        v.setTextViewText(tfId, tf == null ? "1h" : tf);

        // With no snapshot, the view shows pending text and a neutral gauge, and returns before
        // reading any field of s.
        if (s == null) {
            v.setTextViewText(priceId, "…");
            v.setTextViewText(changeId, "");
            v.setTextViewText(rsiTextId, "RSI —");
            // The 50 has no effect here, because hasData false draws only the empty track.
            v.setImageViewBitmap(gaugeId, buildRsiGaugeBitmap(50, false));
            if (sparkId != -1) v.setImageViewBitmap(sparkId, buildSparklineBitmap(ctx, null, true));
            return;
        }

        v.setTextViewText(priceId, formatPrice(s.lastPrice));
        // A zero change also gets a plus sign; Locale.US keeps a dot as the decimal mark, so
        // -1.234 prints as -1.23%.
        String pct = (s.changePercent >= 0 ? "+" : "")
                + String.format(Locale.US, "%.2f", s.changePercent) + "%";
        v.setTextViewText(changeId, pct);
        v.setTextColor(changeId, s.changePercent >= 0
                ? Color.parseColor("#22c55e") : Color.parseColor("#ef4444"));

        if (sparkId != -1) v.setImageViewBitmap(sparkId, buildSparklineBitmap(ctx, s.klines, s.changePercent >= 0));

        // RSI below 30 is green and above 70 is red; exactly 30 or exactly 70 stays neutral.
        int rsiAccent = s.rsi < 30 ? Color.parseColor("#22c55e")
                       : s.rsi > 70 ? Color.parseColor("#ef4444")
                       : Color.parseColor("#8aa0c8");
        // The time shown is when this view was built, in the device's default locale, not the
        // candle's time.
        String timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        // For example, rsi 63.6 at 14:05 gives "RSI 64 · 14:05"; Math.round rounds halves up.
        v.setTextViewText(rsiTextId, "RSI " + Math.round(s.rsi) + " \u00b7 " + timeStr);
        v.setTextColor(rsiTextId, rsiAccent);
        v.setImageViewBitmap(gaugeId, buildRsiGaugeBitmap(s.rsi, true));
    }

    /**
     * All three ranges use Locale.US: 43210.4 gives "43,210", 1.23456 gives "1.23" and 0.00012345
     * gives "0.000123"; negative prices fall into the last branch.
     */
    private static String formatPrice(double price) {
        if (price >= 1000) return String.format(Locale.US, "%,.0f", price);
        if (price >= 1) return String.format(Locale.US, "%.2f", price);
        return String.format(Locale.US, "%.6f", price);
    }

    /* ─── Sparkline ───────────────────────────────────────────── */

    private static Bitmap buildSparklineBitmap(Context ctx, double[] closes, boolean up) {
        int w = 300, h = 64;
        // RGB_565 stores no alpha, so the image is opaque; the drawing code gets soft tones by
        // blending colors toward the background it is erased to.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bmp.eraseColor(0xFF101827);
        Canvas cv = new Canvas(bmp);
        // Insets of 4 px left and right and 2 px top and bottom keep the stroke and the end dot
        // inside the bitmap.
        drawSparkline(ctx, cv, 4, 2, w - 4, h - 2, closes, up);
        return bmp;
    }

    private static Bitmap buildDualSparklineBitmap(Context ctx, double[] aCloses, boolean aUp,
                                                    double[] bCloses, boolean bUp) {
        int w = 300, h = 66;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bmp.eraseColor(0xFF101827);
        Canvas cv = new Canvas(bmp);
        // For the 300 px width mid is 150, so the two halves span 4..147.5 and 152.5..296 and
        // leave a 5 px gap around the separator.
        int mid = w / 2;
        drawSparkline(ctx, cv, 4,          2, mid - 2.5f, h - 2, aCloses, aUp);
        drawSparkline(ctx, cv, mid + 2.5f, 2, w - 4,      h - 2, bCloses, bUp);
        // Pionowa linia separatora miedzy coinami
        Paint sep = new Paint();
        // For example, 16 percent white over the background gives rgb(54, 60, 73) after
        // truncation.
        sep.setColor(blendColor(0xFFFFFFFF, 0xFF101827, 0.16));
        sep.setStrokeWidth(1.2f);
        cv.drawLine(mid, 3, mid, h - 3, sep);
        return bmp;
    }

    private static void drawSparkline(Context ctx, Canvas cv, float x0, float y0, float x1, float y1, double[] closes, boolean up) {
        // n is 0 for null, so a null series and a one-point series both draw nothing.
        int n = closes == null ? 0 : closes.length;
        if (n < 2) return;

        double min = closes[0], max = closes[0];
        for (double c : closes) { if (c < min) min = c; if (c > max) max = c; }
        double range = max - min;
        // A flat series would divide by zero; with range set to 1, every t is 0 and the line runs
        // along the bottom of the plot area.
        if (range == 0) range = 1;

        float w = x1 - x0;
        float h = y1 - y0;
        float[] xs = new float[n];
        float[] ys = new float[n];
        for (int i = 0; i < n; i++) {
            // Points are spread evenly from x0 to x1; for example, 100 closes over 4..296 are
            // about 2.95 px apart.
            xs[i] = x0 + (i * w) / (n - 1);
            double t = (closes[i] - min) / range;
            // t of 1 (the max) maps to y0+3 and t of 0 (the min) maps to y1-3; the value is
            // inverted because canvas y grows downward, so with y0 2 and y1 62 these are 5 and 59.
            ys[i] = y0 + 3 + (h - 6) * (float) (1.0 - t);
        }

        int color = Color.parseColor(up ? "#22c55e" : "#ef4444");
        // Mixes 38 percent of the line color with the background to make the top color of the area
        // gradient.
        int fill  = blendColor(color, 0xFF101827, 0.38);

        // Laguna
        Path area = new Path();
        // The area path starts and ends on the bottom edge y1, so closing it fills everything
        // under the line.
        area.moveTo(xs[0], y1);
        for (int i = 0; i < n; i++) area.lineTo(xs[i], ys[i]);
        area.lineTo(xs[n - 1], y1);
        area.close();
        Paint pa = new Paint();
        // The gradient runs vertically from the tinted fill at y0 to the background at y1, and
        // CLAMP keeps those end colors beyond the bounds.
        pa.setShader(new LinearGradient(0, y0, 0, y1, fill, 0xFF101827, Shader.TileMode.CLAMP));
        cv.drawPath(area, pa);

        // Baseline (pierwsza cena)
        Paint pb = new Paint();
        pb.setColor(blendColor(0xFFFFFFFF, 0xFF101827, 0.22));
        pb.setStrokeWidth(1.2f);
        pb.setPathEffect(new DashPathEffect(new float[]{4, 3}, 0));
        // The dashed line sits at the first close's height, so a line that ends above it shows the
        // series rose over the window.
        float baseY = ys[0];
        cv.drawLine(x0, baseY, x1, baseY, pb);

        // Linia
        Path line = new Path();
        line.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++) line.lineTo(xs[i], ys[i]);
        Paint pl = new Paint();
        pl.setAntiAlias(true);
        pl.setStyle(Paint.Style.STROKE);
        pl.setStrokeWidth(2.4f);
        pl.setStrokeCap(Paint.Cap.ROUND);
        pl.setStrokeJoin(Paint.Join.ROUND);
        pl.setColor(color);
        cv.drawPath(line, pl);

        // Glowing end dot
        float cx = xs[n - 1], cy = ys[n - 1];
        Paint glow = new Paint();
        glow.setAntiAlias(true);
        // Draws rings of radius 7, 5, 3 and 1, largest first, with weights of about 0.156, 0.311,
        // 0.467 and 0.622 of the line color, so each brighter inner ring paints over the ring
        // outside it.
        for (int r = 7; r >= 1; r -= 2) {
            glow.setColor(blendColor(color, 0xFF101827, Math.max(0.12, 1.0 - r / 9.0) * 0.7));
            cv.drawCircle(cx, cy, r, glow);
        }
        Paint dot = new Paint();
        dot.setAntiAlias(true);
        dot.setColor(0xFFFFFFFF);
        // The white core is drawn on top of the glow to mark the newest close.
        cv.drawCircle(cx, cy, 1.8f, dot);

        // Sprite zalezny od trendu ostatnich swiec
        drawMomentumSprite(ctx, cv, x0, y0, x1, y1, cx, cy, closes);
    }

    /**
     * Sprite wybierany wg zmiany ceny wzgledem swiecy sprzed maks. 6 swiec:
     *   - trend <= -4%          → paraglide
     *   - trend -1.5..-4%       → slide (pochylony o 12°)
     *   - trend >= +4%          → moto (pochylony o -6°)
     *   - trend +1.5..+4%       → climb (pochylony o -14°)
     *   - pozostale             → walk
     *
     * Bitmapa pochodzi z drawable bh_{akcja}_0; brak zasobu = brak sprite'a.
     */
    private static void drawMomentumSprite(Context ctx, Canvas cv, float x0, float y0, float x1, float y1,
                                            float cx, float cy, double[] closes) {
        int n = closes == null ? 0 : closes.length;
        if (n < 2) return;

        // Porownaj cene sprzed maks. 6 swiec z obecna cena
        int last = n - 1;
        // Looks back at most 6 candles, and fewer for short series; with 100 closes it compares
        // closes[93] with closes[99].
        int lookback = Math.min(6, last);
        double past = closes[last - lookback];
        double now  = closes[last];
        // Falls back to the newest price, then to 1, only to avoid dividing by zero.
        double denom = past != 0 ? past : (now != 0 ? now : 1);
        double trendPct = ((now - past) / denom) * 100.0;

        String action;
        float tiltDeg = 0f;
        // The branches are tested in this order, so exactly -4.0 is paraglide and exactly +1.5 is
        // climb; for example, past 100 and now 97 give -3.0, which is slide with a 12 degree tilt.
        if (trendPct <= -4.0)         { action = "paraglide"; tiltDeg = 0f; }
        else if (trendPct <= -1.5)    { action = "slide";     tiltDeg = 12f; }
        else if (trendPct >= 4.0)     { action = "moto";      tiltDeg = -6f; }
        else if (trendPct >= 1.5)     { action = "climb";     tiltDeg = -14f; }
        else                          { action = "walk";      tiltDeg = 0f; }

        // Only frame 0 is loaded; a missing drawable returns null and no sprite is drawn.
        Bitmap bmp = loadCachedBitmap(ctx, "bh_" + action + "_0");
        if (bmp == null) return;

        // Punkt zaczepienia przy koncu linii, utrzymany w granicach canvasu
        final float destW = 34f, destH = 35f;
        final float scale = 0.54f;
        // The anchor sits 7 px left of and 1 px below the end dot, clamped to stay at least 7 px
        // from the left edge and between y0+17 and y1-1 vertically.
        float anchorX = Math.max(x0 + 7f, cx - 7f);
        float anchorY = Math.max(y0 + 17f, Math.min(y1 - 1f, cy + 1f));
        // save and restore bracket the rotation, so it does not affect anything drawn later on
        // this canvas.
        cv.save();
        cv.rotate(tiltDeg, anchorX, anchorY);
        // At scale 0.54 the destination is 18.36 by 18.9 px, offset -9.18 and -17.82 from the
        // anchor, so the sprite is centered on anchorX and its bottom sits about 1 px below
        // anchorY.
        drawScaledBitmap(cv, bmp, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG),
                anchorX, anchorY, scale, -17f, -33f, destW, destH);
        cv.restore();
    }

    /** Rysuje cala bitmape w prostokacie (x + offsetX*scale, y + offsetY*scale) o rozmiarze width*scale × height*scale. */
    private static void drawScaledBitmap(Canvas cv, Bitmap bmp, Paint p, float x, float y,
                                          float scale, float offsetX, float offsetY, float width, float height) {
        float left = x + offsetX * scale;
        float top = y + offsetY * scale;
        // A null source rectangle draws the whole bitmap, scaled to fill the destination
        // rectangle.
        cv.drawBitmap(bmp, null, new RectF(left, top, width * scale + left, height * scale + top), p);
    }

    private static Bitmap loadCachedBitmap(Context ctx, String resName) {
        Bitmap hit = BITMAP_CACHE.get(resName);
        if (hit != null) return hit;
        try {
            int resId = ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
            // getIdentifier returns 0 when no drawable has that name; such misses are not cached,
            // so the lookup runs again on every draw.
            if (resId == 0) return null;
            Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), resId);
            // Only successful decodes are stored in the cache.
            if (bmp != null) BITMAP_CACHE.put(resName, bmp);
            return bmp;
        } catch (Exception e) { return null; }
    }

    /* ─── RSI 14 ──────────────────────────────────────────────── */

    private static double computeRsi(double[] closes, int period) {
        int n = closes.length;
        // Too few closes for one full window give the neutral value 50.
        if (n <= period) return 50;
        double gain = 0, loss = 0;
        // Seeds the averages with the plain mean of the first period changes: for period 14, that
        // is closes[1]-closes[0] through closes[14]-closes[13].
        for (int i = 1; i <= period; i++) {
            double ch = closes[i] - closes[i - 1];
            if (ch >= 0) gain += ch; else loss -= ch;
        }
        double avgG = gain / period, avgL = loss / period;
        for (int i = period + 1; i < n; i++) {
            double ch = closes[i] - closes[i - 1];
            double g = ch > 0 ? ch : 0;
            double l = ch < 0 ? -ch : 0;
            // Each newer change moves the average by one period-th; for example, avgG 1.0 with a
            // gain of 2.4 becomes (13+2.4)/14 = 1.1.
            avgG = (avgG * (period - 1) + g) / period;
            avgL = (avgL * (period - 1) + l) / period;
        }
        // Returns 100 when there are no losses, even when gains are also zero; this also avoids
        // dividing by zero below.
        if (avgL == 0) return 100;
        // For example, avgG 1.0 and avgL 0.5 give RS 2 and an RSI of 100-100/3 ≈ 66.7.
        return 100 - 100 / (1 + avgG / avgL);
    }

    /* ─── RSI gauge bitmap ────────────────────────────────────── */

    private static Bitmap buildRsiGaugeBitmap(double rsi, boolean hasData) {
        int w = 140, h = 14;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bmp.eraseColor(0xFF101827);
        Canvas cv = new Canvas(bmp);
        float padY = 4;
        // The track spans the full 140 px width and y 4..10, a 6 px bar with a 3 px corner radius.
        RectF track = new RectF(0, padY, w, h - padY);
        Paint p = new Paint();
        p.setAntiAlias(true);

        if (!hasData) {
            // With no data, the gauge is a plain dark track with no gradient and no knob.
            p.setColor(0xFF1E2A42);
            cv.drawRoundRect(track, 3, 3, p);
            return bmp;
        }

        int segOversold = 0xFF22c55e;
        int segNeutral  = 0xFFEAB308;
        int segOverbought = 0xFFEF4444;

        // The horizontal gradient goes from green at the left edge, through yellow at the middle,
        // to red at the right edge.
        p.setShader(new LinearGradient(0, 0, w, 0,
                new int[]{segOversold, segNeutral, segOverbought},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        cv.drawRoundRect(track, 3, 3, p);

        // Bialy knob z ciemna obwodka
        float knobX = (float) Math.max(3, Math.min(w - 3, (rsi / 100.0) * w));
        // cy is 7, the vertical center of the track.
        float cy = padY + (h - 2 * padY) / 2f;
        Paint ringBg = new Paint();
        ringBg.setAntiAlias(true);
        ringBg.setStyle(Paint.Style.STROKE);
        ringBg.setStrokeWidth(1.2f);
        ringBg.setColor(0xFF101827);
        Paint fill = new Paint();
        fill.setAntiAlias(true);
        fill.setColor(0xFFFFFFFF);
        cv.drawCircle(knobX, cy, 5, fill);
        // The dark ring is stroked after the white fill, so it outlines the knob against the
        // gradient.
        cv.drawCircle(knobX, cy, 5, ringBg);
        return bmp;
    }

    /* ─── Update widget with data ─────────────────────────────── */

    static void updateDoubleWidgetWithData(Context ctx, AppWidgetManager mgr, int id) {
        try {
            String[] aCfg = loadWidgetSettings(ctx, id, "a", "BTCUSDT", "1h");
            String[] bCfg = loadWidgetSettings(ctx, id, "b", "SOLUSDT", "4h");
            // The two fetches run one after the other on the calling thread, each trying both
            // endpoints, so this method blocks until both finish or fail.
            CoinSnapshot aSnap = fetchSnapshot(aCfg[0], aCfg[1]);
            CoinSnapshot bSnap = fetchSnapshot(bCfg[0], bCfg[1]);
            RemoteViews v = new RemoteViews(ctx.getPackageName(), LayoutIds.widget_market_double);
            fillCoinViews(ctx, v, 1, aCfg[0], aCfg[1], aSnap);
            fillCoinViews(ctx, v, 2, bCfg[0], bCfg[1], bSnap);
            // The alarm checks get the same snapshots as the views, which may be null when a fetch
            // failed.
            AlarmNotifier.alertIfTriggered(ctx, id, "a", aCfg[0], aCfg[1], aSnap);
            AlarmNotifier.alertIfTriggered(ctx, id, "b", bCfg[0], bCfg[1], bSnap);
            // A null snapshot counts as up only for the color; its null klines make drawSparkline
            // draw nothing for that half.
            boolean aUp = aSnap == null || aSnap.changePercent >= 0;
            boolean bUp = bSnap == null || bSnap.changePercent >= 0;
            v.setImageViewBitmap(IdIds.sparklineBoth, buildDualSparklineBitmap(ctx,
                    aSnap != null ? aSnap.klines : null, aUp,
                    bSnap != null ? bSnap.klines : null, bUp));
            bindRefreshClick(ctx, v, IdIds.btnRefresh, id);
            bindCycleTimeframeClick(ctx, v, IdIds.coinATF, id, "a");
            bindCycleTimeframeClick(ctx, v, IdIds.coinBTF, id, "b");
            bindAnalyzeClick(ctx, v, IdIds.coinARoot, aCfg[0], aCfg[1], id * 10 + 1);
            bindAnalyzeClick(ctx, v, IdIds.coinBRoot, bCfg[0], bCfg[1], id * 10 + 2);
            mgr.updateAppWidget(id, v);
        } catch (Exception ignored) {}
    }

    static void updateSingleWidgetWithData(Context ctx, AppWidgetManager mgr, int id) {
        try {
            String[] cfg = loadWidgetSettings(ctx, id, null, "BTCUSDT", "1h");
            CoinSnapshot snap = fetchSnapshot(cfg[0], cfg[1]);
            RemoteViews v = new RemoteViews(ctx.getPackageName(), LayoutIds.widget_market_single);
            fillCoinViews(ctx, v, 0, cfg[0], cfg[1], snap);
            bindRefreshClick(ctx, v, IdIds.btnRefresh, id);
            bindCycleTimeframeClick(ctx, v, IdIds.singleTF, id, null);
            bindAnalyzeClick(ctx, v, IdIds.singleRoot, cfg[0], cfg[1], id * 10);
            mgr.updateAppWidget(id, v);
            // Here the alarm check runs after the widget is updated, while the double widget
            // checks before updating.
            AlarmNotifier.alertIfTriggered(ctx, id, null, cfg[0], cfg[1], snap);
        } catch (Exception ignored) {}
    }

    /* ─── Refresh alarm (15 min) ──────────────────────────────── */

    static void scheduleTickAlarm(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, WidgetRefreshReceiver.class);
            i.setAction("pl.veltanex.app.ACTION_WIDGET_TICK");
            // Request code 0 and this action identify the single shared tick alarm; scheduling
            // again reuses the matching PendingIntent, and the new alarm replaces the earlier one.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, pendingIntentFlags());
            long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
            // The first tick comes one interval after scheduling, measured on the elapsed-realtime
            // clock.
            long startAt = SystemClock.elapsedRealtime() + interval;
            // ELAPSED_REALTIME does not wake the device, and inexact repeating lets the system
            // shift or batch deliveries.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, startAt, interval, pi);
        } catch (Exception ignored) {}
    }

    static void cancelTickAlarm(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ctx, WidgetRefreshReceiver.class);
            i.setAction("pl.veltanex.app.ACTION_WIDGET_TICK");
            // The intent is built exactly as in scheduleTickAlarm, so the PendingIntent matches
            // and cancel removes that alarm.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, i, pendingIntentFlags());
            am.cancel(pi);
        } catch (Exception ignored) {}
    }

    /* ─── Intent binders ──────────────────────────────────────── */

    private static void bindAnalyzeClick(Context ctx, RemoteViews v, int viewId, String symbol, String tf, int requestCode) {
        String url = "https://trading.example/?analyze=" + symbol + "&tf=" + tf + "&source=widget";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setPackage limits resolution of the VIEW intent to activities of this app.
        i.setPackage(ctx.getPackageName());
        PendingIntent pi = PendingIntent.getActivity(ctx, requestCode, i, pendingIntentFlags());
        v.setOnClickPendingIntent(viewId, pi);
    }

    private static void bindRefreshClick(Context ctx, RemoteViews v, int viewId, int widgetId) {
        Intent i = new Intent(ctx, WidgetRefreshReceiver.class);
        i.setAction("pl.veltanex.app.ACTION_REFRESH_WIDGET");
        i.putExtra("widget_id", widgetId);
        // The per-widget data URI and request code keep each widget's PendingIntent distinct;
        // extras alone would not, because PendingIntent matching ignores them.
        i.setData(Uri.parse("market-widget://refresh/" + widgetId));
        PendingIntent pi = PendingIntent.getBroadcast(ctx, widgetId, i, pendingIntentFlags());
        v.setOnClickPendingIntent(viewId, pi);
    }

    private static void bindCycleTimeframeClick(Context ctx, RemoteViews v, int viewId, int widgetId, String slot) {
        Intent i = new Intent(ctx, WidgetRefreshReceiver.class);
        i.setAction("pl.veltanex.app.ACTION_CYCLE_TF");
        i.putExtra("widget_id", widgetId);
        if (slot != null) i.putExtra("slot", slot);
        // The single tile uses x in the URI, so slots a and b and the single tile each get their
        // own PendingIntent even though they share the widgetId request code.
        i.setData(Uri.parse("market-widget://cycletf/" + widgetId + "/" + (slot == null ? "x" : slot)));
        PendingIntent pi = PendingIntent.getBroadcast(ctx, widgetId, i, pendingIntentFlags());
        v.setOnClickPendingIntent(viewId, pi);
    }

    /* ─── Shared toggles ──────────────────────────────────────── */

    static void cycleTimeframe(Context ctx, int widgetId, String slot) {
        try {
            String[] all = WidgetConfigActivity.intervals;
            // Slot "b" of the double tile defaults to SOLUSDT 4h, as everywhere it is drawn.
            String[] cfg = "b".equals(slot) ? loadWidgetSettings(ctx, widgetId, slot, "SOLUSDT", "4h")
                    : loadWidgetSettings(ctx, widgetId, slot, "BTCUSDT", "1h");
            // If the saved interval is not in the list, the cycle restarts at the first entry.
            String next = all[0];
            for (int i = 0; i < all.length; i++) {
                // The index wraps around, so the last interval is followed by the first.
                if (all[i].equals(cfg[1])) { next = all[(i + 1) % all.length]; break; }
            }
            // Only the interval changes and the symbol is written back as read; the widget shows
            // the new interval the next time a render reads the prefs.
            saveWidgetSettings(ctx, widgetId, slot, cfg[0], next);
        } catch (Exception ignored) {}
    }

    /* ─── Helpers ─────────────────────────────────────────────── */

    private static String[] loadWidgetSettings(Context ctx, int widgetId, String slot,
                                                String defSymbol, String defTf) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
            // Missing keys return the given defaults; an exception returns both defaults together.
            String symbol = p.getString(prefKey("symbol", widgetId, slot), defSymbol);
            String tf     = p.getString(prefKey("tf",     widgetId, slot), defTf);
            return new String[]{symbol, tf};
        } catch (Exception e) {
            return new String[]{defSymbol, defTf};
        }
    }

    static void saveWidgetSettings(Context ctx, int widgetId, String slot, String symbol, String tf) {
        try {
            SharedPreferences.Editor ed = ctx.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).edit();
            ed.putString(prefKey("symbol", widgetId, slot), symbol);
            ed.putString(prefKey("tf",     widgetId, slot), tf);
            // apply updates the in-memory prefs at once and writes to disk in the background, so a
            // render right after this sees the new values.
            ed.apply();
        } catch (Exception ignored) {}
    }

    static String prefKey(String kind, int widgetId, String slot) {
        // For example, ("tf", 42, "a") gives tf_42_a and ("tf", 42, null) gives tf_42, matching
        // the key scheme in the class comment.
        return kind + "_" + widgetId + (slot == null ? "" : "_" + slot);
    }

    private static int blendColor(int a, int b, double alpha) {
        // alpha is the weight of color a, clamped to 0..1: 1 gives a and 0 gives b.
        double t = Math.max(0, Math.min(1, alpha));
        double inv = 1 - t;
        // The alpha bytes are ignored; Color.rgb returns an opaque color, and each channel is
        // truncated toward zero.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return Color.rgb((int) (ar * t + br * inv), (int) (ag * t + bg * inv), (int) (ab * t + bb * inv));
    }

    static int pendingIntentFlags() {
        // From API 31 (S) a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there; FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
