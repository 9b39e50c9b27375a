/*
 * Draws the remaining-calories card from the cached summary. onUpdate builds one RemoteViews and
 * pushes that same instance to every placed widget id. buildViews is static, so other code can
 * render the card without a provider instance.
 */
package com.torrarel.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/** Home-screen widget: a remaining-calories card. */
public class CaloriesWidget extends AppWidgetProvider {

    /**
     * Differs from StreakWidget's 3001, so the two widgets' open-app PendingIntents stay separate.
     */
    private static final int REQ_OPEN = 3002;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        RemoteViews views = buildViews(ctx, WidgetUpdater.readSummary(ctx));
        for (int id : ids) mgr.updateAppWidget(id, views);
    }

    public static RemoteViews buildViews(Context ctx, WidgetUpdater.Summary s) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_calories);

        // The maxCal > 0 check guards the percentage division below; a zero or negative target
        // falls through to the empty card.
        if (s.hasData && s.maxCal > 0) {
            int left = Math.max(0, s.caloriesLeft);
            views.setTextViewText(R.id.widget_cal_left, String.valueOf(left));
            // Percent of the target still left, rounded: 650 left of 2000 gives 32.5, which rounds
            // to 33. A negative caloriesLeft has already been clamped to 0, so an overshot day
            // shows an empty bar.
            int pct = (int) Math.round(left * 100.0 / s.maxCal);
            views.setProgressBar(R.id.widget_cal_bar, 100, pct, false);
            views.setTextViewText(R.id.widget_cal_detail, s.eatenCal + " eaten · " + s.maxCal + " target");
            views.setViewVisibility(R.id.widget_cal_empty, View.GONE);
        } else {
            views.setTextViewText(R.id.widget_cal_left, "–");
            views.setProgressBar(R.id.widget_cal_bar, 100, 0, false);
            views.setTextViewText(R.id.widget_cal_detail, "");
            views.setViewVisibility(R.id.widget_cal_empty, View.VISIBLE);
        }

        // Both branches wire the whole card to open the app, so even the empty card is tappable.
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(ctx, REQ_OPEN, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
