/*
 * Handles the app's widget broadcasts: cycling a widget's timeframe, refreshing a single widget,
 * or, when no widget id is given, refreshing every placed widget. Cycling and an immediate redraw
 * run on the calling thread, then goAsync keeps the broadcast alive while a background thread
 * redraws with data and finishes the pending result when it is done.
 */
package pl.veltanex.app;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Obsługuje odświeżanie widżetów oraz cykl interwałów.
 */
public class WidgetRefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        // A missing "widget_id" extra reads as -1, which means all widgets are refreshed rather
        // than one.
        final int widgetId  = intent.getIntExtra("widget_id", -1);
        final String slot = intent.getStringExtra("slot");

        try {
            // The cycle runs before the updateWidget call below, so that immediate redraw comes
            // after the timeframe change.
            if ("pl.veltanex.app.ACTION_CYCLE_TF".equals(action) && widgetId != -1) {
                WidgetRenderer.cycleTimeframe(context, widgetId, slot);
            }

            if (("pl.veltanex.app.ACTION_REFRESH_WIDGET".equals(action)
                    || "pl.veltanex.app.ACTION_CYCLE_TF".equals(action))
                    && widgetId != -1) {
                WidgetRenderer.updateWidget(context, AppWidgetManager.getInstance(context), widgetId);
            }
        } catch (Exception ignored) {}

        // The background refresh below runs for every broadcast, whatever its action, after the
        // synchronous handling above.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();

        new Thread(() -> {
            try {
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);

                if (widgetId != -1) {
                    refreshWidget(context, mgr, widgetId);
                } else {
                    int[] singleIds = mgr.getAppWidgetIds(
                            new ComponentName(context, MarketWidgetProvider.class));
                    for (int id : singleIds)
                        WidgetRenderer.updateSingleWidgetWithData(context, mgr, id);

                    int[] dualIds = mgr.getAppWidgetIds(
                            new ComponentName(context, MarketWidgetDoubleProvider.class));
                    for (int id : dualIds)
                        WidgetRenderer.updateDoubleWidgetWithData(context, mgr, id);
                }
            } catch (Exception ignored) {
            } finally {
                // Called in finally so the broadcast is released even if a refresh throws.
                pendingResult.finish();
            }
        }).start();
    }

    private boolean containsId(int[] ids, int widgetId) {
        for (int id : ids) if (id == widgetId) return true;
        return false;
    }

    private void refreshWidget(Context context, AppWidgetManager manager, int widgetId) {
        try {
            manager.getAppWidgetInfo(widgetId);
        } catch (Exception ignored) {}

        ComponentName single = new ComponentName(context, MarketWidgetProvider.class);
        ComponentName dual   = new ComponentName(context, MarketWidgetDoubleProvider.class);
        int[] singleIds = manager.getAppWidgetIds(single);
        int[] dualIds   = manager.getAppWidgetIds(dual);

        // The id is checked against the single provider first; an id that belongs to neither
        // provider is skipped without any update.
        boolean isSingle = containsId(singleIds, widgetId);
        boolean isDual   = containsId(dualIds,   widgetId);

        if (isSingle)
            WidgetRenderer.updateSingleWidgetWithData(context, manager, widgetId);
        else if (isDual)
            WidgetRenderer.updateDoubleWidgetWithData(context, manager, widgetId);
    }
}
