package com.ZenbeRel.QiroaahMummarLengkap;

import android.content.Context;

/**
 * The app's name, for the "listening to" text that a shared track carries.
 */
public final class AppNames {

	private AppNames() {
	}

	/**
	 * The string resource of the app's label, 0 when the label is plain text.
	 */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The app's name from getAppNameResId's resource; for 0, the label as the system shows it.
	 */
	public static String getAppName(Context context, int resId) {
		if (resId != 0) {
			return context.getString(resId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
