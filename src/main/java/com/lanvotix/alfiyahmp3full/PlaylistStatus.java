/*
 * Apart from UNKNOWN, the values cover three stages (loading, expanding and saving), each with
 * running, outcome and error states.
 */
package com.lanvotix.alfiyahmp3full;

/**
 * The state of a section's playlist manager, kept in preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
