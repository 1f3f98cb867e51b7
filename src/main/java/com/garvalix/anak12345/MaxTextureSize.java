/*
 * Static width and height shared by the whole app for the largest bitmap size that can be drawn;
 * zero means not yet known.
 */
package com.garvalix.anak12345;

/**
 * The largest bitmap, in pixels, that the screen's hardware-accelerated canvas can draw, as
 * MaxTextureSizeLinearLayout records it on its first draw; 0 until then.
 */
public class MaxTextureSize {
	static int width;
	static int height;
}
