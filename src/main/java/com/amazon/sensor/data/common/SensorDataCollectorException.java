/*
 * Exception that wraps a collector failure together with its source name and the metric counter
 * name to record for it.
 */
package com.amazon.sensor.data.common;

public class SensorDataCollectorException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private final Exception mInner;
	private final String mTag;
	private final String mCounterName;

	public SensorDataCollectorException(String source, String metricCounterName, Exception inner) {
		super(inner);
		mInner = inner;
		mTag = source;
		mCounterName = metricCounterName;
	}

	@Override
	public String getMessage() {
		// Example: the source WifiSensorDataCollector and an inner message X give
		// "WifiSensorDataCollector encountered an exception : X " with a trailing space.
		return String.format("%s encountered an exception : %s ", 
				mTag,
				mInner.getMessage());
	}

	public Exception getInnerException() {
		return mInner;
	}

	public String getExceptionCounterName() {
		return mCounterName;
	}
}
