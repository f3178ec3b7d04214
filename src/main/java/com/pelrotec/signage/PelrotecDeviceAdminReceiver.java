/*
 * Receives the device-administrator enable and disable callbacks and only logs them; this
 * receiver's component is the one the schedule code checks with isAdminActive before it locks the
 * screen.
 */
package com.pelrotec.signage;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PelrotecDeviceAdminReceiver extends DeviceAdminReceiver {
  private static final String TAG = "PelrotecSignage";

  @Override
  public void onEnabled(Context context, Intent intent) {
    Log.i(TAG, "Device administrator enabled");
  }

  @Override
  public void onDisabled(Context context, Intent intent) {
    Log.w(TAG, "Device administrator disabled; screen sleep schedule unavailable");
  }
}
