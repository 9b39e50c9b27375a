/*
 * Robolectric tests for the streak, calories and weight home-screen widgets. Each test first
 * places one of each through ShadowAppWidgetManager, then feeds a JSON summary either through the
 * bridge's saveSummary or by writing it to SharedPreferences and calling WidgetUpdater.refreshAll.
 * Assertions read the inflated widget views back: text, visibility, the calories progress bar and
 * the weight chart bitmap. Native graphics mode is used so the chart bitmap has real pixels that
 * can be checked.
 */
package com.torrarel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The three widgets, placed the way a launcher places them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * Expected values follow from these numbers: 650 left of a 2000 target is 32.5%, shown as
     * progress 33; the series goes from 82 kg to 81 kg, skipping the day without kg, so the change
     * of −1 kg shows as "-2.2 lb".
     */
    private static final String SUMMARY = "{\"streak\":4,\"bestStreak\":9,\"maxCal\":2000,\"eatenCal\":1350,"
            + "\"caloriesLeft\":650,\"weightLb\":180.2,\"weightSeries\":[{\"d\":\"2026-12-14\",\"kg\":82},"
            + "{\"d\":\"2026-12-15\"},{\"d\":\"2026-12-16\",\"kg\":81}],\"firstDay\":\"2026-12-01\"}";

    private Application app;
    private AppWidgetManager manager;
    private ShadowAppWidgetManager widgets;
    /**
     * App widget ids returned by createWidget, one per provider.
     */
    private int streak, calories, weight;

    @Before
    public void placeOneOfEach() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        widgets = shadowOf(manager);
        streak = widgets.createWidget(StreakWidget.class, R.layout.widget_streak);
        calories = widgets.createWidget(CaloriesWidget.class, R.layout.widget_calories);
        weight = widgets.createWidget(WeightWidget.class, R.layout.widget_weight);
    }

    private String text(int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private int visibility(int widget, int id) {
        return widgets.getViewFor(widget).findViewById(id).getVisibility();
    }

    private Bitmap chart() {
        ImageView chart = widgets.getViewFor(weight).findViewById(R.id.widget_weight_chart);
        return ((BitmapDrawable) chart.getDrawable()).getBitmap();
    }

    /**
     * Writes the summary where the bridge would store it and repaints every widget without
     * launching the activity.
     */
    private void show(String json) {
        app.getSharedPreferences(ReminderScheduler.PREFS, 0).edit()
                .putString(WidgetUpdater.KEY_SUMMARY, json).commit();
        WidgetUpdater.refreshAll(app);
    }

    @Test
    public void theSummaryFromThePageRepaintsAllThree() {
        // Before any summary, each widget shows its placeholder or empty state.
        assertEquals("–", text(streak, R.id.widget_streak_number));
        assertEquals(View.VISIBLE, visibility(streak, R.id.widget_streak_empty));
        assertEquals(View.VISIBLE, visibility(calories, R.id.widget_cal_empty));
        assertEquals(View.GONE, visibility(weight, R.id.widget_weight_chart));

        ((MainActivity.NativeBridge) MainActivityTest.web(MainActivityTest.launch())
                .getJavascriptInterface("TrendlineNative")).saveSummary(SUMMARY);

        assertEquals("4", text(streak, R.id.widget_streak_number));
        assertEquals("best: 9", text(streak, R.id.widget_streak_best));
        assertEquals(View.GONE, visibility(streak, R.id.widget_streak_empty));
        assertEquals("650", text(calories, R.id.widget_cal_left));
        assertEquals(33, ((ProgressBar) widgets.getViewFor(calories).findViewById(R.id.widget_cal_bar)).getProgress());
        assertEquals("1350 eaten · 2000 target", text(calories, R.id.widget_cal_detail));
        assertEquals(View.GONE, visibility(calories, R.id.widget_cal_empty));
        assertEquals("180.2 lb", text(weight, R.id.widget_weight_now));
        assertEquals("-2.2 lb", text(weight, R.id.widget_weight_change));
        assertEquals(View.VISIBLE, visibility(weight, R.id.widget_weight_chart));
        assertEquals(View.GONE, visibility(weight, R.id.widget_weight_empty));
        // Without size options the chart is drawn at 640 by 200 pixels.
        assertEquals(640, chart().getWidth());
        assertEquals(200, chart().getHeight());
        assertEquals(0xFFE3A82B, chart().getPixel(8, 26));
    }

    @Test
    public void caloriesClampAtZeroOverTargetAndNeedATarget() {
        // Eating 2350 of 2000 leaves −350, which is shown as 0 with an empty bar, while the detail
        // line keeps the raw numbers.
        show("{\"maxCal\":2000,\"eatenCal\":2350,\"caloriesLeft\":-350}");
        assertEquals("0", text(calories, R.id.widget_cal_left));
        assertEquals(0, ((ProgressBar) widgets.getViewFor(calories).findViewById(R.id.widget_cal_bar)).getProgress());
        assertEquals("2350 eaten · 2000 target", text(calories, R.id.widget_cal_detail));
        // A target of 0 counts as no data, so the empty state is shown.
        show("{\"maxCal\":0,\"eatenCal\":100}");
        assertEquals("–", text(calories, R.id.widget_cal_left));
        assertEquals(View.VISIBLE, visibility(calories, R.id.widget_cal_empty));
    }

    @Test
    public void weightGainHasAPlusSignAndNoValidWeightLeavesTheChartTransparent() {
        // A weight of 0 shows the dash, but the change still comes from the series: 80 kg to 81 kg
        // is +1 kg, shown as "+2.2 lb".
        show("{\"weightLb\":0,\"weightSeries\":[{\"d\":\"a\",\"kg\":80},{\"d\":\"b\",\"kg\":81}]}");
        assertEquals("–", text(weight, R.id.widget_weight_now));
        assertEquals("+2.2 lb", text(weight, R.id.widget_weight_change));

        // With no kg in any series entry there is no change text, and the chart stays visible but
        // blank.
        show("{\"weightLb\":180,\"weightSeries\":[{\"d\":\"a\"},{\"d\":\"b\"}]}");
        assertEquals("", text(weight, R.id.widget_weight_change));
        assertEquals(View.VISIBLE, visibility(weight, R.id.widget_weight_chart));
        Bitmap empty = chart();
        // Samples every fourth pixel in each direction, and each one must be fully transparent.
        for (int x = 0; x < empty.getWidth(); x += 4) {
            for (int y = 0; y < empty.getHeight(); y += 4) assertEquals(0, empty.getPixel(x, y));
        }
    }

    @Test
    public void aResizedWeightWidgetRedrawsAtItsOwnSize() {
        show(SUMMARY);
        // Minimum size in dp; the chart is expected at that width and 0.6 of that height,
        // converted to pixels with the display density.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
        manager.updateAppWidgetOptions(weight, options);
        // The options-changed broadcast is delivered straight to the weight widget's provider, so
        // its own resize handling is what redraws the chart.
        widgets.getAppWidgetProviderFor(weight).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, weight)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(300 * density), chart().getWidth());
        assertEquals(Math.round(200 * density * 0.6f), chart().getHeight());
    }

    @Test
    public void aTapOnAnyWidgetOpensTheApp() {
        // getNextStartedActivity takes each started intent off the queue, so every widget's click
        // is checked on its own.
        for (int widget : new int[]{streak, calories, weight}) {
            widgets.getViewFor(widget).findViewById(R.id.widget_root).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
