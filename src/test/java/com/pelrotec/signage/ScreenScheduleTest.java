/*
 * Checks the alarms, window flags, device admin prompt, lock and wake lock the screen schedule
 * produces, driving it through the page bridge and firing booked alarms through Robolectric's
 * alarm shadow. Schedules are set in UTC with times relative to now, truncated to the minute, so
 * the expected delays are fixed: a sleep time equal to now lands about 24 hours away and a wake an
 * hour ahead lands within the next hour. Locking is read from the keyguard and happens only once
 * the app's device admin receiver is active.
 */
package com.pelrotec.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

/** The screen schedule's jobs, as Android runs them from the app's own manifest. */
@RunWith(RobolectricTestRunner.class)
public class ScreenScheduleTest {
  private static final long HOUR = Duration.ofHours(1).toMillis();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Truncating makes a time set to now already a few seconds past, which is why such a sleep time
   * rolls to the next day.
   */
  private final LocalTime now = LocalTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
  private ShadowAlarmManager alarms;
  private ActivityController<MainActivity> controller;
  private MainActivity.PageBridge page;

  @Before
  public void setUp() {
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
    controller = MainActivityTest.launch();
    page = MainActivityTest.bridge(controller.get());
  }

  private void schedule(boolean enabled, LocalTime sleepAt, LocalTime wakeAt) {
    page.updateScreenSchedule("{\"enabled\":" + enabled + ",\"timezone\":\"UTC\",\"sleepAt\":\"" + sleepAt
      + "\",\"wakeAt\":\"" + wakeAt + "\"}", "");
  }

  /** The booked alarm for the action, checked to fire within (hours - 1, hours] from now. */
  private ScheduledAlarm alarm(String action, long hours) {
    for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        // For a sleep at now the delay falls in (23h, 24h]; for a wake an hour ahead, in (0, 1h].
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(action + " in " + delay, delay > (hours - 1) * HOUR && delay <= hours * HOUR);
        return alarm;
      }
    }
    throw new AssertionError("no alarm for " + action);
  }

  private void fire(String action) {
    // Sleep alarms are looked for within a day and wake alarms within an hour, matching the now
    // and now plus one hour that the firing tests book; idling the main looper lets the receiver's
    // posted work run.
    alarms.fireAlarm(alarm(action, action.equals(ScreenScheduleReceiver.ACTION_SLEEP) ? 24 : 1));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private boolean keepsScreenOn() {
    return (controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private boolean locked() {
    return app.getSystemService(KeyguardManager.class).isKeyguardLocked();
  }

  private void activateAdmin() {
    // Marks the app's admin receiver active on the shadow; the lock and keep-screen-on checks
    // depend on it.
    shadowOf(app.getSystemService(DevicePolicyManager.class))
      .setActiveAdmin(new ComponentName(app, PelrotecDeviceAdminReceiver.class));
  }

  @Test
  public void settingScheduleBooksExactSleepAndWakeAlarms() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // A sleep time equal to now rolls to tomorrow.
    schedule(true, now, now.plusHours(1));
    assertEquals(2, alarms.getScheduledAlarms().size());
    // The shadow records an exact alarm with a window length of 0.
    assertEquals(0, alarm(ScreenScheduleReceiver.ACTION_SLEEP, 24).getWindowLengthMs());
    assertEquals(0, alarm(ScreenScheduleReceiver.ACTION_WAKE, 1).getWindowLengthMs());
    assertTrue(keepsScreenOn());

    schedule(false, now, now.plusHours(1));
    assertEquals(0, alarms.getScheduledAlarms().size());
    // Equal sleep and wake times book nothing, as a disabled schedule does.
    schedule(true, now.plusHours(1), now.plusHours(1));
    assertEquals(0, alarms.getScheduledAlarms().size());
  }

  @Test
  public void withoutExactAlarmAccessBooksInexactAlarms() {
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    schedule(true, now, now.plusHours(1));
    // With exact alarms denied, both alarms are still booked, but with a nonzero window, so they
    // may fire late.
    assertTrue(alarm(ScreenScheduleReceiver.ACTION_SLEEP, 24).getWindowLengthMs() != 0);
    assertTrue(alarm(ScreenScheduleReceiver.ACTION_WAKE, 1).getWindowLengthMs() != 0);
  }

  @Test
  public void asksForDeviceAdminOnceThenSleepWindowClearsKeepScreenOn() {
    schedule(true, now.minusHours(1), now.plusHours(1));
    // The first enabled schedule without an active admin opens the system's add-admin screen with
    // the app's explanation text.
    Intent ask = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
    assertEquals(app.getString(R.string.device_admin_explanation),
      ask.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
    schedule(true, now.minusHours(1), now.plusHours(1));
    // A second update does not ask again, and without admin the screen stays on even inside the
    // sleep window.
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
    assertTrue(keepsScreenOn());

    activateAdmin();
    schedule(true, now.minusHours(1), now.plusHours(1));
    // With admin active, being inside the sleep window clears FLAG_KEEP_SCREEN_ON.
    assertFalse(keepsScreenOn());
  }

  @Test
  public void sleepAlarmBooksNextPairAndLocksOnlyWithActiveDeviceAdmin() {
    schedule(true, now, now.plusHours(1));
    fire(ScreenScheduleReceiver.ACTION_SLEEP);
    // Firing the sleep alarm books a fresh sleep and wake pair, so the second fire below finds a
    // sleep alarm again.
    assertEquals(2, alarms.getScheduledAlarms().size());
    assertFalse(locked());

    activateAdmin();
    fire(ScreenScheduleReceiver.ACTION_SLEEP);
    assertTrue(locked());
  }

  @Test
  public void wakeAlarmTakesWakeLockAndShowsPlayerOverLockScreen() {
    schedule(true, now, now.plusHours(1));
    fire(ScreenScheduleReceiver.ACTION_WAKE);
    // The latest wake lock is the one taken when the wake alarm fired.
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());
    Intent wake = shadowOf(app).getNextStartedActivity();
    assertEquals(ScreenScheduleReceiver.ACTION_WAKE, wake.getAction());
    assertEquals(MainActivity.class.getName(), wake.getComponent().getClassName());

    // Delivering the wake intent to the running activity goes through onNewIntent, which adds the
    // screen-on and show-when-locked flags.
    controller.newIntent(wake);
    int flags = controller.get().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    // Thirty seconds of main-looper time is enough for the wake lock to be let go.
    assertFalse(wakeLock.isHeld());
  }

  @Test
  public void pageLockNowLocksOnlyWithActiveDeviceAdmin() {
    page.lockNow();
    assertFalse(locked());
    activateAdmin();
    page.lockNow();
    assertTrue(locked());
  }
}
