package com.lanvotix.alfiyahmp3full;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service, which is not rebuilt here: it shows no ad, so the
 * sections' ad container stays empty.
 */
final class AdManager {
  private AdManager() {
  }

  static void loadContentAd(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.removeAllViews();
    }
  }

  static void reset() {
  }
}
