/*
 * Robolectric tests that drive the real service with trigger intents and check what the stub
 * metrics factory logged under its tag. Collectors run on their own threads, so waitFor alternates
 * idling the main looper with short sleeps until a condition holds. scanToCompletion waits for the
 * service to start its COLLECTION_COMPLETE intent, feeds that intent back, checks that the service
 * stopped itself, destroys it and returns the metrics log. Stored sensor data is recovered by
 * cutting the Base64 value out of the logged data point text and parsing it.
 */
package com.amazon.sensor.data.collectors;

import static com.amazon.sensor.data.common.SensorDataConstants.ACTION_PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.sensor.data.codec.SensorDataTypes.CellTowerSensorData;
import com.amazon.sensor.data.codec.SensorDataTypes.GpsSensorData;
import com.amazon.sensor.data.codec.SensorDataTypes.WifiSensorData;
import com.amazon.sensor.data.store.MetricsBasedSensorDataStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SensorDataCollectorServiceTest {

	/**
	 * The application whose shadowed system services supply the cells and the wifi scan results.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private ServiceController<SensorDataCollectorService> mController;

	@Before
	public void setUp() {
		// By default there is one LTE cell with cell id 42, which the full-scan test finds in the
		// stored identity; noCellInfoStillReachesWifi replaces this list.
		shadowOf(mApp.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.<CellInfo>singletonList(
				CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(42).build()).build()));
		// The full-scan test expects only "home" in the stored wifi data, so the "cafe_NoMap"
		// access point must be left out by the wifi step.
		shadowOf(mApp.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
				accessPoint("home"), accessPoint("cafe_NoMap")));
	}

	@After
	public void tearDown() {
		// System properties outlive a test, so clearing this keeps the shortened wifi wait out of
		// later tests.
		System.clearProperty("WifiScanWaitTime");
	}

	@Test
	public void fullScanStoresGpsCellAndWifiThenCompletes() throws Exception {
		// 12.5 is the latitude that trigger() puts into the intent.
		String metrics = scanToCompletion(trigger(".TRIGGER_FULL_SCAN", true));
		assertEquals(12.5, GpsSensorData.parseFrom(dataPoint(metrics, "GpsSensorData")).getLatitude(), 0);
		assertTrue(CellTowerSensorData.parseFrom(dataPoint(metrics, "CellTowerSensorData"))
				.getCells(0).getIdentity().contains("42"));
		WifiSensorData wifi = WifiSensorData.parseFrom(dataPoint(metrics, "WifiSensorData"));
		assertEquals(1, wifi.getAccessPointsCount());
		assertEquals("home", wifi.getAccessPoints(0).getSsid());
		// One timer per collector, plus the overall SensorDataCollectionDuration.
		for (String timer : new String[] {"GpsSensorDataCollectionDuration=", "CellTowerSensorDataCollectionDuration=",
				"WifiSensorDataCollectionDuration=", "SensorDataCollectionDuration="}) {
			assertTrue(timer, metrics.contains(timer));
		}
	}

	@Test
	public void gpsScanEndsAtCompletion() throws Exception {
		// A GPS-only trigger must complete without storing cell or wifi data.
		String metrics = scanToCompletion(trigger(".TRIGGER_GPS_SCAN", true));
		assertTrue(metrics.contains("GpsSensorData="));
		assertFalse(metrics.contains("CellTowerSensorData="));
		assertFalse(metrics.contains("WifiSensorData="));
	}

	@Test
	public void triggerWithoutLocationSkipsCellAndWifi() throws Exception {
		// Without a location, the GPS step fails and is counted once, and the chain still
		// completes, because scanToCompletion requires the completion intent, yet nothing from the
		// cell or wifi steps is stored.
		String metrics = scanToCompletion(trigger(".TRIGGER_FULL_SCAN", false));
		assertTrue(metrics.contains("NoLocationException=1.0"));
		assertFalse(metrics.contains("CellTowerSensorData="));
		assertFalse(metrics.contains("WifiSensorData="));
	}

	@Test
	public void noCellInfoStillReachesWifi() throws Exception {
		// An empty list takes the same failure path as null; the chain then continues to wifi.
		shadowOf(mApp.getSystemService(TelephonyManager.class)).setAllCellInfo(new ArrayList<CellInfo>());
		String metrics = scanToCompletion(trigger(".TRIGGER_FULL_SCAN", true));
		assertTrue(metrics.contains("NoCellInfoException=1.0"));
		assertTrue(metrics.contains("WifiSensorData="));
	}

	@Test
	public void wifiTimeoutIsCountedAndEndsTheChain() throws Exception {
		// With a 100 ms wait and no scan results, the wifi step is expected to time out.
		System.setProperty("WifiScanWaitTime", "100");
		shadowOf(mApp.getSystemService(WifiManager.class)).setScanResults(new ArrayList<ScanResult>());
		// Built by hand rather than through scanToCompletion, because no completion intent is
		// expected here.
		mController = Robolectric.buildService(SensorDataCollectorService.class,
				trigger(".TRIGGER_FULL_SCAN", true)).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return metricsLog().contains("ScanTimeoutException=1.0");
			}
		});
		// One more idle lets any message posted after the timeout run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// After a wifi timeout, no further service start, including the COLLECTION_COMPLETE
		// intent, may have been made.
		assertNull(shadowOf(mApp).getNextStartedService());
		mController.destroy();
	}

	@Test
	public void startingAgainShutsTheOldReporterDown() {
		// Uses the storage directly: a second startCollecting must cause the counter recorded
		// under the first one to be logged, without an explicit shutDown in between.
		MetricsBasedSensorDataStorage storage = new MetricsBasedSensorDataStorage(mApp);
		storage.startCollecting(1, TimeUnit.HOURS);
		storage.recordCounterIncrement("BeforeRestart", 1);
		storage.startCollecting(1, TimeUnit.HOURS);
		assertTrue(metricsLog().contains("BeforeRestart=1.0"));
		storage.shutDown();
	}

	private String scanToCompletion(Intent trigger) throws Exception {
		// Flags 0 and startId 1; the completion intent is later delivered with startId 2, the
		// latest, so stopSelf(2) really stops the service.
		mController = Robolectric.buildService(SensorDataCollectorService.class, trigger).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// peek does not consume the intent; getNextStartedService below takes it.
				return shadowOf(mApp).peekNextStartedService() != null;
			}
		});
		Intent complete = shadowOf(mApp).getNextStartedService();
		assertEquals(ACTION_PREFIX + ".COLLECTION_COMPLETE", complete.getAction());
		// Delivers the completion intent the way the system would deliver a started service's
		// intent.
		mController.withIntent(complete).startCommand(0, 2);
		assertTrue(shadowOf(mController.get()).isStoppedBySelf());
		mController.destroy();
		String metrics = metricsLog();
		assertTrue(metrics.contains("SensorDataCollectionDuration="));
		return metrics;
	}

	/**
	 * Up to 1000 rounds with 10 ms sleeps, so it gives up after roughly ten seconds of sleeping.
	 * Each round first runs the work queued on the main looper.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		// The failure message includes the whole metrics log, so the data that was recorded can be
		// seen.
		fail("Timed out: " + metricsLog());
	}

	private static String metricsLog() {
		StringBuilder builder = new StringBuilder();
		// Only entries under the stub factory's tag are read; each one is a MetricEvent's text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AndroidMetricsFactoryImpl.LOG_TAG)) {
			builder.append(item.msg).append('\n');
		}
		return builder.toString();
	}

	private static byte[] dataPoint(String metrics, String name) {
		// A data point prints as "name=value(type,count)", and "(" never occurs in Base64, so the
		// group captures exactly the encoded value. find() takes the first match in the log.
		Matcher matcher = Pattern.compile(name + "=([^(]*)\\(").matcher(metrics);
		assertTrue(name, matcher.find());
		return Base64.decode(matcher.group(1), Base64.NO_WRAP);
	}

	private static Intent trigger(String action, boolean withLocation) {
		Intent intent = new Intent(ACTION_PREFIX + action);
		if (withLocation) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(12.5);
			intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
		}
		return intent;
	}

	/**
	 * Both access points share the same BSSID and capabilities and differ only in SSID.
	 */
	private static ScanResult accessPoint(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = "00:11:22:33:44:55";
		result.capabilities = "[WPA2]";
		return result;
	}
}
