/*
 * Stand-in for the metrics service client, which cannot be had here: it writes each reported metric
 * event to the Android log instead of sending it to the service.
 */
package com.amazon.client.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetricEvent {

	private final String mProgram;
	private final String mSource;
	private final List<DataPoint> mDataPoints = new ArrayList<DataPoint>();
	private final List<String> mTimers = new ArrayList<String>();
	private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();

	MetricEvent(String program, String source) {
		mProgram = program;
		mSource = source;
	}

	public synchronized void addDataPoint(DataPoint dataPoint) throws MetricsException {
		if (dataPoint.getValue() == null) {
			throw new MetricsException("Data point " + dataPoint.getName() + " has no value");
		}
		mDataPoints.add(dataPoint);
	}

	public synchronized void addTimer(String name, long durationInMilliseconds) {
		mTimers.add(name + "=" + durationInMilliseconds);
	}

	public synchronized void incrementCounter(String name, double incrementValue) {
		Double value = mCounters.get(name);
		mCounters.put(name, value == null ? incrementValue : value + incrementValue);
	}

	synchronized void clear() {
		mDataPoints.clear();
		mTimers.clear();
		mCounters.clear();
	}

	synchronized boolean isEmpty() {
		return mDataPoints.isEmpty() && mTimers.isEmpty() && mCounters.isEmpty();
	}

	@Override
	public synchronized String toString() {
		return String.format("%s:%s DataPoints=%s Timers=%s Counters=%s",
				mProgram, mSource, mDataPoints, mTimers, mCounters);
	}
}
