package com.ZenbeRel.QiroaahMummarLengkap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is ever fetched or shown. A screen's
 * ad layout is left empty and takes no room.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadContentAd(Context context, ViewGroup layout) {
		if (layout != null) {
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * The screens call this on their return, to have the next load fetch a fresh ad; with no ad
	 * service there is nothing held to drop.
	 */
	public static void reset() {
	}
}
