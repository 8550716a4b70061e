/*
 * Stand-in for the phone's sensor hub as the engineer-mode interface reads it. The chips are a
 * device and are not rebuilt: every answer is computed from the simulated chip state that a run
 * sets in psData and gsensorData.
 */
package com.mediatek.engineermode.sensor;

public class EmSensor {
	/** The proximity chip's raw count now. */
	public static int psData;
	/** The accelerometer's x, y, z now. */
	public static float[] gsensorData = { 0, 0, 9.8f };

	private static int sMinValue;
	private static int sMaxValue;
	private static int sHighThreshold;
	private static int sLowThreshold;

	public static int getPsensorData() {
		return psData;
	}

	/** Samples the far value; 1 when it is positive, else 0. */
	public static int calculatePsensorMinValue() {
		sMinValue = psData;
		return sMinValue > 0 ? 1 : 0;
	}

	/** Samples the near value; 1 when it is positive, else 0. */
	public static int calculatePsensorMaxValue() {
		sMaxValue = psData;
		return sMaxValue > 0 ? 1 : 0;
	}

	public static int getPsensorMinValue() {
		return sMinValue;
	}

	public static int getPsensorMaxValue() {
		return sMaxValue;
	}

	/** Puts the thresholds at one and two thirds between far and near; 1 when near is above far. */
	public static int doPsensorCalibration(int min, int max) {
		if (max <= min) {
			return 0;
		}
		sHighThreshold = min + 2 * (max - min) / 3;
		sLowThreshold = min + (max - min) / 3;
		return 1;
	}

	public static void getPsensorThreshold(int[] value) {
		value[0] = sHighThreshold;
		value[1] = sLowThreshold;
	}

	/** 0 when the phone lies flat, else -1. */
	public static int startGsensorCalibration() {
		return Math.abs(gsensorData[0]) <= 1 && Math.abs(gsensorData[1]) <= 1 ? 0 : -1;
	}
}
