/*
 * Shows two bubble levels driven by the accelerometer and runs a one-tap G-sensor calibration.
 * While the screen is resumed, a runnable and mhandler post each other, refreshing the bubbles
 * from the latest x and y readings about every 100 ms. A button click stops that loop, starts
 * calibration on a worker thread and plays a three-second damped wobble on the bubbles. The
 * animation's last frame restarts the loop and sets mAnimationEnd, and mhandlerFinish waits for
 * that flag before showing the result. On success a further click closes the screen; with
 * is_factory set, the button is locked after either result and success also sends a broadcast.
 */
package com.dortebex.calibration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.agold.server.AServiceManager;
import com.mediatek.engineermode.sensor.EmSensor;

public class GSensorActivity extends Activity implements View.OnClickListener {
	private String TAG = "SensorCalibration";
	private GSensor_CalibrationView mGSensor_CalibrationViewH;
	private GSensor_CalibrationView mGSensor_CalibrationViewV;
	private Bitmap mHlevel;
	private Bitmap mHbubble;
	private Bitmap mBackGround;
	private Bitmap mHmarker;
	private Bitmap mVlevel;
	private Bitmap mVbubble;
	private Bitmap mVmarker;
	private Button mButton;
	private Button mCalibrateButton;
	private TextView mTipTextView;
	private float[] mGsdata;
	private IBinder binder;
	/**
	 * Largest bubble offset in pixels; the wobble starts at this value, and it equals the live
	 * clamp of 10 times 4.
	 */
	private int mScroll = 40;
	private float manimatontime = 0.05f;
	private AServiceManager mAServiceManager;
	private Handler mhandler;
	private Runnable mRunable;
	private boolean mStopRunnable = false;
	private boolean mIsFactory = false;
	/**
	 * Set only after a successful calibration; it turns the next button click into finish().
	 */
	private boolean mCalibrationState;
	private boolean mCalibrateSuccess;
	/**
	 * Chooses the calibration path in startCalibration; a missing property counts as true.
	 */
	private boolean mSensorHubSupport = SystemProperties.getBoolean("ro.sensorhub_support", true);

	private Handler mhandlerFinish = new Handler() {
		public void handleMessage(Message msg) {
			// The result is held back until the bubble animation ends, and the check repeats every
			// 100 ms until the screen is destroyed, as the animation then never ends.
			if (!mAnimationEnd) {
				if (!isDestroyed()) {
					mhandlerFinish.sendEmptyMessageDelayed(1, 100);
				}
				super.handleMessage(msg);
				return;
			}
			// Success leaves mCalibrationState true so the button becomes an exit; in factory mode
			// the button is locked instead and the action is broadcast.
			if (mCalibrateSuccess) {
				mTipTextView.setText(R.string.gsensor_calibrate_finish);
				mCalibrationState = true;
				if (!mIsFactory) {
					mCalibrateButton.setText(R.string.calibrate_enter_ok);
					mCalibrateButton.setClickable(true);
				} else {
					mCalibrateButton.setText(R.string.gsensor_calibrate_finish);
					mCalibrateButton.setClickable(false);
					GSensorActivity.this.sendBroadcast(new Intent()
							.setAction("agold.intent.action.gsensor_calibrate_ok"));
				}
			} else {
				// On failure mCalibrationState stays false, so outside factory mode the next click
				// runs calibration again.
				mTipTextView.setText(R.string.calibrate_fail);
				if (!mIsFactory) {
					mCalibrateButton.setClickable(true);
				} else {
					mCalibrateButton.setText(R.string.calibrate_fail);
					mCalibrateButton.setClickable(false);
				}
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Wobbles both bubbles over five equal slices of the animation, each swing smaller than the
	 * last, then centres them. With mScroll 40 the offset moves 40 to -32, -32 to 24, 24 to -16,
	 * -16 to 8 and 8 to 0; the H view moves sideways and the V view vertically by the same amount.
	 */
	private class GSensorCalibrationAnimation extends Animation {
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			float tem1;
			float tem2;
			float x;
			// The final frame centres both bubbles, restarts the live polling loop and releases
			// the result held by mhandlerFinish.
			if (interpolatedTime == 1) {
				mGSensor_CalibrationViewH.updataCalibrateXY(0, 0);
				mGSensor_CalibrationViewH.invalidate();

				mGSensor_CalibrationViewV.updataCalibrateXY(0, 0);
				mGSensor_CalibrationViewV.invalidate();
				mhandler.post(mRunable);
				mAnimationEnd = true;
			}

			// Each slice maps its 0.2 span linearly; here x goes from 40/5 = 8 at 0.8 down to 0
			// just before 1. The bounds are strict, so a frame landing exactly on 0.2, 0.4, 0.6 or
			// 0.8 keeps the previous offset.
			if (0.8 < interpolatedTime && interpolatedTime < 1) {
				tem1 = ((float) mScroll * 1 / 5);
				tem2 = (interpolatedTime - 0.8f) * 5 * tem1;
				x = (float) mScroll * 1 / 5 - tem2;

				mGSensor_CalibrationViewH.updataCalibrateXY(x, 0);
				mGSensor_CalibrationViewH.invalidate();

				mGSensor_CalibrationViewV.updataCalibrateXY(0, x);
				mGSensor_CalibrationViewV.invalidate();
			}
			if (0.6 < interpolatedTime && interpolatedTime < 0.8) {

				tem1 = ((float) mScroll * 3 / 5);
				tem2 = (interpolatedTime - 0.6f) * 5 * tem1;
				x = -mScroll * 2 / 5 + tem2;

				mGSensor_CalibrationViewH.updataCalibrateXY(x, 0);
				mGSensor_CalibrationViewH.invalidate();

				mGSensor_CalibrationViewV.updataCalibrateXY(0, x);
				mGSensor_CalibrationViewV.invalidate();

			}

			if (0.4 < interpolatedTime && interpolatedTime < 0.6) {

				tem1 = mScroll;
				tem2 = (interpolatedTime - 0.4f) * 5 * tem1;
				x = mScroll * 3 / 5 - tem2;

				mGSensor_CalibrationViewH.updataCalibrateXY(x, 0);
				mGSensor_CalibrationViewH.invalidate();

				mGSensor_CalibrationViewV.updataCalibrateXY(0, x);
				mGSensor_CalibrationViewV.invalidate();

			}
			if (0.2 < interpolatedTime && interpolatedTime < 0.4) {
				tem1 = ((float) mScroll * 7 / 5);
				tem2 = (interpolatedTime - 0.2f) * 5 * tem1;
				x = -mScroll * 4 / 5 + tem2;

				mGSensor_CalibrationViewH.updataCalibrateXY(x, 0);
				mGSensor_CalibrationViewH.invalidate();

				mGSensor_CalibrationViewV.updataCalibrateXY(0, x);
				mGSensor_CalibrationViewV.invalidate();
			}
			if (0 < interpolatedTime && interpolatedTime < 0.2) {

				tem1 = ((float) mScroll * 9 / 5);
				// Example: at 0.1, tem2 = 0.1 * 5 * 72 = 36, so x = 40 - 36 = 4.
				tem2 = interpolatedTime * 5 * tem1;
				x = mScroll - tem2;

				mGSensor_CalibrationViewH.updataCalibrateXY(x, 0);
				mGSensor_CalibrationViewH.invalidate();

				mGSensor_CalibrationViewV.updataCalibrateXY(0, x);
				mGSensor_CalibrationViewV.invalidate();
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calibrate_gsensor);
		Log.i(TAG, "**GSensorActivity**,onCreate, mSensorHubSupport="+mSensorHubSupport);

		Toast.makeText(getApplicationContext(), R.string.gSensorTips, Toast.LENGTH_SHORT).show();
		
		mGSensor_CalibrationViewH = findViewById(R.id.gsensor_calibrationh);

		mBackGround = BitmapFactory.decodeResource(getResources(), R.drawable.g_sensor_h_ring);
		mHlevel = BitmapFactory.decodeResource(getResources(), R.drawable.g_sensor_h_level);
		mHbubble = BitmapFactory.decodeResource(getResources(), R.drawable.g_sensor_h_bubble);
		mHmarker = BitmapFactory.decodeResource(getResources(), R.drawable.g_sensor_h_marker);

		mVlevel = BitmapFactory.decodeResource(getResources(), R.drawable.g_sensor_s_level);
		mVbubble = BitmapFactory.decodeResource(getResources(), R.drawable.g_sensor_s_bubble);
		mVmarker = BitmapFactory.decodeResource(getResources(), R.drawable.g_sensor_s_marker);

		mCalibrateButton = findViewById(R.id.cali_but);
		mCalibrateButton.setClickable(true);
		mCalibrateButton.setOnClickListener(this);

		mGSensor_CalibrationViewH.intitCalibrateBitmap(mHlevel, mHbubble, mBackGround, mHmarker);

		mGSensor_CalibrationViewV = findViewById(R.id.gsensor_calibrationv);
		mGSensor_CalibrationViewV.intitCalibrateBitmap(mVlevel, mVbubble, mBackGround, mVmarker);
		mTipTextView = findViewById(R.id.label);

		mAServiceManager = getSystemService(AServiceManager.class);

		mGsdata = new float[3];
		mCalibrationState = false;
		// Each run asks mhandler to post it again after 100 ms, so the loop lasts until
		// mStopRunnable is set or the callback is removed.
		mRunable = new Runnable() {
			public void run() {
				if (mStopRunnable) {
					return;
				}
				Message msg = mhandler.obtainMessage();
				mhandler.sendMessage(msg);

				// Casting to int drops the fraction toward zero, so 3.7 becomes 3 and the bubble
				// moves 12 px; clamping to ±10 keeps the offset within ±40, matching mScroll.
				mGsdata[0] = (int) mGsdata[0];
				mGsdata[1] = (int) mGsdata[1];

				Log.d("johndoe", "1 " + mGsdata[0] + "  " + mGsdata[1]);

				if (mGsdata[0] < -10) {
					mGsdata[0] = -10;
				}
				if (mGsdata[0] > 10) {
					mGsdata[0] = 10;
				}
				if (mGsdata[1] < -10) {
					mGsdata[1] = -10;
				}
				if (mGsdata[1] > 10) {
					mGsdata[1] = 10;
				}
				mGSensor_CalibrationViewH.updataCalibrateXY(mGsdata[0] * 4, 0);
				mGSensor_CalibrationViewH.invalidate();
				// The V view receives y as its vertical offset, which it subtracts, so a positive
				// y moves that bubble up.
				mGSensor_CalibrationViewV.updataCalibrateXY(0, mGsdata[1] * 4);
				mGSensor_CalibrationViewV.invalidate();
				Log.d("calibrate", "calibrate X =" + mGsdata[0] + " y = " + mGsdata[1] + " z ="
						+ mGsdata[2]);
			}
		};
		mhandler = new Handler() {
			public void handleMessage(Message msg) {
				// Re-posting the runnable is what keeps the 100 ms refresh loop going.
				mhandler.postDelayed(mRunable, 100);
				super.handleMessage(msg);
			}

		};

		mIsFactory = getIntent().getBooleanExtra("is_factory", false);

	}

	// Runs the calibration on a worker thread while the bubble animation plays
	private void startCalibration() {

		new Thread(new Runnable() {
			public void run() {
				if (mSensorHubSupport) {
					// Only a return of 0 marks success here; any other value leaves
					// mCalibrateSuccess as it was.
					int ret = EmSensor.startGsensorCalibration();
					if(ret == 0) {
						mCalibrateSuccess = true;
					}
				} else {
					try {
						if (mAServiceManager != null) {
							// The boolean from SendMessageToIoctl becomes the result; an exception
							// is logged and leaves the result unchanged.
							mCalibrateSuccess = mAServiceManager.SendMessageToIoctl(5, 2);
							Log.i(TAG, "<GSensor calibration> 1, mCalibrateSuccess="
									+ mCalibrateSuccess);
						}
					} catch (Exception e) {
						Log.e(TAG, "<oldCalibrationFunction> 1, E=" + e.toString());
					}
				}
				Log.i("ANvRAMAgent", " mCalibrateSuccess = " + mCalibrateSuccess);
				// mhandlerFinish was created on the main thread, so the result is handled there
				// and may update views.
				mhandlerFinish.sendEmptyMessage(1);
			}
		}).start();

		Log.i("ANvRAMAgent", " binder3 = " + binder);

		GSensorCalibrationAnimation lAnimation = new GSensorCalibrationAnimation();
		lAnimation.setDuration(3000);
		mCalibrateButton.startAnimation(lAnimation);
		// Setting the flag after the worker starts is still in time: mhandlerFinish runs on the
		// main thread, which cannot handle the worker's message until this method returns.
		mAnimationEnd = false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cali_but:
			if (mCalibrationState) {
				finish();
				return;
			}
			mCalibrateButton.setClickable(false);
			mTipTextView.setText(R.string.gsensor_calibrating);
			// Stops the live loop so the animation alone drives the bubbles.
			mhandler.removeCallbacks(mRunable);
			startCalibration();
		}
	}

	protected void onResume() {
		// The flag is cleared before posting, otherwise the first run would return at once.
		mStopRunnable = false;
		mhandler.post(mRunable);
		super.onResume();

		registerAccSensor();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		mhandler.removeCallbacks(mRunable);
		// The flag also stops a loop message already queued, whose handler would otherwise post
		// the runnable again.
		mStopRunnable = true;
		super.onPause();

		unregisterAccSensor();
	}

	private boolean mAnimationEnd = false;

	private SensorManager mSensorManager;
	private Sensor mSensor;
	private final SensorEventListener mListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {

			// Only x and y are copied; the polling loop reads them on its next tick.
			mGsdata[0] = event.values[0];
			mGsdata[1] = event.values[1];
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private void registerAccSensor() {
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_UI);
	}

	private void unregisterAccSensor() {
		mSensorManager.unregisterListener(mListener);
	}
}
