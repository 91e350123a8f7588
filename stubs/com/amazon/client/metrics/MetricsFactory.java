/*
 * Stand-in for the metrics service client, which cannot be had here: it writes each reported metric
 * event to the Android log instead of sending it to the service.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {

	void record(MetricEvent metricEvent);
}
