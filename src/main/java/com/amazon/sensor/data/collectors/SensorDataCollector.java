/*
 * Base of every collector: a subclass supplies collect(), and the engine sets the callback
 * message, the optional failover message and the storage through the chained with* calls before
 * calling execute(). execute() starts a thread that runs collect(). On success it stores the
 * Base64 data and a duration timer, then sends the callback message to the static engine. On a
 * SensorDataCollectorException it logs the message, increments the exception's counter and sends
 * the failover message if one is set. The static injector must be filled before any collector is
 * constructed, because the constructor dereferences it.
 */
package com.amazon.sensor.data.collectors;

import static com.amazon.sensor.data.common.SensorDataCollectorMetrics.TIMER_SENSOR_COLLECTION_DURATION_FORMAT;

import android.content.Context;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.amazon.sensor.data.common.SensorDataCollectorException;
import com.amazon.sensor.data.store.MetricsBasedSensorDataStorage;
import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 * One step of a scan chain. execute() runs collect() on a thread of its own, stores what it returns
 * and sends the callback message to the engine, or the failover message when collect() fails.
 */
public abstract class SensorDataCollector {

	/**
	 * Filled by SensorDataCollectorModule's static injection.
	 */
	@Inject private static Injector sInjector;
	/**
	 * Shared by all collectors; every callback and failover message goes to it.
	 */
	@Inject private static SensorDataCollectorEngine sEngine;

	private final String mName;
	/**
	 * Sent after every successful collect(), even when it returned null.
	 */
	private Message mCallbackMessage;
	/**
	 * Optional; when it is null, a failed collect() ends the chain without sending any message.
	 */
	private Message mFailoverCallbackMessage;
	/**
	 * Must be set before execute(), since both the success and the failure paths write to it.
	 */
	private MetricsBasedSensorDataStorage mStorage;

	/**
	 * The engine creates collectors with new, so their @Inject fields are filled here.
	 */
	public SensorDataCollector(String name, Context context) {
		mName = name;
		// This runs before the subclass's field initializers and constructor body, so an
		// initializer on a subclass's @Inject field would overwrite the injected value.
		sInjector.injectMembers(this);
	}

	/**
	 * Returning null skips storage and the timer but still sends the callback message.
	 */
	public abstract byte[] collect() throws SensorDataCollectorException;

	public SensorDataCollector withCallbackMessage(Message callbackMessage) {
		mCallbackMessage = callbackMessage;
		return this;
	}

	public SensorDataCollector withFailoverCallbackMessage(Message failoverCallbackMessage) {
		mFailoverCallbackMessage = failoverCallbackMessage;
		return this;
	}

	public SensorDataCollector withDataStorage(MetricsBasedSensorDataStorage storage) {
		mStorage = storage;
		return this;
	}

	/**
	 * collect() may wait for a broadcast that the engine's thread delivers, so it runs off that thread.
	 */
	public void execute() {
		// Each execute() starts a new thread named after the collector; nothing joins it, and the
		// result is reported only through the messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				collectAndStore();
			}
		}, mName).start();
	}

	private void collectAndStore() {
		try {
			// Timed from before collect(), so the duration includes any waiting that collect()
			// does.
			long startTime = System.currentTimeMillis();
			byte[] data = collect();
			if (data != null) {
				// NO_WRAP keeps the value on one line; the test cuts it out of the logged text
				// between "name=" and "(".
				mStorage.recordDistinctDataPoint(mName, Base64.encodeToString(data, Base64.NO_WRAP));
				// With the timer format, this yields names such as
				// "GpsSensorDataCollectionDuration", which the full-scan test looks for.
				mStorage.recordTimeDuration(String.format(TIMER_SENSOR_COLLECTION_DURATION_FORMAT, mName),
						System.currentTimeMillis() - startTime);
			}
			sEngine.sendMessage(mCallbackMessage);
		} catch (SensorDataCollectorException e) {
			Log.w(mName, e.getMessage());
			// For example, a GPS trigger without a location shows up in the test's metrics as
			// "NoLocationException=1.0".
			mStorage.recordCounterIncrement(e.getExceptionCounterName(), 1);
			if (mFailoverCallbackMessage != null) {
				sEngine.sendMessage(mFailoverCallbackMessage);
			}
		}
	}
}
