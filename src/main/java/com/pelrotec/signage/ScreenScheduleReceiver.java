/*
 * Handles the two schedule alarm broadcasts. Every broadcast first resets the next alarms; then
 * the sleep action locks the screen through device policy when admin is active, and the wake
 * action turns the screen on with a 30-second wake lock and brings MainActivity to the front with
 * the wake action set. Other actions only reset the alarms.
 */
package com.pelrotec.signage;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class ScreenScheduleReceiver extends BroadcastReceiver {
  private static final String TAG = "PelrotecSignage";
  static final String ACTION_SLEEP = "com.pelrotec.signage.action.SCHEDULE_SLEEP";
  static final String ACTION_WAKE = "com.pelrotec.signage.action.SCHEDULE_WAKE";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.i(TAG, "Screen schedule alarm action=" + action);
    // Each alarm is one-shot, so resetting them here, before anything else and for any action,
    // keeps the daily cycle running.
    ScreenScheduleManager.scheduleNextAlarms(context);
    if (ACTION_SLEEP.equals(action)) {
      DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      ComponentName admin = new ComponentName(context, PelrotecDeviceAdminReceiver.class);
      if (policy.isAdminActive(admin)) {
        policy.lockNow();
        Log.i(TAG, "Scheduled screen sleep applied");
      } else {
        Log.w(TAG, "Scheduled screen sleep skipped: device administrator inactive");
      }
      return;
    }
    if (ACTION_WAKE.equals(action)) {
      wakeAndLaunch(context);
    }
  }

  private void wakeAndLaunch(Context context) {
    PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = power.newWakeLock(
      PowerManager.SCREEN_BRIGHT_WAKE_LOCK
        | PowerManager.ACQUIRE_CAUSES_WAKEUP
        | PowerManager.ON_AFTER_RELEASE,
      "PelrotecSignage:ScheduledWake"
    );
    // The timeout releases the lock after 30 s even if nothing releases it; ON_AFTER_RELEASE keeps
    // the screen on a little longer after release.
    wakeLock.acquire(30_000);

    Intent launch = new Intent(context, MainActivity.class);
    launch.setAction(ACTION_WAKE);
    // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP with SINGLE_TOP
    // reuses a MainActivity already on top instead of stacking a new one.
    launch.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    context.startActivity(launch);
    Log.i(TAG, "Scheduled screen wake requested");
  }
}
