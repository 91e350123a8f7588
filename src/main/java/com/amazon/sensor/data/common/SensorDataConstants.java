package com.amazon.sensor.data.common;

/**
 * Common constants for the API.
 */
public final class SensorDataConstants {

	/**
	 * There is no trailing dot; actions append one, as in ".COLLECTION_COMPLETE".
	 */
	public static final String ACTION_PREFIX = "com.amazon.sensor.data.action";
	
	/**
	 * Private constructor stops the instantiation of the class. 
	 */
	private SensorDataConstants() {
	}
}
