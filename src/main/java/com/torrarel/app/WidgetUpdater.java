/*
 * Loads the widget summary JSON from the "trendline" shared preferences into a Summary and pushes
 * fresh RemoteViews to the streak, calories and weight widget providers. readSummary always
 * returns a Summary, never null, and sets hasData only after a full successful parse. refreshAll
 * reads it once, hands the same instance to each provider's buildViews, and updateProvider then
 * applies each result to every placed widget of that class.
 */
package com.torrarel.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single source of truth for widget refreshes. Reads the saved JSON summary,
 * then pushes static RemoteViews updates to each provider.
 *
 * The summary carries a `weightSeries` array (missing kg parsed as NaN) so the
 * line-graph widget can render.
 */
public final class WidgetUpdater {
    /**
     * Key under which the summary JSON is stored in the "trendline" preferences file that
     * readSummary opens.
     */
    public static final String KEY_SUMMARY = "widget_summary";

    private WidgetUpdater() {}

    /** Weight sample for the line graph: date label + kg (NaN when missing). */
    public static final class WeightPoint {
        public final String date;
        /**
         * NaN when the entry has no kg or its value is not numeric, since optDouble then returns
         * the given fallback.
         */
        public final double kg;
        public WeightPoint(String date, double kg) { this.date = date; this.kg = kg; }
    }

    /** Parsed widget summary. */
    public static final class Summary {
        public int streak = 0;
        public int bestStreak = 0;
        public int caloriesLeft = 0;
        public int maxCal = 0;
        public int eatenCal = 0;
        /**
         * Kept in pounds, while series values are kg; WeightWidget converts the latter.
         */
        public double weightLb = 0;
        public String firstDay = "";
        public String todayStatus = "";
        public final List<WeightPoint> series = new ArrayList<>();
        public boolean hasData = false;
    }

    /** Parse the most recently saved summary, or an empty Summary. */
    public static Summary readSummary(Context ctx) {
        Summary out = new Summary();
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(
                    ReminderScheduler.PREFS, Context.MODE_PRIVATE);
            String json = prefs.getString(KEY_SUMMARY, null);
            // A missing or empty stored string returns the defaults with hasData false, the same
            // result as a parse failure.
            if (json == null || json.length() == 0) return out;
            JSONObject o = new JSONObject(json);
            out.streak = o.optInt("streak", 0);
            out.bestStreak = o.optInt("bestStreak", 0);
            out.caloriesLeft = o.optInt("caloriesLeft", 0);
            out.maxCal = o.optInt("maxCal", 0);
            out.eatenCal = o.optInt("eatenCal", 0);
            out.weightLb = o.optDouble("weightLb", 0);
            out.firstDay = o.optString("firstDay", "");
            out.todayStatus = o.optString("todayStatus", "");
            JSONArray arr = o.optJSONArray("weightSeries");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject e = arr.optJSONObject(i);
                    // Non-object array entries are skipped, so series indexes may not line up with
                    // positions in the stored array.
                    if (e == null) continue;
                    out.series.add(new WeightPoint(
                            e.optString("d", ""),
                            e.optDouble("kg", Double.NaN)));
                }
            }
            // Set last, so any exception above leaves it false, while fields already parsed keep
            // their values.
            out.hasData = true;
        } catch (Exception ignored) {
            // Malformed JSON -> leave hasData false (empty placeholder).
        }
        return out;
    }

    /** Re-render all three widgets from the saved summary. */
    public static void refreshAll(Context ctx) {
        Summary s = readSummary(ctx);
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // Each provider gets one RemoteViews shared by all its widget ids; for WeightWidget that
        // means the fixed-size chart.
        updateProvider(ctx, mgr, StreakWidget.class,    StreakWidget.buildViews(ctx, s));
        updateProvider(ctx, mgr, CaloriesWidget.class, CaloriesWidget.buildViews(ctx, s));
        updateProvider(ctx, mgr, WeightWidget.class,    WeightWidget.buildViews(ctx, s));
    }

    private static void updateProvider(Context ctx, AppWidgetManager mgr,
                                      Class<?> providerClass, RemoteViews views) {
        // Exceptions are caught per provider so a failure in one class does not stop the remaining
        // updates; a provider with no placed widgets gets an empty id array and nothing happens.
        try {
            ComponentName c = new ComponentName(ctx, providerClass);
            int[] ids = mgr.getAppWidgetIds(c);
            for (int id : ids) mgr.updateAppWidget(id, views);
        } catch (Exception ignored) {
            // Failures for a single provider are ignored.
        }
    }
}
