/*
 * Stand-in for the metrics service client, which cannot be had here: it writes each reported metric
 * event to the Android log instead of sending it to the service.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public final class AndroidMetricsFactoryImpl implements MetricsFactory {

	public static final String LOG_TAG = "Metrics";

	private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

	public static MetricsFactory getInstance(Context context) {
		return INSTANCE;
	}

	@Override
	public void record(MetricEvent metricEvent) {
		Log.i(LOG_TAG, metricEvent.toString());
	}
}
