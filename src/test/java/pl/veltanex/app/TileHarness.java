/*
 * Shared base for the tile tests. Before each test it starts one KlinesServer per temporary folder
 * and publishes their addresses as the binance.api and mexc.api system properties, stopping the
 * servers after the test. Helpers write candle files, bind widget ids to a provider in the shadow
 * AppWidgetManager, deliver broadcasts, and read the tiles' views back through that shadow. await
 * polls because the tiles load in the background. find also serves the alarm and update screen
 * tests.
 */
package pl.veltanex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import exchange.KlinesServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Home-screen tiles bound in Robolectric's widget manager, fed by two klines stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class TileHarness {

    /** 7 gains of 2 and 7 losses of 1: RSI 100 - 100 / (1 + 1 / 0.5) = 66.7; 108 to 107 is -0.93%. */
    static final double[] CLOSES = {100, 102, 101, 103, 102, 104, 103, 105, 104, 106, 105, 107, 106, 108, 107};

    /**
     * New folders for every test, so candles written in one test never reach another.
     */
    @Rule public TemporaryFolder folders = new TemporaryFolder();

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    File binanceFolder;
    File mexcFolder;
    private final List<KlinesServer> servers = new ArrayList<>();
    /**
     * Ids handed out by bind, counting up from 11 within a test.
     */
    private int nextId = 11;

    @Before
    public void startExchanges() throws Exception {
        binanceFolder = folders.newFolder("binance");
        mexcFolder = folders.newFolder("mexc");
        System.setProperty("binance.api", serve(binanceFolder));
        System.setProperty("mexc.api", serve(mexcFolder));
    }

    private String serve(File folder) throws Exception {
        KlinesServer server = new KlinesServer(folder, 0);
        // Kept so stopExchanges can stop each server this test started.
        servers.add(server);
        return server.address();
    }

    @After
    public void stopExchanges() {
        for (KlinesServer server : servers) server.stop();
    }

    /** Writes the candles the stand-in serves, one kline per line with the close at element 4. */
    static void candles(File folder, String name, double... closes) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < closes.length; i++) {
            lines.append("[").append(i).append(",\"0\",\"0\",\"0\",\"").append(closes[i]).append("\",\"0\",0]\n");
        }
        // writeString replaces any earlier file, which is how the refresh test changes the served
        // candles.
        Files.writeString(new File(folder, name).toPath(), lines);
    }

    int bind(Class<?> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        // Registers the provider at the next id. The returned id lets the test send to and read
        // from that tile.
        widgets.addBoundWidget(nextId, info);
        return nextId++;
    }

    /** Delivers a widget broadcast to the provider alone, as the widget host does. */
    void send(AppWidgetProvider provider, String action, int... ids) {
        // Calling onReceive directly skips broadcast routing, and idling then runs what the
        // provider posted to the main looper.
        provider.onReceive(app, new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int widgetId, int viewId) {
        View tile = widgets.getViewFor(widgetId);
        // An unrendered tile reads as empty text instead of failing, so await can keep polling.
        return tile == null ? "" : ((TextView) tile.findViewById(viewId)).getText().toString();
    }

    /** Waits, bounded, for the tile's background load to show the expected text. */
    void await(int widgetId, int viewId, String expected) throws InterruptedException {
        // Each 20 ms round idles the main looper, where the load's result reaches the tile, then
        // rechecks. It gives up after 20 seconds with the tile's current text in the failure
        // message.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (expected.equals(text(widgetId, viewId))) return;
        }
        fail("tile " + widgetId + " shows " + text(widgetId, viewId) + ", not " + expected);
    }

    void click(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        // Idling delivers what the click's pending intent sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Bitmap image(int widgetId, int viewId) {
        // Throws ClassCastException if the image view holds any drawable other than a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(widgetId).findViewById(viewId)).getDrawable()).getBitmap();
    }

    /** The text views under root that show exactly this text, in layout order. */
    static List<TextView> find(View root, String text) {
        List<TextView> found = new ArrayList<>();
        // Depth-first with each parent before its children, so matches come in layout order, and
        // the root itself can match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) found.add((TextView) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }
}
