/*
 * Holds no behaviour: each value is a name, so renaming one changes what is written to preferences
 * and broadcasts, and values stored under an old name no longer match any constant.
 */
package com.garvalix.anak12345;

/**
 * Where a playlist manager stands with its playlist. The managers keep it by name in their shared
 * preferences and send it in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	EXPANDED,
	SAVED,
	/** The saved playlist was loaded and is not older than the maximum age. */
	FRESH,
	/** The saved playlist is older than the maximum age (or dated in the future). */
	STALE,
	/** There is no saved playlist. */
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
