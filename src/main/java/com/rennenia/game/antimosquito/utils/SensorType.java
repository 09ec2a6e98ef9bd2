/*
 * Lists the orientation sources in a fixed order, and each is saved by its position.
 */
package com.rennenia.game.antimosquito.utils;

/**
 * Orientation sources offered in the sensor settings; the id is what the settings store.
 */
public enum SensorType {
	SENSOR_AUTO, SENSOR_ROTATION_VECTOR, SENSOR_GYRO_ACCEL_MAGNET, SENSOR_ACCEL_MAGNET;

	public int getId() {
		// The id is the ordinal, so reordering or inserting constants changes the meaning of ids
		// that are already saved.
		return ordinal();
	}
}
