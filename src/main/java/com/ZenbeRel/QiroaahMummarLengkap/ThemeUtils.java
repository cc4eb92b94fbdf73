package com.ZenbeRel.QiroaahMummarLengkap;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme. The screens colour their controls with the
 * toolbar theme's text colours (the theme attribute toolbar_theme).
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id the theme's attribute refers to (a style, for toolbar_theme), 0 when unset.
	 */
	public static int getAttributeResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The theme's colour attribute, or -1 (the screens' "no colour") when the theme doesn't set it.
	 */
	public static int getAttributeColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, -1);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The context with the style themeResId laid over its theme.
	 */
	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour (android:textColorPrimary), -1 when it has none.
	 */
	public static int getPrimaryTextColor(Context context) {
		ColorStateList colors = getColors(context, android.R.attr.textColorPrimary);
		return colors != null ? colors.getDefaultColor() : -1;
	}

	/**
	 * The primary colour dimmed as the theme dims its secondary text (the alpha of
	 * android:textColorSecondary); the primary itself when the theme has no secondary text colour.
	 */
	public static int getSecondaryTextColor(Context context, int primaryColor) {
		ColorStateList colors = getColors(context, android.R.attr.textColorSecondary);
		if (colors == null) {
			return primaryColor;
		}
		int alpha = Color.alpha(primaryColor) * Color.alpha(colors.getDefaultColor()) / 255;
		return (primaryColor & 0x00FFFFFF) | (alpha << 24);
	}

	private static ColorStateList getColors(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColorStateList(0);
		} finally {
			a.recycle();
		}
	}
}
