/*
 * Handles two broadcasts: the daily reminder alarm and the notification's not-now action. For an
 * alarm, it first re-arms both alarms through ReminderScheduler. It then filters the fire through
 * the enabled flag, a per-kind date stamp and the cached page summary before posting. The date
 * stamp is written only after a notification is actually posted. Request codes and notification
 * ids all split on the morning flag, so the two reminders never overwrite each other.
 */
package com.torrarel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Posts one quiet notification per reminder kind (no sound, no vibration, low
 * importance). Tapping it — or its "log now" action — opens MainActivity on the
 * right check-in. A fire is skipped when reminders are off, the kind already fired
 * today, or today's check-in is already done. The alarm is re-armed on every fire.
 */
public class ReminderReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "trendline_reminders";
    /**
     * Sent back to this receiver by the not-now PendingIntent, carrying the notification id to
     * cancel in EXTRA_NOTIF_ID.
     */
    public static final String ACTION_DISMISS = "com.torrarel.app.DISMISS_REMINDER";
    public static final String EXTRA_NOTIF_ID = "notif_id";

    // One notification ID per kind, so morning and evening can both be shown;
    // cancelled when its "not now" action is tapped.
    private static final int NOTIF_MORNING = 2001;
    private static final int NOTIF_EVENING = 2002;
    // PendingIntent request codes — unique per intent so AM and PM never collide.
    private static final int REQ_OPEN_MORNING = 2003;
    private static final int REQ_OPEN_EVENING = 2004;
    private static final int REQ_DISMISS_MORNING = 2005;
    private static final int REQ_DISMISS_EVENING = 2006;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // "Not now" tapped — tear this notification down and stop.
        if (ACTION_DISMISS.equals(intent.getAction())) {
            // A missing id falls back to the morning notification's id.
            if (nm != null) nm.cancel(intent.getIntExtra(EXTRA_NOTIF_ID, NOTIF_MORNING));
            return;
        }

        // Any other action, including null, is ignored. The dismiss branch is tested first because
        // it targets this same class.
        if (!ReminderScheduler.ACTION_REMINDER.equals(intent.getAction())) return;

        String kind = intent.getStringExtra(ReminderScheduler.EXTRA_KIND);
        // A missing kind becomes morning. Any string other than exactly "morning" takes the
        // evening path here, including its stamp key, ids and title.
        if (kind == null) kind = ReminderScheduler.KIND_MORNING;
        boolean morning = kind.equals(ReminderScheduler.KIND_MORNING);

        // Always re-arm first; even if we decide not to notify, the alarm must keep firing.
        ReminderScheduler.schedule(context);

        SharedPreferences sp = context.getSharedPreferences(ReminderScheduler.PREFS, Context.MODE_PRIVATE);
        // This check comes after the re-arm, so the alarms keep firing daily while reminders are
        // off and simply post nothing.
        if (!sp.getBoolean(ReminderScheduler.KEY_ENABLED, true)) return;

        // Fire at most once per kind per calendar day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String lastKey = morning ? ReminderScheduler.KEY_LAST_AM : ReminderScheduler.KEY_LAST_PM;
        // The empty default means a kind that has never fired always passes; morning and evening
        // keep separate stamps.
        if (today.equals(sp.getString(lastKey, ""))) return;

        // If today's check-in of this kind is already logged in the cached summary,
        // there is nothing to ask. (No summary yet means nothing logged yet, so notify.)
        if (alreadyDoneToday(context, today, morning)) return;

        if (nm == null) return;
        // The channel must exist before notify on API 26+. Re-creating it on every post is
        // harmless because an existing channel id keeps its user-visible settings.
        createChannel(nm);
        int notifId = morning ? NOTIF_MORNING : NOTIF_EVENING;

        // Body tap → open the app on the right check-in.
        Intent open = new Intent(context, MainActivity.class);
        // The kind and the open_checkin flag are exactly what MainActivity.handleReminderIntent
        // reads to choose the check-in.
        open.putExtra(ReminderScheduler.EXTRA_KIND, kind);
        open.putExtra(ReminderScheduler.EXTRA_OPEN_CHECKIN, true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Separate morning and evening request codes keep two distinct PendingIntents. With one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the first one's kind extra, and tapping
        // the morning notification would open the evening check-in.
        PendingIntent openPi = PendingIntent.getActivity(context,
                morning ? REQ_OPEN_MORNING : REQ_OPEN_EVENING, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // "Not now" → cancel this notification.
        Intent dismiss = new Intent(context, ReminderReceiver.class);
        dismiss.setAction(ACTION_DISMISS);
        dismiss.putExtra(EXTRA_NOTIF_ID, notifId);
        // Separate dismiss codes again, so each not-now button keeps its own notification id
        // extra.
        PendingIntent dismissPi = PendingIntent.getBroadcast(context,
                morning ? REQ_DISMISS_MORNING : REQ_DISMISS_EVENING, dismiss,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = context.getString(morning
                ? R.string.reminder_morning_title : R.string.reminder_evening_title);

        Notification.Builder n = new Notification.Builder(context, CHANNEL_ID);
        // The "log now" action reuses openPi, so the button and the body tap deep-link
        // identically. setAutoCancel removes the notification on a body tap.
        n.setSmallIcon(android.R.drawable.ic_dialog_info)
         .setContentTitle(title)
         .setContentText(context.getString(R.string.reminder_body))
         .setContentIntent(openPi)
         .setAutoCancel(true)
         .setOngoing(false)
         .setCategory(Notification.CATEGORY_REMINDER)
         .setVisibility(Notification.VISIBILITY_PRIVATE)
         .addAction(0, context.getString(R.string.reminder_log_now), openPi)
         .addAction(0, context.getString(R.string.reminder_not_now), dismissPi);
        // Priority only takes effect below API 26; from then on the LOW channel importance
        // governs.
        n.setPriority(Notification.PRIORITY_LOW);   // quiet, no heads-up
        // No default sound, vibration or lights.
        n.setDefaults(0);

        // One fixed id per kind, so a repost replaces that kind's earlier notification instead of
        // stacking a second one.
        nm.notify(notifId, n.build());

        // Mark this kind as fired today.
        sp.edit().putString(lastKey, today).apply();
    }

    /** True when the page has already logged this kind for today (summary-in-sync check). */
    private static boolean alreadyDoneToday(Context ctx, String todayKey, boolean morning) {
        try {
            SharedPreferences widgetSp = ctx.getSharedPreferences(ReminderScheduler.PREFS, Context.MODE_PRIVATE);
            String json = widgetSp.getString(WidgetUpdater.KEY_SUMMARY, null);
            // An empty string counts the same as no summary.
            if (json == null || json.length() == 0) return false;
            JSONObject o = new JSONObject(json);
            // A summary from another day says nothing about today, so it counts as not done even
            // if its flags are true.
            if (!todayKey.equals(o.optString("todayKey", ""))) return false;
            return morning ? o.optBoolean("morningDone", false) : o.optBoolean("eveningDone", false);
        } catch (Exception e) {
            // Malformed JSON also counts as not done, so a broken cache never silences a reminder.
            return false;
        }
    }

    private static void createChannel(NotificationManager nm) {
        // Importance LOW → visible in the shade, but never heads-up / sound / vibration.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "TorraRel reminders",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Quiet daily reminders to log your weight and close the day — no sound");
        // A null sound removes the channel's default notification sound.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ch);
    }
}
