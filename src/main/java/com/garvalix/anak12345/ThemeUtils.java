/*
 * Static helpers that resolve theme attributes to resource ids and colours, and compute colours
 * from them. getPrimaryDarkColor combines createThemedContext with getAttributeColor.
 */
package com.garvalix.anak12345;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes out of a screen's theme.
 */
public class ThemeUtils {

	/**
	 * The resource (such as a theme) that the theme attribute attr names, or 0 when the theme does
	 * not set it.
	 */
	static int getAttributeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The true argument resolves references, so an attribute that points to another attribute
		// yields the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * A context whose theme is the given theme laid over the theme of context.
	 */
	static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The colour of the theme attribute attr, or 0 when the theme does not set it; for a colour
	 * list, its default colour.
	 */
	static int getAttributeColor(Context context, int attr) {
		// A styled-attributes array is created for the single attribute and recycled in finally,
		// even if getColor throws.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/**
	 * The primary text colour of the theme of context.
	 */
	static int getTextColor(Context context) {
		return getAttributeColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * primaryColor dimmed as the theme of context dims its secondary text against its primary
	 * text.
	 */
	static int getSecondaryTextColor(Context context, int primaryColor) {
		int secondary = getAttributeColor(context, android.R.attr.textColorSecondary);
		// The alphas multiply: primary alpha 255 with secondary alpha 138 gives 255 * 138 / 255 =
		// 138. The primary's RGB is kept unchanged.
		int alpha = Color.alpha(primaryColor) * Color.alpha(secondary) / 255;
		return (primaryColor & 0x00ffffff) | (alpha << 24);
	}

	/**
	 * The colorPrimaryDark of the theme themeResId laid over the theme of context.
	 */
	static int getPrimaryDarkColor(Context context, int themeResId) {
		return getAttributeColor(createThemedContext(context, themeResId), R.attr.colorPrimaryDark);
	}

	/**
	 * Black or white, whichever reads better on color.
	 */
	static int getContrastColor(int color) {
		// Weighted luminance in 0..1. Yellow (255, 255, 0) gives (0.299 + 0.587) = 0.886, so
		// BLACK; pure blue gives 0.114, so WHITE. Exactly 0.5 gives WHITE.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The colour halfway between color1 and color2, alpha included.
	 */
	static int blendColors(int color1, int color2) {
		// Each channel is averaged with integer division, rounding down: red 255 and 0 give 127.
		return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
				(Color.red(color1) + Color.red(color2)) / 2,
				(Color.green(color1) + Color.green(color2)) / 2,
				(Color.blue(color1) + Color.blue(color2)) / 2);
	}
}
