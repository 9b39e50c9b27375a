/*
 * Draws the streak card. onUpdate reads the cached summary once and applies the same views to
 * every widget id. buildViews fills in the current and best streak or, when there is no data, a
 * dash and the empty hint. Every variant wires the whole card to open MainActivity.
 */
package com.torrarel.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/** Home-screen widget: check-in streak + best streak. */
public class StreakWidget extends AppWidgetProvider {

    /**
     * Differs from CaloriesWidget's 3002, so the two widgets' open-app PendingIntents stay
     * separate.
     */
    private static final int REQ_OPEN = 3001;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        RemoteViews views = buildViews(ctx, WidgetUpdater.readSummary(ctx));
        for (int id : ids) mgr.updateAppWidget(id, views);
    }

    public static RemoteViews buildViews(Context ctx, WidgetUpdater.Summary s) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_streak);

        // Unlike the calories card, no target is needed, so hasData alone picks the view; a streak
        // of 0 still shows as "0", not a dash.
        if (s.hasData) {
            views.setTextViewText(R.id.widget_streak_number, String.valueOf(s.streak));
            views.setTextViewText(R.id.widget_streak_best, "best: " + s.bestStreak);
            views.setViewVisibility(R.id.widget_streak_empty, View.GONE);
        } else {
            views.setTextViewText(R.id.widget_streak_number, "–");
            views.setTextViewText(R.id.widget_streak_best, "");
            views.setViewVisibility(R.id.widget_streak_empty, View.VISIBLE);
        }

        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(ctx, REQ_OPEN, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
