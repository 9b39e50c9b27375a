/*
 * Turns the saved reminder times into two one-shot AlarmManager alarms aimed at ReminderReceiver.
 * schedule reads both HH:mm strings from prefs and hands each slot to scheduleOne. scheduleOne
 * computes the next future occurrence of that time and arms it. pendingIntent builds the same
 * broadcast both for arming and for cancelling, so rescheduling replaces an alarm rather than
 * adding one.
 */
package com.torrarel.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Schedules the two daily reminders (morning + evening check-in) via
 * AlarmManager.setAndAllowWhileIdle. The alarms do not repeat, so
 * ReminderReceiver re-arms them on every fire.
 *
 * Two times live in one shared-prefs store ("trendline"):
 *   alarm_am = "HH:mm" (24h)  → morning slot
 *   alarm_pm = "HH:mm" (24h)  → evening slot
 * Defaults 06:00 / 21:00. They are mirrored in by MainActivity.NativeBridge
 * from the page's saveSummary() payload.
 */
public final class ReminderScheduler {

    public static final String PREFS = "trendline";
    public static final String KEY_AM = "alarm_am";
    public static final String KEY_PM = "alarm_pm";
    /**
     * An absent value means on; every reader defaults it to true.
     */
    public static final String KEY_ENABLED = "reminders_enabled";
    // Independent daily throttle per kind (key = the date the kind last fired).
    public static final String KEY_LAST_AM = "last_reminder_am";
    public static final String KEY_LAST_PM = "last_reminder_pm";

    public static final String DEFAULT_AM = "06:00";
    public static final String DEFAULT_PM = "21:00";

    // Intent/extra keys for the receiver.
    public static final String ACTION_REMINDER = "com.torrarel.app.REMINDER";
    public static final String EXTRA_KIND = "reminder_kind";
    public static final String EXTRA_OPEN_CHECKIN = "open_checkin";

    public static final String KIND_MORNING = "morning";
    public static final String KIND_EVENING = "evening";

    // PendingIntent request codes — one per slot so they don't collide.
    private static final int REQ_MORNING = 1001;
    private static final int REQ_EVENING = 1002;

    private ReminderScheduler() {}

    /** Arm (or re-arm) both daily alarms from the saved times. Idempotent. */
    public static void schedule(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each slot's PendingIntent is keyed by its request code, so running schedule again
        // replaces that slot's earlier alarm instead of adding a second one.
        scheduleOne(ctx, KIND_MORNING, REQ_MORNING, sp.getString(KEY_AM, DEFAULT_AM));
        scheduleOne(ctx, KIND_EVENING, REQ_EVENING, sp.getString(KEY_PM, DEFAULT_PM));
    }

    /** Cancel both alarms. */
    public static void cancel(Context ctx) {
        // Cancelling works because pendingIntent rebuilds an equal PendingIntent: same target
        // class, action and request code.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.cancel(pendingIntent(ctx, KIND_MORNING, REQ_MORNING));
        am.cancel(pendingIntent(ctx, KIND_EVENING, REQ_EVENING));
    }

    private static void scheduleOne(Context ctx, String kind, int req, String timeHHmm) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // The fallback is the slot's default, 06:00 or 21:00. Hour is assigned before the minute
        // is parsed, so "21" with no colon throws on parts[1] and schedules 21:00.
        int hour = KIND_EVENING.equals(kind) ? 21 : 6, minute = 0;
        try {
            String[] parts = timeHHmm.split(":");
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        } catch (Exception ignored) {
            // malformed pref — keep the defaults for whatever failed to parse
        }

        Calendar next = Calendar.getInstance();
        // Out-of-range values are not rejected here; the default lenient Calendar rolls 25:00 over
        // to 01:00 on the following day.
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // If today's slot is already in the past, aim at tomorrow — otherwise the
        // alarm would fire immediately on every scheduling pass.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            // For example, at 21:30 the 21:00 slot is already past, so it moves to 21:00 tomorrow;
            // exactly 21:00:00.000 also counts as past.
            next.add(Calendar.DAY_OF_YEAR, 1);
        }

        PendingIntent pi = pendingIntent(ctx, kind, req);
        // The alarm may fire during Doze but is inexact, so a reminder can arrive somewhat after
        // the set time.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pi);
    }

    private static PendingIntent pendingIntent(Context ctx, String kind, int req) {
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.setAction(ACTION_REMINDER);
        i.putExtra(EXTRA_KIND, kind);
        // FLAG_IMMUTABLE suffices because the receiver only reads the extras set here.
        // FLAG_UPDATE_CURRENT refreshes the kind extra on an existing PendingIntent with the same
        // code.
        return PendingIntent.getBroadcast(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
