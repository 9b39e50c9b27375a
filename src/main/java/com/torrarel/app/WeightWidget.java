/*
 * Renders the home-screen weight widget. onUpdate and onAppWidgetOptionsChanged both read the
 * saved summary through WidgetUpdater.readSummary and rebuild views for each widget id, while
 * WidgetUpdater.refreshAll uses the public two-argument buildViews, which has no widget size. The
 * private buildViews fills in the current-weight and change text, picks a bitmap size and calls
 * renderChart to draw the series; with no data it hides the chart and shows the empty view
 * instead. Every build attaches the same tap intent that opens MainActivity.
 */
package com.torrarel.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Weight line-graph widget. Draws the weight series as a line graph on-device:
 * we rasterize an ARGB_8888 bitmap via Canvas and hand it to
 * RemoteViews.setImageViewBitmap. Tapping the widget opens MainActivity.
 */
public class WeightWidget extends AppWidgetProvider {
    private static final int GOLD = 0xFFE3A82B;
    /**
     * Request code for the tap PendingIntent; every widget and every rebuild uses the same code
     * and intent, so FLAG_UPDATE_CURRENT keeps reusing one PendingIntent.
     */
    private static final int REQ_OPEN = 3003;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The summary is read once and shared by all ids in this batch; each id still gets its own
        // RemoteViews because the bitmap size depends on that id's options.
        WidgetUpdater.Summary s = WidgetUpdater.readSummary(ctx);
        for (int id : ids) {
            mgr.updateAppWidget(id, buildViews(ctx, s, mgr, id));
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr,
                                          int id, Bundle newOptions) {
        // Widget resized on the launcher grid — re-rasterize at the new size.
        WidgetUpdater.Summary s = WidgetUpdater.readSummary(ctx);
        mgr.updateAppWidget(id, buildViews(ctx, s, mgr, id));
    }

    /**
     * Entry point without widget options: the null manager and id 0 make the private overload fall
     * back to a fixed 640x200 bitmap, so views pushed through here use that size for every widget
     * of this class.
     */
    public static RemoteViews buildViews(Context ctx, WidgetUpdater.Summary s) {
        return buildViews(ctx, s, null, 0);
    }

    private static RemoteViews buildViews(Context ctx, WidgetUpdater.Summary s,
                                          AppWidgetManager mgr, int appWidgetId) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_weight);

        // Both checks are needed because hasData is true after any successful parse, even when
        // weightSeries was missing or empty.
        if (s.hasData && !s.series.isEmpty()) {
            double first = firstValid(s);
            double last = lastValid(s);
            // Current weight comes straight from weightLb, not from the series; zero (the parse
            // default) or a negative value shows a dash.
            if (s.weightLb > 0) {
                v.setTextViewText(R.id.widget_weight_now,
                        String.format("%.1f lb", s.weightLb));
            } else {
                v.setTextViewText(R.id.widget_weight_now, "–");
            }
            if (!Double.isNaN(first) && !Double.isNaN(last)) {
                // Series values are kg and are converted to pounds; e.g. first 80.0 and last 79.0
                // kg give -2.2 lb, where the minus comes from the format, only positive values get
                // an explicit plus, and zero prints as 0.0 lb.
                double deltaLb = (last - first) * 2.20462;
                String sign = deltaLb > 0 ? "+" : "";
                v.setTextViewText(R.id.widget_weight_change,
                        sign + String.format("%.1f lb", deltaLb));
            } else {
                v.setTextViewText(R.id.widget_weight_change, "");
            }
            v.setViewVisibility(R.id.widget_weight_empty, View.GONE);
            v.setViewVisibility(R.id.widget_weight_chart, View.VISIBLE);

            // Rasterize at the widget's reported size so the graph fills the
            // available space; without widget options use a fixed size.
            int wPx, hPx;
            // Id 0 is treated as "no widget", which is what the public overload passes.
            if (mgr != null && appWidgetId != 0) {
                Bundle opts = mgr.getAppWidgetOptions(appWidgetId);
                int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
                int minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
                float density = ctx.getResources().getDisplayMetrics().density;
                wPx = Math.round(minW * density);
                // Height uses 60% of the reported minimum; e.g. 250x120 dp at density 2.0 gives
                // 500x144 px, both inside the clamps of 200–900 px wide and 80–400 px high.
                hPx = Math.round(minH * density * 0.60f);
                wPx = Math.min(900, Math.max(200, wPx));
                hPx = Math.min(400, Math.max(80, hPx));
            } else {
                wPx = 640;
                hPx = 200;
            }
            Bitmap bmp = renderChart(s, wPx, hPx);
            v.setImageViewBitmap(R.id.widget_weight_chart, bmp);
        } else {
            v.setTextViewText(R.id.widget_weight_now, "–");
            v.setTextViewText(R.id.widget_weight_change, "");
            v.setViewVisibility(R.id.widget_weight_chart, View.GONE);
            v.setViewVisibility(R.id.widget_weight_empty, View.VISIBLE);
        }

        // Tap anywhere → open MainActivity.
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, REQ_OPEN, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.widget_root, pi);
        return v;
    }

    /**
     * Returns the earliest non-NaN kg, or NaN when the series is empty or has no reading;
     * lastValid mirrors this scanning from the end.
     */
    private static double firstValid(WidgetUpdater.Summary s) {
        for (WidgetUpdater.WeightPoint p : s.series) if (!Double.isNaN(p.kg)) return p.kg;
        return Double.NaN;
    }

    private static double lastValid(WidgetUpdater.Summary s) {
        for (int j = s.series.size() - 1; j >= 0; j--) {
            WidgetUpdater.WeightPoint p = s.series.get(j);
            if (!Double.isNaN(p.kg)) return p.kg;
        }
        return Double.NaN;
    }

    /**
     * Render the line graph bitmap entirely with Canvas. If there is no valid
     * weight the bitmap is left transparent.
     */
    static Bitmap renderChart(WidgetUpdater.Summary s, int w, int h) {
        // A fresh bitmap of w by h; callers keep both positive through the clamps or the fixed
        // size.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.TRANSPARENT);

        final int n = s.series.size();
        // Min and max skip NaN days; if none are valid, min stays at MAX_VALUE, which the next
        // check uses as the nothing-to-plot signal.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (WidgetUpdater.WeightPoint p : s.series) {
            if (Double.isNaN(p.kg)) continue;
            min = Math.min(min, p.kg);
            max = Math.max(max, p.kg);
        }
        // Past this check at least one point is valid; a single value or a flat series such as all
        // 70.0 kg is then widened to 69.5–70.5, so the later divide by max - min never hits zero.
        if (min == Double.MAX_VALUE) {
            return bmp; // nothing valid to plot — leave transparent
        }
        // Widen a nearly flat range so the plot has a usable vertical scale.
        if (max - min < 0.5) { max = min + 0.5; min -= 0.5; }

        // Top and bottom padding leave room for the max and min labels drawn at padT - 6 and h -
        // 6; e.g. h 200 leaves plotH 148, and w 640 leaves plotW 624.
        float padL = 8f, padR = 8f, padT = 26f, padB = 26f;
        float plotW = w - padL - padR, plotH = h - padT - padB;

        // Gridline paint.
        Paint grid = new Paint();
        grid.setColor(0xFF333230);
        grid.setStrokeWidth(1f);

        // Main gold line + dots.
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(GOLD);
        // Stroke width and dot radius scale with width but never drop below 3 and 5 px; label text
        // scales with height with a 22 px floor.
        line.setStrokeWidth(Math.max(3f, w / 220f));
        line.setStyle(Paint.Style.STROKE);
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(GOLD);
        dot.setStyle(Paint.Style.FILL);
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(0xFFF2EFE6);
        label.setTextSize(Math.max(22f, h / 7f));

        float px = 0f, py = 0f;
        boolean started = false;
        for (int i = 0; i < n; i++) {
            WidgetUpdater.WeightPoint p = s.series.get(i);
            // x is computed before the NaN check so missing days still keep their slot on the
            // axis; e.g. n 5 and plotW 624 put index 2 at 8 + 2*624/4 = 320, and a lone point is
            // centred.
            float x = (n == 1) ? (padL + plotW / 2f) : (padL + (i * plotW / (n - 1)));
            if (Double.isNaN(p.kg)) {
                // Skip days with no weight reading; the line joins the neighbours.
                continue;
            }
            // Heavier weights sit higher: with min 70, max 72 and plotH 148, a 71 kg point lands
            // at 26 + 0.5*148 = 100.
            float y = padT + (float) ((max - p.kg) / (max - min)) * plotH;
            // Each valid point links to the previous valid one, so a NaN gap is bridged by a
            // single straight segment.
            if (started) {
                c.drawLine(px, py, x, y, line);
            }
            c.drawCircle(x, y, Math.max(5f, w / 130f), dot);
            px = x; py = y; started = true;
        }

        // Max/min lb labels at the top and bottom left.
        String topLbl = String.format("%.1f lb", max * 2.20462);
        // Labels show the possibly widened range converted from kg to pounds, not the raw
        // extremes.
        String botLbl = String.format("%.1f lb", min * 2.20462);
        c.drawText(topLbl, padL, padT - 6, label);
        c.drawText(botLbl, padL, h - 6, label);
        return bmp;
    }
}
