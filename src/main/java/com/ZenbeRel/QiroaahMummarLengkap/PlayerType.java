package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * How the player takes its tracks. Its ordinal is the value of the PLAYER_TYPE extra that the
 * screens send to AudioService and that AudioService sends back with STATE_CHANGED (0: STREAM).
 */
public enum PlayerType {
	STREAM
}
