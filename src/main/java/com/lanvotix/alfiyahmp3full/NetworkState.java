/*
 * Static helpers that look up the active network on every call, so each answer reflects the
 * current connection. init must run first, since before it every query answers false.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network state, read from the ConnectivityManager of the context set by init. */
final class NetworkState {
  private static Context appContext;

  private NetworkState() {
  }

  static void init(Context context) {
    // Keeps the application context, so this static field never holds an Activity.
    appContext = context.getApplicationContext();
  }

  private static NetworkInfo activeNetwork() {
    if (appContext == null) {
      return null;
    }
    ConnectivityManager manager =
        (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager == null ? null : manager.getActiveNetworkInfo();
  }

  static boolean isAvailable() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isAvailable();
  }

  static boolean isConnected() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }
}
