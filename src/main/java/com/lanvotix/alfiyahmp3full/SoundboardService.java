/*
 * Overrides only actionPrefix, so this player differs from AudioService only in the prefix its
 * actions use.
 */
package com.lanvotix.alfiyahmp3full;

/**
 * The player of the soundboard sections: the same player as AudioService, started with the
 * actions com.lanvotix.alfiyahmp3full.soundboard.action.*. The sections bind it and use it as an
 * AudioService.
 */
public class SoundboardService extends AudioService {

  @Override
  protected String actionPrefix() {
    return "com.lanvotix.alfiyahmp3full.soundboard.action.";
  }
}
