/*
 * Keeps a daily sleep and wake schedule for the screen in SharedPreferences, sets two alarms that
 * send broadcasts to ScreenScheduleReceiver, and controls the activity's keep-screen-on flag.
 * update stores a schedule taken from JSON, and optionally a manual-override deadline, then resets
 * the alarms and applies the current state; onActivityResumed does the same from the stored
 * values. Inside the sleep window, it asks once for device-admin activation if admin is not
 * active; with admin, it lets the screen turn off unless an override deadline is still in the
 * future. The override is an ISO instant string, and expired or unreadable values are erased when
 * read.
 */
package com.pelrotec.signage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONObject;

final class ScreenScheduleManager {
  private static final String TAG = "PelrotecSignage";
  private static final String PREFS = "screen_schedule";
  private static final String PREF_OVERRIDE_UNTIL = "manual_override_until";
  /**
   * Separate request codes keep the sleep and wake PendingIntents distinct, so cancelling or
   * replacing one never touches the other.
   */
  private static final int SLEEP_REQUEST = 301;
  private static final int WAKE_REQUEST = 302;

  private final Activity activity;
  /**
   * Per-instance flag, so the admin activation screen is started at most once for each manager
   * instance.
   */
  private boolean adminPromptShown;

  ScreenScheduleManager(Activity activity) {
    this.activity = activity;
  }

  void update(JSONObject source, String manualOverrideUntil) {
    Schedule schedule = Schedule.fromJson(source);
    // Saving must come first because scheduleNextAlarms reads the schedule back from preferences
    // rather than taking it as an argument.
    save(activity, schedule);
    // A null or empty value keeps whatever override was stored before.
    if (manualOverrideUntil != null && !manualOverrideUntil.isEmpty()) {
      saveManualOverride(manualOverrideUntil);
    }
    scheduleNextAlarms(activity);
    applyCurrentState(schedule);
  }

  void onActivityResumed() {
    Schedule schedule = load(activity);
    scheduleNextAlarms(activity);
    applyCurrentState(schedule);
  }

  private void applyCurrentState(Schedule schedule) {
    // The flag is set before any early return, so a disabled schedule or a missing admin leaves
    // the screen held on.
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (!schedule.enabled) return;

    DevicePolicyManager policy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName admin = new ComponentName(activity, PelrotecDeviceAdminReceiver.class);
    if (!policy.isAdminActive(admin)) {
      if (!adminPromptShown) {
        adminPromptShown = true;
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
        intent.putExtra(
          DevicePolicyManager.EXTRA_ADD_EXPLANATION,
          activity.getString(R.string.device_admin_explanation)
        );
        activity.startActivity(intent);
        Log.w(TAG, "Device administrator activation requested for screen schedule");
      }
      return;
    }
    // Clearing the flag only lets the system's normal screen timeout take effect; nothing is
    // locked here.
    if (schedule.shouldSleepNow() && !hasActiveManualOverride()) {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      Log.i(TAG, "Current schedule requires manual wake authorization");
    }
  }

  /**
   * Does not check device-admin state; it only looks at the stored schedule and the override.
   */
  boolean requiresManualWake() {
    Schedule schedule = load(activity);
    return schedule.enabled
      && schedule.shouldSleepNow()
      && !hasActiveManualOverride();
  }

  /**
   * The value is stored without checking it; if it does not parse, manualOverrideUntil later
   * treats it as no override.
   */
  void grantManualOverride(String until) {
    saveManualOverride(until);
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    scheduleNextAlarms(activity);
  }

  /**
   * Returns the stored value only if it parses as an Instant strictly after now. Otherwise it
   * writes "" back to preferences and returns "", so reading this can change stored state.
   */
  String manualOverrideUntil() {
    String value = activity
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(PREF_OVERRIDE_UNTIL, "");
    try {
      if (value != null && !value.isEmpty() && Instant.parse(value).isAfter(Instant.now())) {
        return value;
      }
    } catch (Exception ignored) {}
    saveManualOverride("");
    return "";
  }

  void lockNow() {
    // The flag is cleared even when admin is inactive, in which case the screen just follows the
    // normal timeout.
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    DevicePolicyManager policy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName admin = new ComponentName(activity, PelrotecDeviceAdminReceiver.class);
    if (policy.isAdminActive(admin)) {
      policy.lockNow();
      Log.i(TAG, "Screen locked after manual wake authorization timeout");
    }
  }

  private boolean hasActiveManualOverride() {
    return !manualOverrideUntil().isEmpty();
  }

  private void saveManualOverride(String until) {
    activity
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(PREF_OVERRIDE_UNTIL, until == null ? "" : until)
      .apply();
  }

  /**
   * Static so the broadcast receiver can call it without an activity. Both alarms are cancelled
   * first, so a disabled schedule leaves none set and a new schedule replaces the old one.
   */
  static void scheduleNextAlarms(Context context) {
    Schedule schedule = load(context);
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent sleep = alarmIntent(context, ScreenScheduleReceiver.ACTION_SLEEP, SLEEP_REQUEST);
    PendingIntent wake = alarmIntent(context, ScreenScheduleReceiver.ACTION_WAKE, WAKE_REQUEST);
    alarms.cancel(sleep);
    alarms.cancel(wake);
    if (!schedule.enabled) {
      Log.i(TAG, "Screen schedule disabled; alarms cancelled");
      return;
    }
    // Each alarm targets only the next occurrence, so something must call this again after an
    // alarm fires to keep the daily cycle going.
    setAlarm(alarms, schedule.nextEpochMillis(schedule.sleepAt), sleep);
    setAlarm(alarms, schedule.nextEpochMillis(schedule.wakeAt), wake);
    Log.i(TAG, "Screen alarms scheduled sleepAt=" + schedule.sleepAt
      + " wakeAt=" + schedule.wakeAt + " timezone=" + schedule.timezone);
  }

  private static PendingIntent alarmIntent(Context context, String action, int requestCode) {
    Intent intent = new Intent(context, ScreenScheduleReceiver.class).setAction(action);
    // FLAG_UPDATE_CURRENT returns the same PendingIntent for the same action and request code,
    // which is what lets cancel match alarms set earlier.
    return PendingIntent.getBroadcast(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static void setAlarm(AlarmManager alarms, long epochMillis, PendingIntent intent) {
    // On Android 12 and later, without exact-alarm permission, an inexact alarm is used and may
    // fire late. Below Android 12, the exact call is always used. RTC_WAKEUP is based on
    // wall-clock time and wakes the device.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
      alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMillis, intent);
      Log.w(TAG, "Exact alarm access unavailable; using an inexact alarm");
      return;
    }
    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epochMillis, intent);
  }

  private static void save(Context context, Schedule schedule) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean("enabled", schedule.enabled)
      .putString("sleepAt", schedule.sleepAt.toString())
      .putString("wakeAt", schedule.wakeAt.toString())
      .putString("timezone", schedule.timezone.getId())
      .apply();
  }

  /**
   * With nothing stored, the schedule is disabled with 21:00 and 07:00 in America/Bogota;
   * unreadable stored values fall back to the same defaults.
   */
  private static Schedule load(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return new Schedule(
      prefs.getBoolean("enabled", false),
      parseTime(prefs.getString("sleepAt", "21:00"), LocalTime.of(21, 0)),
      parseTime(prefs.getString("wakeAt", "07:00"), LocalTime.of(7, 0)),
      parseZone(prefs.getString("timezone", "America/Bogota"))
    );
  }

  /**
   * Accepts ISO times such as "21:00" or "21:00:30"; text like "9pm" falls back.
   */
  private static LocalTime parseTime(String value, LocalTime fallback) {
    try {
      return LocalTime.parse(value);
    } catch (Exception ignored) {
      return fallback;
    }
  }

  private static ZoneId parseZone(String value) {
    try {
      return ZoneId.of(value);
    } catch (Exception ignored) {
      return ZoneId.of("America/Bogota");
    }
  }

  /**
   * Immutable snapshot of one schedule. Times are read in its own zone rather than the device
   * zone.
   */
  private static final class Schedule {
    final boolean enabled;
    final LocalTime sleepAt;
    final LocalTime wakeAt;
    final ZoneId timezone;

    Schedule(boolean enabled, LocalTime sleepAt, LocalTime wakeAt, ZoneId timezone) {
      // Equal times would make an empty window, so such a schedule is forced off. For example,
      // sleep 07:00 with wake 07:00 is disabled.
      this.enabled = enabled && !sleepAt.equals(wakeAt);
      this.sleepAt = sleepAt;
      this.wakeAt = wakeAt;
      this.timezone = timezone;
    }

    static Schedule fromJson(JSONObject schedule) {
      if (schedule == null) {
        return new Schedule(false, LocalTime.of(21, 0), LocalTime.of(7, 0), ZoneId.of("America/Bogota"));
      }
      return new Schedule(
        schedule.optBoolean("enabled", false),
        parseTime(schedule.optString("sleepAt", "21:00"), LocalTime.of(21, 0)),
        parseTime(schedule.optString("wakeAt", "07:00"), LocalTime.of(7, 0)),
        parseZone(schedule.optString("timezone", "America/Bogota"))
      );
    }

    /**
     * Example with sleep 21:00 and wake 07:00: at 23:00 and at 06:59 it returns true, at 12:00
     * false. With sleep 13:00 and wake 15:00, only times from 13:00 up to but not including 15:00
     * return true.
     */
    boolean shouldSleepNow() {
      LocalTime now = ZonedDateTime.now(timezone).toLocalTime();
      // When wake comes before sleep, the sleep window spans midnight.
      if (wakeAt.isBefore(sleepAt)) return now.isBefore(wakeAt) || !now.isBefore(sleepAt);
      return !now.isBefore(sleepAt) && now.isBefore(wakeAt);
    }

    long nextEpochMillis(LocalTime target) {
      ZonedDateTime now = ZonedDateTime.now(timezone);
      ZonedDateTime candidate = now.toLocalDate().atTime(target).atZone(timezone);
      // A target equal to now also moves to the next day. For example, at 22:00 a 21:00 target
      // gives 21:00 tomorrow, while a 23:00 target stays today.
      if (!candidate.isAfter(now)) candidate = candidate.plusDays(1);
      return candidate.toInstant().toEpochMilli();
    }
  }
}
