/*
 * Stand-in for the metrics service client, which cannot be had here: it writes each reported metric
 * event to the Android log instead of sending it to the service.
 */
package com.amazon.client.metrics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one event; every interval, and once more at shutdown, hands it to the factory when it is not
 * empty and clears it. Both happen under the event's lock, so a record call lands in one report.
 */
public class PeriodicMetricReporterImpl implements PeriodicMetricReporter {

	private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private final MetricsFactory mMetricsFactory;
	private final MetricEvent mMetricEvent;

	public PeriodicMetricReporterImpl(MetricsFactory metricsFactory, String program, String source,
			MetricEventType eventType, Priority priority) {
		mMetricsFactory = metricsFactory;
		mMetricEvent = new MetricEvent(program, source);
	}

	@Override
	public void startRecordingPeriodically(long timeInterval, TimeUnit timeUnit) {
		mExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				report();
			}
		}, timeInterval, timeInterval, timeUnit);
	}

	@Override
	public MetricEvent getMetricEvent() {
		return mMetricEvent;
	}

	@Override
	public void shutdown() {
		mExecutor.shutdownNow();
		report();
	}

	private void report() {
		synchronized (mMetricEvent) {
			if (!mMetricEvent.isEmpty()) {
				mMetricsFactory.record(mMetricEvent);
				mMetricEvent.clear();
			}
		}
	}
}
