/*
 * Binds Java to the native library gsensorcali_jni: every method other than the static initializer
 * is a native entry point whose body lives in that library.
 */
package com.dortebex.calibration;

public class GSensor
{
	/**
	 * The library must be loaded before classInitNative, whose native body can only be linked once
	 * it is.
	 */
	static 
	{
		System.loadLibrary("gsensorcali_jni");
		classInitNative();
	}
	static native void clearGsensor();
	static native int closeGsensor();
	static native int[] CalibrateUpdateInfo();
	static native int CloseAlspsCalibration();
	static native int doAlspsFirstCalibration();
	static native int doGetPSCalibrationValue();
	static native int[] DoAlspsCalibration();
	static native float[] do40GsCalibration();
	static native float[] doGsCalibration();
    static native int DoAlspsWritenvram();
    static native byte[] getFloatsToBytes(float[] values);
    static native int getGSensorNvramId();
    static native float[] getGsdata();
    static native int OpenAlspsCalibration();
    private static native void classInitNative();
    static native int openGsensor();
}
