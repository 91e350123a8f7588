/*
 * Android service that hosts one collector engine for its lifetime. onCreate builds a Guice
 * injector from SensorDataCollectorModule plus bindings for the application Context, WifiManager
 * and TelephonyManager, takes the engine from it and calls setup(). onStartCommand hands each
 * trigger action to the engine with the time of receipt and stops the service on the completion
 * action. onDestroy tears the engine down. Other actions are ignored.
 */
package com.amazon.sensor.data.collectors;

import static com.amazon.sensor.data.common.SensorDataConstants.ACTION_PREFIX;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;

/**
 * Runs the engine: each trigger intent starts a scan chain, and the engine's COLLECTION_COMPLETE
 * intent at the end of a chain stops the service.
 */
public class SensorDataCollectorService extends Service {

	/**
	 * One engine per service instance, shared by every trigger until onDestroy.
	 */
	private SensorDataCollectorEngine mEngine;

	@Override
	public void onCreate() {
		super.onCreate();
		final Context context = getApplicationContext();
		// The collectors' static injector and engine come from this injector, so collectors can be
		// created only after onCreate has run.
		mEngine = Guice.createInjector(new SensorDataCollectorModule(), new AbstractModule() {
			@Override
			protected void configure() {
				bind(Context.class).toInstance(context);
				bind(WifiManager.class).toInstance(context.getSystemService(WifiManager.class));
				bind(TelephonyManager.class).toInstance(context.getSystemService(TelephonyManager.class));
			}
		}).getInstance(SensorDataCollectorEngine.class);
		mEngine.setup();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if ((ACTION_PREFIX + ".TRIGGER_FULL_SCAN").equals(action)) {
			mEngine.triggerFullSensorScan(intent, System.currentTimeMillis());
		} else if ((ACTION_PREFIX + ".TRIGGER_GPS_SCAN").equals(action)) {
			mEngine.triggerGpsSensorCollector(intent, System.currentTimeMillis());
		} else if ((ACTION_PREFIX + ".COLLECTION_COMPLETE").equals(action)) {
			// stopSelf(startId) stops the service only if no later start has arrived, so a trigger
			// received after the one that produced this completion keeps the service running.
			stopSelf(startId);
		}
		// If the process is killed, the service is not restarted until a new intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mEngine.teardown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}
}
