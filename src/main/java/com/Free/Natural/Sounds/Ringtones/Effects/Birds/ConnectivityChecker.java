package com.Free.Natural.Sounds.Ringtones.Effects.Birds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected to a network now
 */
public class ConnectivityChecker
{
  /**
   * Application context to ask for the connectivity manager, set by AudioCacheService
   */
  static Context context;

  /**
   * Check the active network
   * @return true if there is a connected network
   */
  public static boolean isConnected() {
    if (context == null) {
      return false;
    }
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
    return (info != null) && info.isConnected();
  }
}
