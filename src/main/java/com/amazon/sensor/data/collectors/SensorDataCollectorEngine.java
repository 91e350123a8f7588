/*
 * Runs sensor data collection as a chain of Handler messages, each holding an operation name and
 * an optional start time in its Bundle. The trigger methods post the first message, and
 * handleMessage maps each operation to a step that builds a collector, gives it the shared storage
 * and the messages to use as callbacks, and executes it. The callbacks set up here chain a full
 * scan as GPS, cell tower, Wifi, then completion, and a GPS-only run goes straight to completion.
 * setup must run first, since it sets the log tag and starts the storage.
 */
package com.amazon.sensor.data.collectors;

import static com.amazon.sensor.data.common.SensorDataCollectorMetrics.SensorDataCollectorEngineMetrics.TIMER_SENSOR_DATA_COLLECTION_DURATION;
import static com.amazon.sensor.data.common.SensorDataConstants.ACTION_PREFIX;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import com.amazon.sensor.data.client.R;
import com.amazon.sensor.data.store.MetricsBasedSensorDataStorage;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.concurrent.TimeUnit;

@Singleton
public class SensorDataCollectorEngine extends Handler {

	@Inject private MetricsBasedSensorDataStorage mStorage;
	@Inject private Provider<Context> mContextProvider;
	/**
	 * Null until setup runs, and every Log call here uses it as its tag.
	 */
	private String mLogTag;

	public void setup() {
		mLogTag = mContextProvider.get().getString(R.string.app_name);
		Log.i(mLogTag, "Starting up the engine.");
		mStorage.startCollecting(1, TimeUnit.SECONDS);
	}

	public void teardown() {
		Log.i(mLogTag, "Shutting down the engine.");
		mStorage.shutDown();
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		syncHandleMessage(msg);
	}

	private synchronized void syncHandleMessage(Message msg) {
		Log.d(mLogTag, "Handling operation : " + SensorDataCollectorMessageType.extractOperation(msg));

		switch (SensorDataCollectorMessageType.valueOf(msg)) {
			case CollectOnlyGspSensorData:
				collectOnlyGpsSensorData(msg);
				break;
			case TriggerAllSensorData:
				collectGpsSensorData(msg);
				break;
			case CollectWifiSensorData:
				collectWifiSensorData(msg);
				break;
			case CollectCellTowerSensorData:
				collectCellTowerSensorData(msg);
				break;
			case SensorDataCollectionComplete:
				sensorDataCollectionComplete(msg);
				break;
			default:
				Log.w(mLogTag, "Cannot handle the opreation.");
				break;
		}
	}
	
	private void sensorDataCollectionComplete(Message msg) {
		// Example: a start time of 1000 and a clock of 4500 give 3500 ms, and with no start time
		// -1 is recorded instead.
		Long startTime = SensorDataCollectorMessageType.extractStartTime(msg);
		long duration;
		if (startTime == null) {
			duration = -1;
		} else {
			duration = System.currentTimeMillis() - startTime;
		}
		Log.v(mLogTag, "Scan Duration :" + String.valueOf(duration));
		mStorage.recordTimeDuration(TIMER_SENSOR_DATA_COLLECTION_DURATION, duration);
		// The action is ACTION_PREFIX plus .COLLECTION_COMPLETE, and setPackage limits the intent
		// to this app's own package.
		mContextProvider.get().startService(new Intent(ACTION_PREFIX + ".COLLECTION_COMPLETE").setPackage(mContextProvider.get().getPackageName()));		
	}

	private void collectOnlyGpsSensorData(Message msg) {
		// The location intent is read under the key extra, and it is null if the trigger passed
		// none.
		Intent locationIntent = msg.getData().getParcelable("extra");
		GpsSensorDataCollector gpsCollector = new GpsSensorDataCollector(locationIntent, mContextProvider.get());
		gpsCollector
		.withCallbackMessage(SensorDataCollectorMessageType.SensorDataCollectionComplete.getAsMessage(msg))
		.withDataStorage(mStorage)
		.execute();
	}

	private void collectGpsSensorData(Message msg) {
		Intent locationIntent = msg.getData().getParcelable("extra");
		GpsSensorDataCollector gpsCollector = new GpsSensorDataCollector(locationIntent, mContextProvider.get());
		// The success message leads to the cell tower step, while the failover message ends the
		// run at completion and skips cell tower and Wifi.
		gpsCollector
		.withCallbackMessage(SensorDataCollectorMessageType.CollectCellTowerSensorData.getAsMessage(msg))
		.withFailoverCallbackMessage(SensorDataCollectorMessageType.SensorDataCollectionComplete.getAsMessage(msg))
		.withDataStorage(mStorage)
		.execute();
	}

	private void collectCellTowerSensorData(Message msg) {
		CellTowerSensorDataCollector cellTowerCollector = new CellTowerSensorDataCollector(mContextProvider.get());
		// Success and failover both lead to the Wifi step, so a cell tower failure still lets Wifi
		// run.
		cellTowerCollector
		.withCallbackMessage(SensorDataCollectorMessageType.CollectWifiSensorData.getAsMessage(msg))
		.withFailoverCallbackMessage(SensorDataCollectorMessageType.CollectWifiSensorData.getAsMessage(msg))
		.withDataStorage(mStorage)
		.execute();
	}

	private void collectWifiSensorData(Message msg) {
		WifiSensorDataCollector wifiCollector = new WifiSensorDataCollector(mContextProvider.get());
		wifiCollector
		.withCallbackMessage(SensorDataCollectorMessageType.SensorDataCollectionComplete.getAsMessage(msg))
		.withDataStorage(mStorage)
		.execute();
	}

	/**
	 * Posts a GPS-only run that ends at completion, and startTime is the point the completion
	 * duration is measured from.
	 */
	public void triggerGpsSensorCollector(Intent locationExtra, Long startTime) {
		sendMessage(SensorDataCollectorMessageType.CollectOnlyGspSensorData.getAsMessage(locationExtra, startTime));
	}

	/**
	 * Posts a full scan; only the first step, GPS, sees the location intent, because the messages
	 * for later steps do not carry it.
	 */
	public void triggerFullSensorScan(Intent locationExtra, Long startTime) {
		sendMessage(SensorDataCollectorMessageType.TriggerAllSensorData.getAsMessage(locationExtra, startTime));
	}

	private enum SensorDataCollectorMessageType {
		
		/**
		 * Each operation string equals its constant's name, which valueOf(Message) relies on to
		 * map it back.
		 */
		TriggerAllSensorData("TriggerAllSensorData"),
		CollectOnlyGspSensorData("CollectOnlyGspSensorData"),
		CollectWifiSensorData("CollectWifiSensorData"),
		CollectCellTowerSensorData("CollectCellTowerSensorData"),
		SensorDataCollectionComplete("SensorDataCollectionComplete");
		
		private final String mOperation;
		
		private static final String START_TIME = "startTime";
		private static final String OPERATION = "operation";

		SensorDataCollectorMessageType(String operation) {
			mOperation = operation;
		}
		
		@Override
		public String toString() {
			return mOperation;
		}
		
		/**
		 * Builds the next step's message: it copies only the operation and the start time, and
		 * drops the extra intent.
		 */
		public Message getAsMessage(Message message) {
			Message retval = new Message();
			Bundle data = new Bundle();
			
			data.putString(OPERATION, mOperation);
			
			Long startTime = extractStartTime(message);
			if (startTime != null) {
				data.putLong(START_TIME, startTime);
			}
			
			retval.setData(data);
			return retval;
		}	
		
		public Message getAsMessage(Parcelable extra, Long startTime) {
			Message retval = new Message();
			Bundle data = new Bundle();
			
			data.putString(OPERATION, mOperation);
			
			if (extra != null) {
				data.putParcelable("extra", extra);
			}
			
			if (startTime != null) {
				data.putLong(START_TIME, startTime);
			}
			 
			retval.setData(data);
			return retval;
		}	
		
		/**
		 * Enum.valueOf throws IllegalArgumentException for an unknown operation and
		 * NullPointerException for a missing one.
		 */
		public static SensorDataCollectorMessageType valueOf(Message message) {
			return valueOf(extractOperation(message));
		}

		public static String extractOperation(Message message) {
			return message.getData().getString(OPERATION);
		} 
		
		/**
		 * Bundle.getLong gives 0 for a missing key, so 0 means no start time, and a real start
		 * time of 0 would also read as null.
		 */
		public static Long extractStartTime(Message message) {
			Bundle data = message.getData();
			return data.getLong(START_TIME) == 0 ? null : data.getLong(START_TIME);
		}
	}
}
