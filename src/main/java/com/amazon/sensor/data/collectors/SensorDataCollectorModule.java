/*
 * Registers SensorDataCollector for Guice static injection, which fills its static injection
 * points when the injector is built.
 */
package com.amazon.sensor.data.collectors;

import com.google.inject.AbstractModule;

public class SensorDataCollectorModule extends AbstractModule {

	@Override
	protected void configure() {
		requestStaticInjection(SensorDataCollector.class);
	}
}
