/*
 * Reacts to any broadcast it receives, without checking the action, by re-arming both reminder
 * alarms from the saved times and then repainting every widget.
 */
package com.torrarel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arms the reminder alarms after a reboot (AlarmManager drops them on power-off)
 * and refreshes the widgets.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderScheduler.schedule(context);
        WidgetUpdater.refreshAll(context);
    }
}
