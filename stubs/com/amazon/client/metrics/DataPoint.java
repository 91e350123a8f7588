/*
 * Stand-in for the metrics service client, which cannot be had here: it writes each reported metric
 * event to the Android log instead of sending it to the service.
 */
package com.amazon.client.metrics;

public class DataPoint {

	private final String mName;
	private final String mValue;
	private final int mSampleCount;
	private final DataPointType mType;

	public DataPoint(String name, String value, int sampleCount, DataPointType type) {
		mName = name;
		mValue = value;
		mSampleCount = sampleCount;
		mType = type;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return String.format("%s=%s(%s,%d)", mName, mValue, mType, mSampleCount);
	}
}
