/*
 * Stand-in for the metrics service client, which cannot be had here: it writes each reported metric
 * event to the Android log instead of sending it to the service.
 */
package com.amazon.client.metrics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the current event; every interval, and once more at shutdown, hands a non-empty event to
 * the factory and starts a new one.
 */
public class PeriodicMetricReporterImpl implements PeriodicMetricReporter {

	private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private final MetricsFactory mMetricsFactory;
	private final String mProgram;
	private final String mSource;
	private MetricEvent mMetricEvent;

	public PeriodicMetricReporterImpl(MetricsFactory metricsFactory, String program, String source,
			MetricEventType eventType, Priority priority) {
		mMetricsFactory = metricsFactory;
		mProgram = program;
		mSource = source;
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
	public synchronized MetricEvent getMetricEvent() {
		return mMetricEvent;
	}

	@Override
	public void shutdown() {
		mExecutor.shutdownNow();
		report();
	}

	private synchronized void report() {
		if (!mMetricEvent.isEmpty()) {
			mMetricsFactory.record(mMetricEvent);
			mMetricEvent = new MetricEvent(mProgram, mSource);
		}
	}
}
