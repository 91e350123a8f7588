/*
 * Reads every cell the telephony service reports and packs them, with the collection time, into
 * one CellTowerSensorData message returned as bytes. The base class's collectAndStore() calls
 * collect() on a background thread, Base64-encodes the bytes and stores them under the name passed
 * to super(). A null or empty cell list throws instead. The base class then counts the failure and
 * sends the failover message, so a full scan still goes on to wifi.
 */
package com.amazon.sensor.data.collectors;

import static com.amazon.sensor.data.common.SensorDataCollectorMetrics.COUNTER_SENSOR_COLLECTOR_EXCEPTION_FORMAT;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.amazon.sensor.data.codec.SensorDataTypes.CellTowerSensorData;
import com.amazon.sensor.data.codec.SensorDataTypes.CellTowerSensorData.Cell;
import com.amazon.sensor.data.codec.SensorDataTypes.SensorMetaData;
import com.amazon.sensor.data.common.SensorDataCollectorException;
import com.google.inject.Inject;

import java.util.List;

/**
 * Returns the cells that the telephony service reports as serialized CellTowerSensorData bytes.
 */
public class CellTowerSensorDataCollector extends SensorDataCollector {

	/**
	 * Filled by the injectMembers call in the base constructor. The service binds it to the
	 * application's TelephonyManager, which is why this field must have no initializer of its own.
	 */
	@Inject TelephonyManager mTelephonyManager;

	public CellTowerSensorDataCollector(Context context) {
		// The name becomes the thread name, the stored data point's name ("CellTowerSensorData="
		// in the logged metrics) and part of the duration timer's name.
		super("CellTowerSensorData", context);
	}

	@Override
	public byte[] collect() throws SensorDataCollectorException {
		List<CellInfo> cellInfos = mTelephonyManager.getAllCellInfo();
		if (cellInfos == null || cellInfos.isEmpty()) {
			// Null and empty lists both land here; the test shows the counter as
			// "NoCellInfoException=1.0".
			throw new SensorDataCollectorException(
					"CellTowerSensorDataCollector",
					String.format(COUNTER_SENSOR_COLLECTOR_EXCEPTION_FORMAT, "NoCellInfo"),
					new IllegalStateException("The telephony service reports no cells."));
		}
		CellTowerSensorData.Builder builder = CellTowerSensorData.newBuilder()
				.setMetaData(SensorMetaData.newBuilder()
						.setRecordedAtTime(System.currentTimeMillis()).build());
		for (CellInfo cellInfo : cellInfos) {
			// The type is the runtime subclass's simple name, for example CellInfoLte for an LTE
			// cell. The identity is the identity object's text form, which the test checks
			// contains the cell id 42.
			builder.addCells(Cell.newBuilder()
					.setType(cellInfo.getClass().getSimpleName())
					.setIdentity(String.valueOf(cellInfo.getCellIdentity()))
					.setDbm(cellInfo.getCellSignalStrength().getDbm()));
		}
		return builder.build().toByteArray();
	}
}
