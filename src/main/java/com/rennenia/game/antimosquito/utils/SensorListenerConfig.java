/*
 * Reads and writes the four sensor settings as one group in the shared preferences. load fills a
 * new object with each saved value, or its default when nothing is saved. save writes all four
 * values in one commit.
 */
package com.rennenia.game.antimosquito.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennenia.applib.logic.Settings;

/**
 * Sensor settings kept in preferences. With nothing saved the source is picked automatically, as before the settings existed.
 */
public class SensorListenerConfig {
	public SensorType sensorType;
	public boolean smoothEnabled;
	public int bufferLength;
	public float passFilter;

	public static SensorListenerConfig load(Context context) {
		SharedPreferences prefs = Settings.getPreferences(context);
		SensorListenerConfig cfg = new SensorListenerConfig();
		// The stored int is turned back into a SensorType by its position in values(), so it has
		// to be an ordinal written by save; with no key saved, SENSOR_AUTO is used.
		cfg.sensorType = SensorType.values()[prefs.getInt("SENSOR_TYPE", SensorType.SENSOR_AUTO.getId())];
		cfg.smoothEnabled = prefs.getBoolean("SENSOR_SMOOTH", false);
		cfg.bufferLength = prefs.getInt("SENSOR_BUFFER", 15);
		cfg.passFilter = prefs.getFloat("SENSOR_PASS_FILTER", 0.01f);
		return cfg;
	}

	public static void save(Context context, SensorType sensorType, boolean smoothEnabled, int bufferLength, float passFilter) {
		// commit writes synchronously, so a load straight after save sees the new values.
		Settings.getPreferences(context).edit().putInt("SENSOR_TYPE", sensorType.getId()).putBoolean("SENSOR_SMOOTH", smoothEnabled)
				.putInt("SENSOR_BUFFER", bufferLength).putFloat("SENSOR_PASS_FILTER", passFilter).commit();
	}
}
