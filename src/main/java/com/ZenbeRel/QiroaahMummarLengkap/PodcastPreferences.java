package com.ZenbeRel.QiroaahMummarLengkap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {
	private static final String PLAYER_TYPE = "PlayerType";

	/**
	 * The player type stored under PLAYER_TYPE; STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
