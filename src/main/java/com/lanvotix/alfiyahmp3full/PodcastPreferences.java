/*
 * Reads the player type stored under one key, and falls back to STREAM when nothing is stored.
 */
package com.lanvotix.alfiyahmp3full;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the app's default preferences. */
final class PodcastPreferences {
  private static final String PLAYER_TYPE_KEY = "player_type";

  private PodcastPreferences() {
  }

  static PlayerType getPlayerType(Context context) {
    String name = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
    // valueOf throws IllegalArgumentException when the stored name matches no PlayerType constant.
    return PlayerType.valueOf(name);
  }
}
