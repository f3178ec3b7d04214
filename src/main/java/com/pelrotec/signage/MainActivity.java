package com.pelrotec.signage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the player page full screen and hands the page's calls on to the media cache and the
 * screen schedule.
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
    // The page and the tests both reach the bridge by this name, so renaming it breaks them.
    page.addJavascriptInterface(new PageBridge(), "PelrotecSignage");
    setContentView(page);
    page.loadUrl(BuildConfig.PLAYER_URL);
    Log.i(TAG, "Player page loading url=" + BuildConfig.PLAYER_URL);
    // A launcher start leaves the window flags untouched. Only the wake action adds them.
    showIfScheduledWake(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Later calls to getIntent then see this wake intent instead of the intent the activity first
    // started with.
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
    // Calling equals on the constant makes an intent with no action return here too.
    if (!ScreenScheduleReceiver.ACTION_WAKE.equals(intent.getAction())) return;
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    );
    Log.i(TAG, "Scheduled wake shown over the lock screen");
  }

  /**
   * The player page's calls, one a method. JavaScript calls them on a background thread, so
   * downloads stay there and calls that touch the window run on the UI thread.
   */
  final class PageBridge {
    @JavascriptInterface
    public String cachePlaylist(String playlist) {
      try {
        return mediaCache.cachePlaylist(new JSONObject(playlist)).toString();
      } catch (Exception e) {
        Log.w(TAG, "Playlist caching failed; saved playlist kept", e);
        // An empty string is the page's only sign of failure. The saved playlist and media stay as
        // they were.
        return "";
      }
    }

    @JavascriptInterface
    public String cachedPlaylist() {
      try {
        JSONObject playlist = mediaCache.loadPlaylist();
        // A missing playlist and an unreadable one both reach the page as an empty string.
        return playlist == null ? "" : playlist.toString();
      } catch (Exception e) {
        Log.w(TAG, "Saved playlist unreadable", e);
        return "";
      }
    }

    @JavascriptInterface
    public String cacheStatus() {
      // Only numbers go into this JSON, so it needs no escaping. For example:
      // {"sizeBytes":8,"itemCount":2}.
      return "{\"sizeBytes\":" + mediaCache.sizeBytes() + ",\"itemCount\":" + mediaCache.itemCount() + "}";
    }

    /** An empty schedule is a disabled one. */
    @JavascriptInterface
    public void updateScreenSchedule(String schedule, String manualOverrideUntil) {
      // The schedule change is posted to the UI thread, so a rejected schedule is only logged and
      // the page gets no result.
      runOnUiThread(() -> {
        try {
          // A null or empty string becomes a null source, which disables the schedule.
          JSONObject source = schedule == null || schedule.isEmpty() ? null : new JSONObject(schedule);
          scheduleManager.update(source, manualOverrideUntil);
        } catch (JSONException e) {
          Log.w(TAG, "Screen schedule rejected", e);
        }
      });
    }

    @JavascriptInterface
    public boolean requiresManualWake() {
      // This is read on the bridge thread, without a trip to the UI thread.
      return scheduleManager.requiresManualWake();
    }

    @JavascriptInterface
    public void grantManualOverride(String until) {
      runOnUiThread(() -> scheduleManager.grantManualOverride(until));
    }

    @JavascriptInterface
    public String manualOverrideUntil() {
      return scheduleManager.manualOverrideUntil();
    }

    @JavascriptInterface
    public void lockNow() {
      runOnUiThread(scheduleManager::lockNow);
    }
  }
}
