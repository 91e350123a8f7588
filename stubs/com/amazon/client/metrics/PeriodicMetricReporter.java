/*
 * Stand-in for the metrics service client, which cannot be had here: it writes each reported metric
 * event to the Android log instead of sending it to the service.
 */
package com.amazon.client.metrics;

import java.util.concurrent.TimeUnit;

public interface PeriodicMetricReporter {

	void startRecordingPeriodically(long timeInterval, TimeUnit timeUnit);

	MetricEvent getMetricEvent();

	void shutdown();
}
