package com.pelrotec.signage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Shows the player page full screen with the media cache and the screen schedule.
 */
public class MainActivity extends Activity {
  private static final String TAG = "PelrotecSignage";
  private MediaCache mediaCache;
  private ScreenScheduleManager scheduleManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mediaCache = new MediaCache(this);
    scheduleManager = new ScreenScheduleManager(this);
    WebView page = new WebView(this);
    WebSettings settings = page.getSettings();
    settings.setJavaScriptEnabled(true);
    // MediaCache hands the page file:// URLs for the cached media.
    settings.setAllowFileAccess(true);
    setContentView(page);
    page.loadUrl(BuildConfig.PLAYER_URL);
    Log.i(TAG, "Player page loading url=" + BuildConfig.PLAYER_URL);
    showIfScheduledWake(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    showIfScheduledWake(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    scheduleManager.onActivityResumed();
  }

  /** Only a scheduled wake turns the screen on and shows the player over the lock screen. */
  private void showIfScheduledWake(Intent intent) {
    if (!ScreenScheduleReceiver.ACTION_WAKE.equals(intent.getAction())) return;
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    );
    Log.i(TAG, "Scheduled wake shown over the lock screen");
  }
}
