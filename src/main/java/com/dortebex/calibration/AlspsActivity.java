/*
 * Runs proximity sensor calibration in one of two modes, chosen once per instance by the
 * ro.sensorhub_support property (default true). In the older mode, each press of the main button
 * sends a command through AServiceManager.SendMessageToIoctl and reports progress to the factory
 * test package by broadcast. In the sensor hub mode, three presses step through a minimum reading,
 * a maximum reading and a calibration, each run through EmSensor on a background HandlerThread. A
 * 3-second button animation covers each step, and its last frame shows the result that the
 * background step left in mCalibResult. Once calibration is done, proximity events switch the
 * screen brightness, and onPause restores the brightness saved in onCreate.
 */
package com.dortebex.calibration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.agold.server.AServiceManager;
import com.android.internal.agui.ANvRAMAgent;
import com.mediatek.engineermode.sensor.EmSensor;

public class AlspsActivity extends Activity implements SensorEventListener {

           private String TAG = "SensorCalibration";
	/**
	 * Taken from the "alsps" extra and left at 0 without extras; when it is 1, the back key and
	 * the OK button report a result to the factory test activity.
	 */
	int alspsInt;
	private boolean mIsNormalCalibrate;
	private IBinder mBinder;
	private ANvRAMAgent mANvRAMAgent;
	private AServiceManager mAServiceManager;
	private TextView mTextView;
	private Button mButton;
	private boolean mCalibrateFail;
	private AlspsCalibrationView mAlspsCalibrationView;
	private TextView mTipTextView;
	/**
	 * Old-mode stage counter: 0 before the first command succeeds, 1 after it, 2 after the second;
	 * the animation reads it to choose its drawing direction.
	 */
	private int mAlspsCalibrateCount;
	private SensorManager mSensorManager = null;
	private boolean mRegisterSensorListener;
	private Sensor mProximitySensor = null;
	/**
	 * Delay in milliseconds between polls made by mRunnable.
	 */
	private static final int UPDATE_INTERVAL = 50; // intervial time
	private int[] mCalibrateError = new int[] { 1, 2, 3, 4, 5 };

	private LinearLayout mCalibrateMode;
	private Button mRestartCalirate;
	private Button mCalibrateOK;
	private Bundle mBundle = null;
	/**
	 * Starts true and only the OK button in factory mode clears it, so leaving any other way
	 * reports failure.
	 */
	private boolean mAlpsFactoryFail = true;
	/**
	 * Low threshold read after a successful step 3; showCalibrationResult treats zero or below as
	 * a failed calibration.
	 */
	private int mCaliMinVaue = 0;
	/**
	 * System brightness read in onCreate, written back in onPause, and used as the cap for the
	 * dimmed level in onSensorChanged.
	 */
	private int currentBrightness;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alsps_calibration);

		// Paired with the PROXIMITY_STOP broadcast sent from onStop under the same property.
		if (SystemProperties.getBoolean("ro.lly.resolved.proximity", false)) {
			Intent intent = new Intent("com.dortebex.calibration.PROXIMITY_CALIBRATION_CREATE");
			sendBroadcast(intent);
		}
		
		mBundle = this.getIntent().getExtras();
		if (mBundle != null)
			alspsInt = mBundle.getInt("alsps");
		Log.i(TAG, "**AlspsActivity**,onCreate");
		mAlspsCalibrationView = findViewById(R.id.center_view);
		mCalibrateMode = findViewById(R.id.calibrate);
		mRestartCalirate = findViewById(R.id.restart_calibrate);
		mCalibrateOK = findViewById(R.id.calibrate_ok);
		mButton = findViewById(R.id.ok);
		mTextView = findViewById(R.id.titletext);
		mTipTextView = findViewById(R.id.tiptext);
		mAlspsCalibrateCount = 0;
		mRegisterSensorListener = false;
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		// The handler exists only in sensor hub mode, which is why onResume and onPause check it
		// for null; its messages run startCalibrationNew off the UI thread.
		if (mSensorHubSupport) {
			mHandlerThread.start();
			mHandler = new Handler(mHandlerThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					startCalibrationNew();
				}
			};
		}
		mCalibrateFail = false;
		// Returns the old-mode screen to its first prompt with the counter cleared, and tells the
		// factory test package that a retry has begun.
		mRestartCalirate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mAlspsCalibrateCount = 0;
				mTipTextView.setVisibility(View.VISIBLE);
				mButton.setVisibility(View.VISIBLE);
				mCalibrateMode.setVisibility(View.GONE);
				mTipTextView.setText(R.string.alsps_calibrate_warning_one);
				mButton.setText(R.string.alsps_calibrate_start);

				mRegisterSensorListener = false;
				Intent testIntent = new Intent("agold.intent.action.ALSPS_RETRY_CALIBRATE");
				testIntent.setPackage("com.agold.AgoldFactoryTest");
				sendBroadcast(testIntent);
			}
		});

		// In factory mode this records success and reports it before the activity closes.
		mCalibrateOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// test for test case alsps calibrate success.
				if (alspsInt == 1) {
					mAlpsFactoryFail = false;
					BacktoFactoryTest();
				}
				finish();
			}
		});
		mTipTextView.setVisibility(View.VISIBLE);
		mButton.setVisibility(View.VISIBLE);
		mCalibrateMode.setVisibility(View.GONE);
		mTipTextView.setText(R.string.alsps_calibrate_warning_one);
		mButton.setText(R.string.alsps_calibrate_start);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (mSensorHubSupport) {
					newCalibrationFunction();
				} else {
					oldCalibrationFunction();
				}

			}
		});
		// Falls back to 0 when the setting is absent.
		currentBrightness =
			Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
		Log.d("jdoe", "[AlspsActivity]onCreate: currentBrightness " + currentBrightness);
		// Class-based getSystemService yields null for an unsupported class, so the old mode
		// checks for null before each command.
		mAServiceManager = getSystemService(AServiceManager.class);

	}

	/**
	 * old calibration function
	 */
	private void oldCalibrationFunction() {
		// After a failure, this press only restores the first prompt and sends the retry
		// broadcast; calibration starts again on the next press.
		if (mCalibrateFail) {
			mCalibrateFail = false;
			mButton.setText(R.string.alsps_calibrate_start);// For the retry
			mTipTextView.setText(R.string.alsps_calibrate_warning_one);

			Intent testIntent = new Intent("agold.intent.action.ALSPS_RETRY_CALIBRATE");
			testIntent.setPackage("com.agold.AgoldFactoryTest");
			sendBroadcast(testIntent);
			return;
		}
		// The button stays unclickable until the animation end or the failure branch below turns
		// it back on.
		mButton.setClickable(false);
		// flag changes from -1 to 0 only when the second command succeeds, and that is the only
		// case that triggers the finishing command below.
		int flag = -1;
		boolean error = false;
		boolean bError = true;

		// The first press sends (4, 1) and any later press sends (4, 2); an exception leaves error
		// false and leads to the failure branch.
		if (mAlspsCalibrateCount == 0) {
			try {
				if (mAServiceManager != null) {
					error = mAServiceManager.SendMessageToIoctl(4, 1);
					Log.i(TAG, "<oldCalibrationFunction> 1, error=" + error);
				}

			} catch (Exception e) {
				Log.e(TAG, "<oldCalibrationFunction> 1, E=" + e.toString());

			}
		} else {
			// Calibration.
			try {
				if (mAServiceManager != null) {
					error = mAServiceManager.SendMessageToIoctl(4, 2);
					Log.i(TAG, "<oldCalibrationFunction> 2, error=" + error);
				}
			} catch (Exception e) {
				Log.e(TAG, "<oldCalibrationFunction> 2, E=" + e.toString());

			}
			if (error) {
				bError = false;
				flag = 0;
			}
		}
		// bError is cleared only when error is true, so this holds exactly when the command
		// returned true.
		if (!bError || error) {
			mAlspsCalibrateCount++;

			if (mAlspsCalibrateCount == 1) {
				mAlspsCalibrationView.setOneCalibrate(true);
				mTipTextView.setText(R.string.alsps_calibrate_run_one);
			} else {
				mAlspsCalibrationView.setOneCalibrate(false);
				mTipTextView.setText(R.string.alspssensor_run_warning);
			}

			// In old mode the animation's last frame re-enables the button and moves the UI to the
			// next stage.
			AlspsCalibrationAnimation animation = new AlspsCalibrationAnimation();
			animation.setDuration(3000);
			mButton.startAnimation(animation);

			// Only after a successful second command: send (4, 3), broadcast completion and start
			// listening to the proximity sensor, which is registered here only in this mode.
			if (flag == 0) {
				try {
					if (mAServiceManager != null) {
						boolean value = mAServiceManager.SendMessageToIoctl(4, 3);
						Log.i(TAG, "<oldCalibrationFunction> 3, value=" + value);
					}
				} catch (Exception e) {
					Log.e(TAG, "<oldCalibrationFunction> 3, E=" + e.toString());
				}
				Intent testIntent = new Intent("agold.intent.action.ALSPS_FINISH");
				testIntent.setPackage("com.agold.AgoldFactoryTest");
				sendBroadcast(testIntent);
				mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
			}
		} else {
			if (mAlspsCalibrateCount == 0) {
				mTipTextView.setText(R.string.calibrate_fail_not_getavalidvaluefail);
			} else {
				// When the second command fails, flag is still -1, so the final else picks the
				// generic message.
				if (flag == 1)
					mTipTextView.setText(R.string.calibrate_fail_too_far);
				else if (flag == 2)
					mTipTextView.setText(R.string.calibrate_fail_too_close);
				else if (flag == 3)
					mTipTextView.setText(R.string.calibrate_fail_poor_structural_assembly);
				else if (flag == 4)
					mTipTextView.setText(R.string.calibrate_fail_not_getavalidvalue);
				else if (flag == 5)
					mTipTextView.setText(R.string.calibrate_fail_not_getavalidvalueerror);
				else
					mTipTextView.setText(R.string.calibrate_fail_not_getavalidvaluefail);
			}

			// Clearing the counter and setting mCalibrateFail make the next press go through the
			// reset branch at the top.
			mCalibrateFail = true;
			mButton.setClickable(true);
			mButton.setText(R.string.alsps_calibrate_retry_calibrate);
			mAlspsCalibrateCount = 0;

		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		return;
	}

	/**
	 * Used only for its per-frame callback: it redraws mAlspsCalibrationView in thirds of the
	 * animation time and handles the result on the last frame. In sensor hub mode
	 * mAlspsCalibrateCount stays 0, so the shrinking path (1 - t) is always used. For example, at
	 * t = 0.5 with count 1 the call is setLength(0.5, 1), and with count 2 it is setLength(0.5,
	 * 2). Frames that land exactly on 0.33 or 0.66 match no branch.
	 */
	private class AlspsCalibrationAnimation extends Animation {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			if (0.33f > interpolatedTime && interpolatedTime > 0) {
				if (mAlspsCalibrateCount == 2)
					mAlspsCalibrationView.setLength(interpolatedTime, 3);
				else
					mAlspsCalibrationView.setLength(1 - interpolatedTime, 0);
			}
			if (0.66f > interpolatedTime && interpolatedTime > 0.33f) {
				if (mAlspsCalibrateCount == 2)
					mAlspsCalibrationView.setLength(interpolatedTime, 2);
				else
					mAlspsCalibrationView.setLength(1 - interpolatedTime, 1);
			}
			if (1 > interpolatedTime && interpolatedTime > 0.66f) {
				if (mAlspsCalibrateCount == 2)
					mAlspsCalibrationView.setLength(interpolatedTime, 1);
				else
					mAlspsCalibrationView.setLength(1 - interpolatedTime, 2);
			}
			// The last frame, about 3000 ms after the press; in sensor hub mode the result set by
			// the background step is read at this point.
			if (interpolatedTime == 1) {
				if (mSensorHubSupport) {
					showCalibrationResult();
				} else {

					// Count 2 means both commands succeeded: show the OK and Restart panel, hide
					// the main button and tell the factory test package that calibration passed.
					if (mAlspsCalibrateCount == 2) {

						mAlspsCalibrationView.setLength(interpolatedTime, 0);
						mCalibrateMode.setVisibility(View.VISIBLE);
						mButton.setClickable(true);
						mButton.setVisibility(View.GONE);
						mTipTextView.setText(R.string.alsps_calibrate_warning_three);

						mRegisterSensorListener = true;
						Intent testIntent = new Intent("agold.intent.action.ALSPS_CALIBRATE_OK");
						testIntent.setPackage("com.agold.AgoldFactoryTest");
						sendBroadcast(testIntent);
					} else {
						mAlspsCalibrationView.setLength(interpolatedTime, 3);
						mButton.setText(R.string.alsps_calibrate_next);
						mTipTextView.setText(R.string.alsps_calibrate_warning_two);
						mButton.setClickable(true);
					}
				}
			}

			// Called on every frame so the view redraws at the new length.
			mAlspsCalibrationView.invalidate();
		}
	}

	@Override
	protected void onStop() {
		Log.d("kmt20171102","onStop: ");
		if (SystemProperties.getBoolean("ro.lly.resolved.proximity", false)) {
			Intent intent = new Intent("com.dortebex.calibration.PROXIMITY_STOP");
			sendBroadcast(intent);
		}
		super.onStop();
	}
	/**
	 * quitSafely lets messages already due run first and drops delayed ones such as the next poll.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mHandlerThread.quitSafely();
		Log.i(TAG, "**AlspsActivity**,onDestroy");
	}

	/**
	 * In sensor hub mode, events are ignored until step 3 has succeeded, even though the listener
	 * is registered in onResume.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (mSensorHubSupport) {
			if (!mCalibrationDone) {
				return;
			}
		}

		WindowManager.LayoutParams wp = getWindow().getAttributes();
		// A reading of exactly 0 turns the window brightness off and sets the system value to the
		// saved brightness capped at 50 (120 becomes 50, 30 stays 30); any other reading sets full
		// brightness and 255.
		if (event.values[0] == 0.0f) {
			wp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, currentBrightness<=50?currentBrightness:50);

		} else {
			wp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		}
		getWindow().setAttributes(wp);
	}

	@Override
	public void onBackPressed() {
		// In factory mode this reports first; mAlpsFactoryFail is still true here unless OK was
		// pressed, so the report is a failure.
		if (alspsInt == 1) {
			BacktoFactoryTest();
		}
		super.onBackPressed();
	}

	/**
	 * Writes "faile" or "ok" into the bundle under the key named by its "currId" entry, then opens
	 * the factory test activity by explicit class name with that bundle. alspsInt can only be 1
	 * when extras were present, so the factory-mode callers always have a bundle.
	 */
	public void BacktoFactoryTest() {
		Log.i("jrs", "BacktoFactoryTest." + "mCalibrateFail=" + mCalibrateFail + " mAlpsFactoryFail="
				+ mAlpsFactoryFail);

		if (mAlpsFactoryFail) {
			Intent intent = new Intent();
			if (mBundle != null) {
				mBundle.putString(mBundle.getString("currId"), "faile");
				intent.putExtras(mBundle);
				Log.i("jrs", "BacktoFactoryTest____fail");
			}
			intent.setClassName("com.agold.AgoldFactoryTest", "com.agold.AgoldFactoryTest.AgoldFactoryTest");
			startActivity(intent);
		} else if (!mAlpsFactoryFail) {
			Intent intent = new Intent();
			if (mBundle != null) {
				mBundle.putString(mBundle.getString("currId"), "ok");
				intent.putExtras(mBundle);
				Log.i("jrs", "BacktoFactoryTest____ok");
			}
			intent.setClassName("com.agold.AgoldFactoryTest", "com.agold.AgoldFactoryTest.AgoldFactoryTest");
			startActivity(intent);
		}
	}

	/**
	 * Started only in sensor hub mode; calibration steps and sensor polls share its single looper,
	 * so they run one after another.
	 */
	private final HandlerThread mHandlerThread = new HandlerThread("agui_async_handler");
	private Handler mHandler;
	private AlspsCalibrationAnimation mAnimation;
	/**
	 * Read once when the instance is built and never changed, so one activity never mixes the two
	 * calibration paths.
	 */
	private boolean mSensorHubSupport = SystemProperties.getBoolean("ro.sensorhub_support", true);

	// for sensorhub calibration
	private void initCalibration() {
		mAnimation = new AlspsCalibrationAnimation();
		mAnimation.setDuration(3000);
		mCalibStep = 0;
		mAnimaState = false;
		mCalibResult = -1;
		mCalibrationDone = false;
		// This reading replaces the -1 set above; newCalibrationFunction refuses to start while
		// mCalibResult is -1, so a data read of -1 leaves the button inactive.
		mCalibResult = EmSensor.getPsensorData();
                Log.i(TAG, "<initCalibrationg>, mCalibResult=" + mCalibResult);
	}

	private int mCalibStep = 0;
	private boolean mAnimaState = false;
	private int mCalibResult = -1;

	private void newCalibrationFunction() {
		// Presses are ignored during an animation, after step 3 until showCalibrationResult resets
		// the step, or while the result is -1.
		if (mAnimaState || mCalibStep >= 3 || mCalibResult == -1) {
			return;
		}
		// The background step sets 0 only on success, so a failure or an exception leaves -1 and
		// the animation end shows the failure message.
		mCalibResult = -1;
		mCalibrationDone = false;
		mAnimaState = true;
		// The step is increased before the message is queued so the handler thread sees the new
		// value: 1 reads the minimum, 2 the maximum and 3 calibrates.
		mCalibStep++;
		mButton.startAnimation(mAnimation);
		mButton.setEnabled(false);
                try{
		mHandler.sendEmptyMessage(0);

		Log.i(TAG, "<newCalibrationFunction>, mCalibStep=" + mCalibStep + "  mCalibResult=" + mCalibResult);
                   if (mCalibStep == 1) {
			mAlspsCalibrationView.setOneCalibrate(true);
			mTipTextView.setText(R.string.alsps_calibrate_run_one);
		} else if (mCalibStep == 2) {
			mAlspsCalibrationView.setOneCalibrate(true);
			mTipTextView.setText(R.string.alsps_calibrate_run_one);
		} else {
			mAlspsCalibrationView.setOneCalibrate(false);
			mTipTextView.setText(R.string.alspssensor_run_warning);
		}
				
		
		}catch(Exception e){
		     Log.e(TAG, "<newCalibrationFunction>, Alsps calibration, step = " + mCalibStep + "   Error=" + e.toString());
		}
	}

	/**
	 * Readings from steps 1 and 2, kept across presses for step 3; each is reset to 0 when its
	 * step runs again.
	 */
	private int mMin = 0;
	private int mMax = 0;
	/**
	 * Set only by a successful step 3 and cleared by initCalibration and by each new press, so it
	 * gates onSensorChanged.
	 */
	private boolean mCalibrationDone = false;

	/**
	 * Runs on the handler thread and writes its outcome only through mCalibResult, mMin, mMax and
	 * mCaliMinVaue, which the UI thread reads on the last animation frame.
	 */
	private void startCalibrationNew() {
		try {
			int result;
			if (mCalibStep == 1) {
				result = EmSensor.calculatePsensorMinValue();

				mMin = 0;
				if (result == 1) {
					mMin = EmSensor.getPsensorMinValue();
				}

				// Success means mMin is positive; a failed reading leaves it 0, so no earlier run's
				// value is reused.
				if (mMin > 0) {
					mCalibResult = 0;
				}
				Log.i(TAG, "<startCalibrationNew>, mMin=" + mMin + "   result=" + result);
			} else if (mCalibStep == 2) {
				result = EmSensor.calculatePsensorMaxValue();

				mMax = 0;
				if (result == 1) {
					mMax = EmSensor.getPsensorMaxValue();
				}

				if (mMax > 0) {
					mCalibResult = 0;
				}
				Log.i(TAG, "<startCalibrationNew>, mMax=" + mMax + "   result=" + result);
			} else if (mCalibStep == 3) {
			        Log.i(TAG, "step 3 start , mMin="+mMin + "   mMax=" +mMax);
				// Step 3 needs positive values from both earlier steps; otherwise it fails without
				// calling the driver.
				if (mMin > 0 && mMax > 0) {
					result = EmSensor.doPsensorCalibration(mMin, mMax);
					Log.i(TAG, "step 3 , result="+result);
					if (result == 1)
						mCalibResult = 0;
					else
						mCalibResult = -1;
					
					if (mCalibResult == 0) {
					int data = EmSensor.getPsensorData();
                                     Log.d(TAG, String.format("getPsensorData(), data %d", data));
					 int min = EmSensor.getPsensorMinValue();
                                     Log.d(TAG, String.format("getPsensorMinValue(), min %d", min));
					 int max = EmSensor.getPsensorMaxValue();
                                     Log.d(TAG, String.format("getPsensorMaxValue(), max %d", max));
                                     int[] value = new int[2];
                                     // Fills the array with the high threshold at index 0 and the
                                     // low threshold at index 1.
                                     EmSensor.getPsensorThreshold(value);
					 int high = value[0];
                                     int low = value[1];
					 mCaliMinVaue = low;
                                     Log.d(TAG, String.format("getPsensorThreshold(), ret %d, %d", high, low));
					}
					Log.i(TAG, "step 3  end, mCalibResult=" + mCalibResult);
				} else {
					mCalibResult = -1;
				}
			}

		} catch (Exception e) {
                     Log.e(TAG, "<startCalibrationNew>, Alsps calibration, step = "
                     + mCalibStep + "   Error=" + e.toString());
		}
	}

	/**
	 * mCalibResult 1, 2 or -1 restarts from step 1, and 0 advances.
	 */
	private void showCalibrationResult() {
		// Called on the UI thread by the last animation frame; clearing mAnimaState allows the
		// next press.
		mButton.setEnabled(true);
		mAnimaState = false;

		if (mCalibResult == 1) {
			mTipTextView.setText(R.string.calibrate_fail_too_close);
			mButton.setText(R.string.alsps_calibrate_retry_calibrate);// For the
																		// retry
			mCalibStep = 0;
		} else if (mCalibResult == 2) {
			mTipTextView.setText(R.string.calibrate_fail_too_close);
			mButton.setText(R.string.alsps_calibrate_retry_calibrate);// For the
																		// retry
			mCalibStep = 0;
		} else if (mCalibResult == -1) {
			mTipTextView.setText(R.string.calibrate_fail_not_getavalidvaluefail);
			mButton.setText(R.string.alsps_calibrate_retry_calibrate);
			// Step 0 and result 0 let the next press start over at step 1.
			mCalibStep = 0;
			mCalibResult = 0;
		} else {
			// Success text for each step: steps 1 and 2 ask for the next press, and step 3 ends
			// the run.
			if (mCalibStep == 1) {
				mTipTextView.setText(R.string.alsps_calibrate_step2);
				mButton.setText(R.string.alsps_calibrate_next);
				mAlspsCalibrationView.setLength(1, 0);
			} else if (mCalibStep == 2) {
				mTipTextView.setText(R.string.alsps_calibrate_step3);
				mButton.setText(R.string.alsps_calibrate_next);
				mAlspsCalibrationView.setLength(1, 0);
			} else if (mCalibStep == 3) {
				mTipTextView.setText(R.string.alsps_calibrate_step4);
				// A low threshold of zero or below replaces the success text, and the OK broadcast
				// below is not sent.
				if (mCaliMinVaue <= 0) {
					mTipTextView.setText(R.string.calibrate_fail_not_getavalidvalueerror);
				}
				mButton.setText(R.string.alsps_calibrate_retry_calibrate);
				mAlspsCalibrationView.setLength(1, 3);
				mCalibStep = 0;
				// Step 0 together with this flag lets the next press start a new run and lets
				// proximity events change the brightness.
				mCalibrationDone = true;
				if (mCaliMinVaue > 0) {
					Intent testIntent = new Intent("agold.intent.action.ALSPS_CALIBRATE_OK");
					sendBroadcast(testIntent);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the listener in sensor hub mode; onSensorChanged ignores events until step 3
		// has succeeded.
		if (mSensorHubSupport) {
			initCalibration();
			mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
		}
		if (null != mHandler)
			mHandler.post(mRunnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering covers both modes, including the registration made in
		// oldCalibrationFunction.
		mSensorManager.unregisterListener(this, mProximitySensor);
		if (null != mHandler)
			mHandler.removeCallbacks(mRunnable);		
		// Restores the brightness saved in onCreate after any changes made by onSensorChanged.
		Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, currentBrightness);
		Log.d("jdoe", "[AlspsActivity]onCreate: currentBrightness " + currentBrightness);
	}
	
	// Polls the proximity sensor data periodically
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the handler thread, ignores the result and reschedules itself every
			// UPDATE_INTERVAL until onPause removes it.
			EmSensor.getPsensorData();
			mHandler.postDelayed(mRunnable, UPDATE_INTERVAL);
		}
	};		
}
