/*
 * Starts MainActivity the way Android does and gives the other test classes shared helpers: launch
 * builds it from the manifest's launcher intent, page takes the WebView from the content frame,
 * and bridge pulls the registered PageBridge from Robolectric's WebView shadow. The one test
 * stores a schedule before launch, then checks the loaded URL, the window flags and the booked
 * alarms.
 */
package com.pelrotec.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** The start: Android's launcher intent, resolved from the app's own manifest. */
  static ActivityController<MainActivity> launch() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() takes the activity through create, start and resume, so onResume has already reached
    // the schedule manager when the controller is returned.
    return Robolectric.buildActivity(MainActivity.class, launcher).setup();
  }

  static WebView page(MainActivity activity) {
    // setContentView makes the WebView the only child of the content frame, so index 0 is the
    // page.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The interface that MainActivity registers for the player page's calls. */
  static MainActivity.PageBridge bridge(MainActivity activity) {
    return (MainActivity.PageBridge) shadowOf(page(activity)).getJavascriptInterface("PelrotecSignage");
  }

  @Test
  public void launcherShowsPlayerPageAndBooksStoredSchedule() {
    Application app = RuntimeEnvironment.getApplication();
    // Written before launch so the schedule is already stored when the activity starts; commit()
    // writes it at once.
    app.getSharedPreferences("screen_schedule", Context.MODE_PRIVATE).edit()
      .putBoolean("enabled", true).putString("sleepAt", "21:00").putString("wakeAt", "07:00").commit();

    MainActivity activity = launch().get();

    assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
    assertEquals("Pelrotec Signage", activity.getString(R.string.app_name));
    assertEquals(BuildConfig.PLAYER_URL, shadowOf(page(activity)).getLastLoadedUrl());
    // Only a scheduled wake shows the player over the lock screen.
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // One sleep and one wake alarm come from the stored preferences alone, with no call from the
    // page.
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
  }
}
