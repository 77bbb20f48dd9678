/*
 * With one constant, STREAM is the only type ever stored.
 */
package com.lanvotix.alfiyahmp3full;

/**
 * How the player gets its tracks; kept in preferences by PodcastPreferences.
 */
public enum PlayerType {
	STREAM
}
