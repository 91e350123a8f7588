/*
 * Collects one Wifi scan and returns it as serialized WifiSensorData bytes. collect registers a
 * receiver for scan-results broadcasts, starts a scan and waits on a one-count latch that the
 * receiver releases. It then serializes the scan results and unregisters the receiver on every
 * path. Timeouts, interrupts and IllegalArgumentException become a SensorDataCollectorException
 * that carries a counter name.
 */
package com.amazon.sensor.data.collectors;

import static com.amazon.sensor.data.common.SensorDataCollectorMetrics.COUNTER_SENSOR_COLLECTOR_EXCEPTION_FORMAT;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.amazon.dcp.settings.SettingLong;
import com.amazon.sensor.data.client.R;
import com.amazon.sensor.data.codec.SensorDataTypes.SensorMetaData;
import com.amazon.sensor.data.codec.SensorDataTypes.WifiSensorData;
import com.amazon.sensor.data.codec.SensorDataTypes.WifiSensorData.AccessPoint;
import com.amazon.sensor.data.common.SensorDataCollectorException;
import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WifiSensorDataCollector extends SensorDataCollector {

	/**
	 * The wait limit in milliseconds, built with the name WifiScanWaitTime and 15000, which is 15
	 * seconds.
	 */
	private static final SettingLong WIFI_WAIT_TIMEOUT = 
			new SettingLong(
					"WifiScanWaitTime", 
					TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS));
	
	/**
	 * These are filled by field injection, separately from the constructor's context argument.
	 */
	@Inject Context mContext;
	@Inject WifiManager mWifiManager;
	
	private final String mLogTag;

	@Inject
	public WifiSensorDataCollector(Context context) {
		super("WifiSensorData", context);
		mLogTag = context.getString(R.string.app_name);
	}

	@Override
	public byte[] collect() throws SensorDataCollectorException {

		// With a count of one, the first scan-results broadcast releases the wait.
		final CountDownLatch latch = new CountDownLatch(1);
		BroadcastReceiver receiver = createScanResultReceiver(latch);

		byte[] retval = null;

		// The receiver is registered before startScan, so a broadcast sent right after the scan
		// starts is not missed.
		registerScanResultBroadcastReceiver(receiver);

		// Initiate the Wifi scan.
		mWifiManager.startScan();
		
		try {
			// Waiting for the completion of the Wifi scan with a
			// configurable timeout.
			waitForScanCompletion(latch);

			// Serialize the items.
			retval = serialize();
		} catch (InterruptedException e) {
			// Counter names come from the %sException format, so for example ScanInterrupted gives
			// ScanInterruptedException.
			throw new SensorDataCollectorException(
					"WifiSensorDataCollector",
					String.format(COUNTER_SENSOR_COLLECTOR_EXCEPTION_FORMAT, "ScanInterrupted"), e);
		} catch (TimeoutException e) {
			throw new SensorDataCollectorException(
					"WifiSensorDataCollector",
					String.format(COUNTER_SENSOR_COLLECTOR_EXCEPTION_FORMAT, "ScanTimeout"), e);
		} catch (IllegalArgumentException e) {
			throw new SensorDataCollectorException(
					"WifiSensorDataCollector",
					String.format(COUNTER_SENSOR_COLLECTOR_EXCEPTION_FORMAT, "WifiSerializerCreation"), e);
		} finally {
			// Runs on success and on every exception, so the receiver is unregistered on every
			// exit from collect.
			deregisterScanResultBroadcastReceiver(receiver);
		}
		
		return retval;
	}

	private void waitForScanCompletion(final CountDownLatch latch)
			throws TimeoutException, InterruptedException {

		// await returns false when the time runs out before countDown, and that case becomes a
		// TimeoutException.
		if (!latch.await(WIFI_WAIT_TIMEOUT.getValue(),
				TimeUnit.MILLISECONDS)) {
			throw new TimeoutException(
					"Could not complete the wifi scan in a reasonable amount of time.");
		}
	}

	private void deregisterScanResultBroadcastReceiver(BroadcastReceiver receiver) {
		mContext.unregisterReceiver(receiver);
	}

	private void registerScanResultBroadcastReceiver(BroadcastReceiver receiver) {
		mContext.registerReceiver(receiver, getIntentFilter());
	}

	private BroadcastReceiver createScanResultReceiver(final CountDownLatch latch) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(mLogTag, "Scan list ready");
				// Any matching broadcast counts down, and once the count is zero, further
				// countDown calls have no effect.
				latch.countDown();
			}
		};
	}

	private IntentFilter getIntentFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		return filter;
	}

	/**
	 * The suppression covers the toLowerCase call without a locale below.
	 */
	@SuppressLint("DefaultLocale")
	private byte[] serialize() {

		byte[] retval;
		List<ScanResult> scanResults = mWifiManager.getScanResults();

		WifiSensorData.Builder builder = WifiSensorData.newBuilder();

		// A null list gives null bytes rather than an exception.
		if (scanResults == null) {
			Log.wtf(mLogTag, "WifiManager returned null scanResult");
			retval = null;
		} else {
			Log.d(mLogTag, "Scan list of : " + String.valueOf(scanResults.size()));
			// The record time is taken while serializing, after the scan has finished.
			builder.setMetaData(SensorMetaData.newBuilder()
					.setRecordedAtTime(System.currentTimeMillis()).build());
		
			AccessPoint data;
			for (ScanResult accessPoint : scanResults) {
				// Skips networks whose SSID ends in _nomap in any case, such as Cafe_NoMap, and
				// String.valueOf turns a null SSID into the text null so that toLowerCase does not
				// fail.
				if (!String.valueOf(accessPoint.SSID).toLowerCase().endsWith("_nomap")) {
					data = AccessPoint.newBuilder()
							.setBssid(accessPoint.BSSID)
							.setCapabilities(accessPoint.capabilities)
							.setFrequency(accessPoint.frequency)
							.setLevel(accessPoint.level)
							.setSsid(accessPoint.SSID)
							.build();
					builder.addAccessPoints(data);
				}
			}
			
			// An empty scan list still gives a record with metadata and no access points.
			retval = builder.build().toByteArray();
		}
		
		return retval;
	}
}
