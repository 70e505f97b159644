/*
 * Home-screen provider for the double market tile. onUpdate draws a placeholder for each widget id
 * at once, then loads its data on a separate thread. It keeps the shared tick alarm scheduled.
 * onDisabled cancels the alarm only when WidgetRenderer reports no active widgets.
 */
package pl.veltanex.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class MarketWidgetDoubleProvider extends AppWidgetProvider {


    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An exception ends the loop for the remaining ids and skips scheduleTickAlarm, with
        // nothing reported.
        try {
            for (int appWidgetId : appWidgetIds) {
                WidgetRenderer.renderDoublePlaceholder(context, appWidgetManager, appWidgetId);
                new Thread(() -> WidgetRenderer.updateDoubleWidgetWithData(context, appWidgetManager, appWidgetId)).start();
            }
            WidgetRenderer.scheduleTickAlarm(context);
        } catch (Exception e) {
        }
    }

    public void onEnabled(Context context) {
        WidgetRenderer.scheduleTickAlarm(context);
    }

    public void onDisabled(Context context) {
        if (!WidgetRenderer.hasActiveWidgets(context)) {
            WidgetRenderer.cancelTickAlarm(context);
        }
    }

}
