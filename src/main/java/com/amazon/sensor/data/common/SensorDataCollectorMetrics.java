package com.amazon.sensor.data.common;

/**
 * Central location for the metrics constants.
 */
public final class SensorDataCollectorMetrics {
	
	/**
	 * Wifi scanning service metric counter and timer names.
	 */
	public static final class WifiScanningServiceMetrics {		
		
		public static final String SOURCE = "WifiScanningService";		

		public static final String TIMER_SCAN_DURATION = "ScanDuration";
		public static final String COUNTER_NUMBER_OF_SCANS = "NumOfScans";
		public static final String COUNTER_SCAN_TIME_OUT = "ScanTimeOut";
		public static final String COUNTER_SCAN_INTERRUPTED = "ScanInterrupted";		
	}
	
	public static final class SensorDataCollectorEngineMetrics {
		
		/**
		 * The engine records this once per scan chain, using -1 when the start time is unknown.
		 */
		public static final String TIMER_SENSOR_DATA_COLLECTION_DURATION = "SensorDataCollectionDuration";
		
	}
	
	public static final class SensorDataStorageMetrics {
		
		public static final String SOURCE = "SensorDataStorage";		
		
		/**
		 * These names follow the "%sException" counter format, e.g. "GpsSensorDataStore" gives
		 * "GpsSensorDataStoreException".
		 */
		public static final String COUNTER_GPS_DATA_STORE_FAILURE = "GpsSensorDataStoreException";
		public static final String COUNTER_CELL_DATA_STORE_FAILURE = "CellTowerSensorDataStoreException";		
	}
	
	
	/**
	 * Encoding and decoding metric counter and timer 
	 * names.
	 */
	public static final class EncodingMetrics {
		
		public static final String SOURCE = "AmazonSensorDataCodec";		
		public static final String COUNTER_ENCODING_EXCEPTION = "EncodingException";
	}
	
	/**
	 * The name of the program used for the metrics.
	 */
	public static final String METRIC_PROGRAM =
			"com.amazon.sensor.data.client";
	
	/**
	 * The format string for the counter names.
	 */
	public static final String COUNTER_SENSOR_COLLECTOR_EXCEPTION_FORMAT =
			"%sException";
	
	/**
	 * The format string for the timer names.
	 */
	public static final String TIMER_SENSOR_COLLECTION_DURATION_FORMAT =
			"%sCollectionDuration";
	
	/**
	 * Formatted with a name, e.g. "Gps" gives "GpsSerializationDuration".
	 */
	public static final String TIMER_SENSOR_SERIALIZATION_DURATION_FORMAT =
			"%sSerializationDuration";
		
	/**
	 * Disabling their constructor.
	 */
	private SensorDataCollectorMetrics() {
		
	}
}
