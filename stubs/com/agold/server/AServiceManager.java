/*
 * Stand-in for the vendor's system service that passes calibration commands to the sensor
 * drivers. It hands them on to the simulated chips of EmSensor. On a phone the system server
 * registers it; here registerService does that part.
 */
package com.agold.server;

import android.app.SystemServiceRegistry;

import com.mediatek.engineermode.sensor.EmSensor;

import java.lang.reflect.Field;

public class AServiceManager {
	private static final int SENSOR_ALSPS = 4;
	private static final int SENSOR_GSENSOR = 5;

	public boolean SendMessageToIoctl(int sensor, int command) {
		if (sensor == SENSOR_GSENSOR && command == 2) {
			return EmSensor.startGsensorCalibration() == 0;
		}
		if (sensor != SENSOR_ALSPS) {
			return false;
		}
		switch (command) {
		case 1:
			return EmSensor.calculatePsensorMinValue() == 1;
		case 2:
			return EmSensor.calculatePsensorMaxValue() == 1 && EmSensor.doPsensorCalibration(
					EmSensor.getPsensorMinValue(), EmSensor.getPsensorMaxValue()) == 1;
		case 3:
			return true;
		default:
			return false;
		}
	}

	/** Registers the service so that getSystemService(AServiceManager.class) returns it. */
	public static void registerService() {
		try {
			Field initializing = SystemServiceRegistry.class.getDeclaredField("sInitializing");
			initializing.setAccessible(true);
			initializing.setBoolean(null, true);
			try {
				SystemServiceRegistry.registerStaticService("aservice", AServiceManager.class,
						AServiceManager::new);
			} finally {
				initializing.setBoolean(null, false);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
