/*
 * A plain mutable holder for three tag strings, each starting empty rather than null.
 */
package com.garvalix.anak12345;

/**
 * The tags read from an audio file for the track-info dialog. A missing tag is "".
 */
public class TrackInfo {
	public String artist = "";
	public String album = "";
	public String year = "";
}
