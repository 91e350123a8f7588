/*
 * Turns the Location carried in the trigger intent into one GpsSensorData message with the
 * collection time, and returns it as bytes. No system service is queried: everything comes from
 * the intent given to the constructor. When the extra is missing, collect() throws a
 * SensorDataCollectorException. The test shows that a full scan then stores neither cell nor wifi
 * data but still reaches completion.
 */
package com.amazon.sensor.data.collectors;

import static com.amazon.sensor.data.common.SensorDataCollectorMetrics.COUNTER_SENSOR_COLLECTOR_EXCEPTION_FORMAT;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.amazon.sensor.data.codec.SensorDataTypes.GpsSensorData;
import com.amazon.sensor.data.codec.SensorDataTypes.SensorMetaData;
import com.amazon.sensor.data.common.SensorDataCollectorException;

/**
 * Returns the location that the trigger intent carries as serialized GpsSensorData bytes.
 */
public class GpsSensorDataCollector extends SensorDataCollector {

	/**
	 * The trigger intent the service received; it is read again on each collect() call.
	 */
	private final Intent mLocationIntent;

	public GpsSensorDataCollector(Intent locationIntent, Context context) {
		super("GpsSensorData", context);
		mLocationIntent = locationIntent;
	}

	@Override
	public byte[] collect() throws SensorDataCollectorException {
		// An intent without this extra yields null here, which is the only failure case this
		// collector checks.
		Location location = mLocationIntent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		if (location == null) {
			throw new SensorDataCollectorException(
					"GpsSensorDataCollector",
					String.format(COUNTER_SENSOR_COLLECTOR_EXCEPTION_FORMAT, "NoLocation"),
					new IllegalArgumentException("The intent carries no location."));
		}
		// Only latitude is set in the test's location (12.5), and it is read back from the stored
		// bytes. String.valueOf turns a null provider into the text "null", so the string setter
		// never receives null.
		return GpsSensorData.newBuilder()
				.setMetaData(SensorMetaData.newBuilder()
						.setRecordedAtTime(System.currentTimeMillis()).build())
				.setLatitude(location.getLatitude())
				.setLongitude(location.getLongitude())
				.setAltitude(location.getAltitude())
				.setAccuracy(location.getAccuracy())
				.setFixTime(location.getTime())
				.setProvider(String.valueOf(location.getProvider()))
				.build().toByteArray();
	}
}
