/*
 * Home-screen provider for the single market tile. Each widget id first gets a placeholder drawn,
 * then its data loads on its own background thread. The shared tick alarm is scheduled on update
 * and on enable. It is cancelled on disable only when WidgetRenderer finds no active widgets.
 */
package pl.veltanex.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class MarketWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Any exception ends the loop for the later ids and skips scheduleTickAlarm, and it is
        // silently ignored.
        try {
            for (int appWidgetId : appWidgetIds) {
                WidgetRenderer.renderSinglePlaceholder(context, appWidgetManager, appWidgetId);
                // Each thread captures its own appWidgetId, so the widgets load independently of
                // each other.
                new Thread(() -> WidgetRenderer.updateSingleWidgetWithData(context, appWidgetManager, appWidgetId)).start();
            }
            WidgetRenderer.scheduleTickAlarm(context);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onEnabled(Context context) {
        WidgetRenderer.scheduleTickAlarm(context);
    }

    @Override
    public void onDisabled(Context context) {
        if (!WidgetRenderer.hasActiveWidgets(context)) {
            WidgetRenderer.cancelTickAlarm(context);
        }
    }

}
