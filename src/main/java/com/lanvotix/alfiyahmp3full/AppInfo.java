/*
 * Static helpers that read the app's icon resource id and label from any context's application
 * info; the private constructor keeps the class from being instantiated.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.Context;

/** The app's own name and icon, as the manifest gives them. */
final class AppInfo {
  private AppInfo() {
  }

  static int getAppIconId(Context context) {
    return context.getApplicationInfo().icon;
  }

  /** The app's label; the id the sections pass along does not change it. */
  static String getName(Context context, int id) {
    return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }
}
