/*
 * Records sensor data points, timers and counters into a periodic metrics reporter that sends them
 * on a fixed interval. startCollecting must run before any record call or shutDown, because those
 * methods dereference the reporter it creates. Every method adds to whatever event the current
 * reporter returns, and all public methods synchronize on the instance, so a restart and a record
 * call never interleave.
 */
package com.amazon.sensor.data.store;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.DataPoint;
import com.amazon.client.metrics.DataPointType;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.MetricsException;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.PeriodicMetricReporterImpl;
import com.amazon.client.metrics.Priority;
import com.amazon.sensor.data.client.R;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

public class MetricsBasedSensorDataStorage {
    /**
     * Program and source names given to every reporter that startCollecting builds.
     */
    static final String PROGRAM_NAME = "com.amazon.sensor.data.client";
    static final String SENSOR_DATA_SOURCE_NAME = "SensorData";

    /**
     * Stays null until the first startCollecting call, then each later call replaces it.
     */
    private PeriodicMetricReporter mPeriodicMetricReporter;

    private final MetricsFactory mMetricsFactory;
    private final String mLogTag;

    

    @Inject
    public MetricsBasedSensorDataStorage(Context applicationContext) {
        // One factory per instance, reused by every reporter that startCollecting creates.
        mMetricsFactory = AndroidMetricsFactoryImpl.getInstance(applicationContext);
        // The app name resource is the tag for every log line in this class.
        mLogTag = applicationContext.getString(R.string.app_name);
    }

    /**
     * Each call shuts the old reporter down, builds a new one and replaces the field. Every method
     * holds the same lock, so record calls see either the old or the new reporter.
     */
    public synchronized void startCollecting(long timeInterval, TimeUnit timeUnit) {
        Log.i(mLogTag, "Starting the MetricsBasedSensorDataStorage");
        if (mPeriodicMetricReporter != null) {
            mPeriodicMetricReporter.shutdown();
        }
        mPeriodicMetricReporter = new PeriodicMetricReporterImpl(mMetricsFactory,
                PROGRAM_NAME, SENSOR_DATA_SOURCE_NAME, MetricEventType.getDefault(),
                Priority.RESERVED_FOR_LOCATION_SERVICE);
        mPeriodicMetricReporter.startRecordingPeriodically(timeInterval, timeUnit);
    }

    public synchronized void recordDistinctDataPoint(final String dpName, final String dpValue) {
        try {
            // A MetricsException is logged and swallowed, so the caller is never told that the
            // point was lost.
            mPeriodicMetricReporter.getMetricEvent().addDataPoint(
                    new DataPoint(dpName, dpValue, 0, DataPointType.DV));
        } catch (MetricsException e) {
            Log.e(mLogTag, "Could not record data point : "
                            + e.getMessage());
        }
    }

    public synchronized void recordTimeDuration(final String timerName,
            final long durationInMilliseconds) {
        // Unlike recordDistinctDataPoint, this method catches nothing, so any exception reaches
        // the caller.
        mPeriodicMetricReporter.getMetricEvent().addTimer(
                timerName, durationInMilliseconds);
    }

    public synchronized void recordCounterIncrement(final String counterName,
            final double incrementValue) {
        mPeriodicMetricReporter.getMetricEvent().incrementCounter(
                counterName, incrementValue);
    }

    public synchronized void shutDown() {
        Log.i(mLogTag, "Shutting down the MetricsBasedSensorDataStorage");
        // The field keeps the stopped reporter, and a later startCollecting call shuts it down
        // again before replacing it.
        mPeriodicMetricReporter.shutdown();
    }
}
