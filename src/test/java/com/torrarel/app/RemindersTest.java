/*
 * Robolectric tests for the daily reminders. Alarms are found by the kind extra saved in their
 * PendingIntent and are "fired" by sending that intent and draining the main looper, which runs
 * the receiver the way AlarmManager delivery would. The tests cover when alarms are armed,
 * re-armed and cancelled, when a notification is or is not posted, how the bridge's saveSummary
 * mirrors reminder settings into SharedPreferences, how notification intents open a check-in, and
 * re-arming after boot. All reminder state is read from and written to the SharedPreferences file
 * named ReminderScheduler.PREFS, which the tests edit directly with commit() so the change is
 * visible before the next call.
 */
package com.torrarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** The daily reminders, and the bridge that mirrors their settings. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * The tests look notifications up by these ids, so they must match the ids the reminders are
     * posted under.
     */
    private static final int NOTIF_MORNING = 2001;
    private static final int NOTIF_EVENING = 2002;

    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private String today;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(ReminderScheduler.PREFS, 0);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Same yyyy-MM-dd form the tests write into todayKey and expect back in KEY_LAST_PM.
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Returns the first armed alarm whose kind extra matches, or null when none is armed, in which
     * case fire fails with a NullPointerException.
     */
    private ScheduledAlarm alarm(String kind) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (kind.equals(shadowOf(a.operation).getSavedIntent().getStringExtra(ReminderScheduler.EXTRA_KIND))) return a;
        }
        return null;
    }

    /** Delivers the armed alarm of that kind as AlarmManager does. */
    private void fire(String kind) throws Exception {
        alarm(kind).operation.send();
        // Idling the main looper runs the broadcast receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String hhmm(Calendar c) {
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /**
     * Reminder times are stored as HH:mm, so the expected trigger is that minute at zero seconds
     * and milliseconds.
     */
    private static long atMinute(Calendar c) {
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void remindersAreArmedAtTheNextOccurrenceAndCancelled() {
        // One minute ago has already passed today, so the morning alarm must move to tomorrow; two
        // minutes ahead is still to come and stays at that instant.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        prefs.edit().putString(ReminderScheduler.KEY_AM, hhmm(past)).putString(ReminderScheduler.KEY_PM, hhmm(soon)).commit();

        ReminderScheduler.schedule(app);
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Moves the expected morning trigger forward one day, for example from 08:14 today to
        // 08:14 tomorrow.
        past.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(atMinute(past), alarm(ReminderScheduler.KIND_MORNING).triggerAtTime);
        assertEquals(atMinute(soon), alarm(ReminderScheduler.KIND_EVENING).triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm(ReminderScheduler.KIND_EVENING).type);

        ReminderScheduler.cancel(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void anAlarmPostsOneQuietNotificationADayAndNotNowRemovesIt() throws Exception {
        // No times are set here, so the stored defaults decide when the alarms fire.
        ReminderScheduler.schedule(app);
        fire(ReminderScheduler.KIND_EVENING);
        Notification n = notifications.getNotification(NOTIF_EVENING);
        assertEquals(app.getString(R.string.reminder_evening_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Log now", n.actions[0].title.toString());
        assertEquals("Not now", n.actions[1].title.toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannels().get(0).getImportance());
        // Recording today's date for the evening check-in is what blocks a second notification
        // later that day.
        assertEquals(today, prefs.getString(ReminderScheduler.KEY_LAST_PM, null));
        // Firing an alarm re-arms it, so both alarms are still pending.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Sends the "Not now" action, which must cancel the posted evening notification.
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(NOTIF_EVENING));

        fire(ReminderScheduler.KIND_EVENING);
        assertNull("at most once a day", notifications.getNotification(NOTIF_EVENING));
    }

    @Test
    public void noReminderWhenOffOrThatCheckInIsDoneToday() throws Exception {
        ReminderScheduler.schedule(app);
        // Turns reminders off after arming, so the alarm still fires but must post nothing.
        prefs.edit().putBoolean(ReminderScheduler.KEY_ENABLED, false).commit();
        fire(ReminderScheduler.KIND_MORNING);
        assertNull(notifications.getNotification(NOTIF_MORNING));
        assertEquals("the alarm is still re-armed", 2, alarms.getScheduledAlarms().size());

        prefs.edit().putBoolean(ReminderScheduler.KEY_ENABLED, true)
                .putString(WidgetUpdater.KEY_SUMMARY, "{\"todayKey\":\"" + today + "\",\"morningDone\":true}").commit();
        fire(ReminderScheduler.KIND_MORNING);
        assertNull(notifications.getNotification(NOTIF_MORNING));

        // The same flag under an old date no longer counts, so the reminder is posted.
        prefs.edit().putString(WidgetUpdater.KEY_SUMMARY, "{\"todayKey\":\"2000-01-01\",\"morningDone\":true}").commit();
        fire(ReminderScheduler.KIND_MORNING);
        assertEquals(app.getString(R.string.reminder_morning_title),
                notifications.getNotification(NOTIF_MORNING).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theBridgeMirrorsChangedReminderSettingsAndReArms() {
        MainActivity.NativeBridge bridge = (MainActivity.NativeBridge)
                MainActivityTest.web(MainActivityTest.launch()).getJavascriptInterface("TrendlineNative");
        // Launching arms alarms, so they are cleared first and any alarm seen afterwards comes
        // from saveSummary.
        ReminderScheduler.cancel(app);
        // These values match the stored settings, so nothing is re-armed.
        bridge.saveSummary("{\"alarmAm\":\"06:00\",\"alarmPm\":\"21:00\",\"remindersEnabled\":true}");
        assertEquals("unchanged settings arm nothing", 0, alarms.getScheduledAlarms().size());

        // A new morning time with reminders off still re-arms both alarms, and the off flag is
        // stored for firing to check.
        bridge.saveSummary("{\"alarmAm\":\"07:30\",\"alarmPm\":\"21:00\",\"remindersEnabled\":false}");
        assertEquals("07:30", prefs.getString(ReminderScheduler.KEY_AM, null));
        assertEquals(false, prefs.getBoolean(ReminderScheduler.KEY_ENABLED, true));
        assertEquals(2, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm(ReminderScheduler.KIND_MORNING).triggerAtTime);
        assertEquals("07:30", hhmm(at));

        // Malformed JSON is still stored as the raw summary string.
        bridge.saveSummary("{not json");
        assertEquals("{not json", prefs.getString(WidgetUpdater.KEY_SUMMARY, null));
    }

    @Test
    public void theNotificationOpensItsCheckInColdOrRunning() throws Exception {
        ReminderScheduler.schedule(app);
        fire(ReminderScheduler.KIND_EVENING);
        fire(ReminderScheduler.KIND_MORNING);
        Intent evening = shadowOf(notifications.getNotification(NOTIF_EVENING).contentIntent).getSavedIntent();
        PendingIntent logMorning = notifications.getNotification(NOTIF_MORNING).actions[0].actionIntent;

        // A cold start with the evening content intent must wait for the page: nothing is
        // evaluated until the load finishes, then openEvening() runs.
        ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, evening).setup();
        assertNull(MainActivityTest.web(cold.get()).getLastEvaluatedJavascript());
        assertEquals("openEvening()", MainActivityTest.finishLoad(cold.get()).getLastEvaluatedJavascript());

        // A running activity gets the morning action through onNewIntent and opens it at once.
        cold.newIntent(shadowOf(logMorning).getSavedIntent());
        assertEquals("openMorning()", MainActivityTest.web(cold.get()).getLastEvaluatedJavascript());
        MainActivityTest.finishLoad(cold.get());
        // After the next load, only bridge.js runs, so the pending open is used once and not
        // repeated.
        assertTrue("opened once", MainActivityTest.web(cold.get()).getLastEvaluatedJavascript().contains("saveSummary"));
    }

    @Test
    public void afterARebootTheRemindersAreReArmed() {
        // The boot broadcast alone must bring back both alarms, without launching the activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
