/*
 * Robolectric tests that drive AlspsActivity's proximity calibration by pressing its ok button
 * while the static EmSensor.psData holds the count the simulated chip gives, then check the tip
 * text, button states, broadcasts and brightness. Each test starts from setUp, which adds a
 * proximity sensor to the shadow SensorManager, registers the stub AServiceManager and zeroes
 * psData. press runs each step to its end on both the activity's handler thread and the main
 * looper, so the assertions after it see settled state. Tests that set ro.sensorhub_support to
 * false take the older flow; the rest take the sensor-hub flow.
 */
package com.dortebex.calibration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.agold.server.AServiceManager;
import com.mediatek.engineermode.sensor.EmSensor;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlspsActivityTest {
	/**
	 * near() sends its events through this shadowed manager, and an event must name proximity to
	 * reach the listeners registered for that sensor.
	 */
	private SensorManager sensors;
	private Sensor proximity;

	@Before
	public void setUp() {
		sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		AServiceManager.registerService();
		// psData is static and so outlives a single test; resetting it keeps one test's last
		// reading out of the next.
		EmSensor.psData = 0;
	}

	@Test
	public void sensorHubCalibrationTakesThreeSteps() {
		AlspsActivity activity = Robolectric.buildActivity(AlspsActivity.class).setup().get();
		// The first press supplies the lower count and the later ones the higher. 900 is above
		// 150, which the stub's doPsensorCalibration needs in order to succeed; with these numbers
		// it puts the thresholds at 150 + 2*750/3 = 650 and 150 + 750/3 = 400.
		press(activity, 150);
		assertEquals(activity.getString(R.string.alsps_calibrate_step2), tip(activity));
		press(activity, 900);
		assertEquals(activity.getString(R.string.alsps_calibrate_step3), tip(activity));
		press(activity, 900);
		assertEquals(activity.getString(R.string.alsps_calibrate_step4), tip(activity));
		assertEquals(activity.getString(R.string.alsps_calibrate_retry_calibrate),
				((TextView) activity.findViewById(R.id.ok)).getText().toString());
		// Only actions are compared, and in any order, because broadcasts() lists every broadcast
		// the application has sent during the test.
		assertTrue(broadcasts().contains("agold.intent.action.ALSPS_CALIBRATE_OK"));
	}

	@Test
	public void ringViewMadeInCodeDraws() {
		// The one-argument constructor passes no layout attributes. The test passes if layout,
		// setLength and draw all run without throwing.
		AlspsCalibrationView view = new AlspsCalibrationView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 560, 560);
		view.setLength(0.5f, 2);
		view.draw(new Canvas(Bitmap.createBitmap(560, 560, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void olderCalibrationShowsThePanelAtTheEnd() {
		// With sensor hub support off, two presses complete the flow, and the end swaps the ok
		// button for the calibrate panel.
		ShadowSystemProperties.override("ro.sensorhub_support", "false");
		AlspsActivity activity = Robolectric.buildActivity(AlspsActivity.class).setup().get();
		press(activity, 150);
		assertEquals(activity.getString(R.string.alsps_calibrate_warning_two), tip(activity));
		press(activity, 900);

		assertEquals(activity.getString(R.string.alsps_calibrate_warning_three), tip(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.calibrate).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ok).getVisibility());
		assertTrue(broadcasts().contains("agold.intent.action.ALSPS_FINISH"));
		assertTrue(broadcasts().contains("agold.intent.action.ALSPS_CALIBRATE_OK"));
	}

	@Test
	public void calibrationWithoutAValidValueFails() {
		String fail = RuntimeEnvironment.getApplication()
				.getString(R.string.calibrate_fail_not_getavalidvaluefail);
		AlspsActivity nothingRead = Robolectric.buildActivity(AlspsActivity.class).setup().get();
		// EmSensor treats only positive counts as valid samples, so a count of 0 makes the first
		// step fail at once.
		press(nothingRead, 0);
		assertEquals(fail, tip(nothingRead));
		// The next press starts over at step 1.
		press(nothingRead, 150);
		assertEquals(nothingRead.getString(R.string.alsps_calibrate_step2), tip(nothingRead));

		AlspsActivity nearNotAboveFar = Robolectric.buildActivity(AlspsActivity.class).setup().get();
		// Here the later count of 100 is not above the first count of 150. The stub's
		// doPsensorCalibration returns 0 when max <= min, and the test expects that to show as the
		// same failure text.
		press(nearNotAboveFar, 150);
		press(nearNotAboveFar, 100);
		press(nearNotAboveFar, 100);
		assertEquals(fail, tip(nearNotAboveFar));

		// The older calibration offers a retry, which brings back the first prompt.
		ShadowSystemProperties.override("ro.sensorhub_support", "false");
		AlspsActivity older = Robolectric.buildActivity(AlspsActivity.class).setup().get();
		press(older, 0);
		assertEquals(fail, tip(older));
		assertEquals(older.getString(R.string.alsps_calibrate_retry_calibrate),
				((TextView) older.findViewById(R.id.ok)).getText().toString());
		// In the older flow the failed press has turned ok into a retry button, so this press is
		// the retry and not a new sample.
		press(older, 0);
		assertEquals(older.getString(R.string.alsps_calibrate_warning_one), tip(older));
		assertTrue(broadcasts().contains("agold.intent.action.ALSPS_RETRY_CALIBRATE"));
	}

	@Test
	public void restartReturnsToTheFirstPrompt() {
		ShadowSystemProperties.override("ro.sensorhub_support", "false");
		AlspsActivity activity = Robolectric.buildActivity(AlspsActivity.class).setup().get();
		// These two presses bring the older flow to its end, where the calibrate panel is shown,
		// before restart is pressed.
		press(activity, 150);
		press(activity, 900);

		activity.findViewById(R.id.restart_calibrate).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.calibrate).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ok).getVisibility());
		assertEquals(activity.getString(R.string.alsps_calibrate_warning_one), tip(activity));
		assertTrue(broadcasts().contains("agold.intent.action.ALSPS_RETRY_CALIBRATE"));
	}

	@Test
	public void resultGoesBackToTheFactoryTest() {
		// The asserts read the result under alsps_result, which is the value passed here as
		// currId.
		Intent launch = new Intent().putExtra("alsps", 1).putExtra("currId", "alsps_result");
		AlspsActivity confirmed = Robolectric.buildActivity(AlspsActivity.class, launch).setup().get();
		confirmed.findViewById(R.id.calibrate_ok).performClick();
		Intent result = shadowOf(confirmed).getNextStartedActivity();
		assertEquals("com.agold.AgoldFactoryTest/com.agold.AgoldFactoryTest.AgoldFactoryTest",
				result.getComponent().flattenToString());
		assertEquals("ok", result.getStringExtra("alsps_result"));
		assertTrue(confirmed.isFinishing());

		AlspsActivity left = Robolectric.buildActivity(AlspsActivity.class, launch).setup().get();
		// Leaving with back instead of pressing calibrate_ok still reports to the factory test,
		// with faile as the result, and finishes the activity.
		left.onBackPressed();
		assertEquals("faile", shadowOf(left).getNextStartedActivity().getStringExtra("alsps_result"));
		assertTrue(left.isFinishing());
	}

	@Test
	public void proximityDrivesTheBrightnessOnceCalibrated() {
		// This stored 120 is the value the activity must put back when it is paused.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 120);
		ActivityController<AlspsActivity> controller =
				Robolectric.buildActivity(AlspsActivity.class).setup();
		AlspsActivity activity = controller.get();
		// Before calibration, a near reading leaves both the setting and the window's brightness
		// untouched.
		near(0f);
		assertEquals(120, brightness());
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, windowBrightness(activity), 0);

		// After the three sensor-hub presses, distance 0 counts as near: the window is forced off
		// and the setting becomes 50. Distance 5 counts as far: the window gets full brightness
		// and the setting becomes 255.
		press(activity, 150);
		press(activity, 900);
		press(activity, 900);
		near(0f);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF, windowBrightness(activity), 0);
		assertEquals(50, brightness());
		near(5f);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, windowBrightness(activity), 0);
		assertEquals(255, brightness());

		controller.pause();
		assertEquals(120, brightness());
	}

	@Test
	public void proximityServiceHearsOfCreateAndStop() {
		// Only with this property set are the PROXIMITY_ broadcasts expected. create() alone runs
		// onCreate, so STOP must not appear until the controller stops.
		ShadowSystemProperties.override("ro.lly.resolved.proximity", "true");
		ActivityController<AlspsActivity> controller =
				Robolectric.buildActivity(AlspsActivity.class).create();
		assertTrue(broadcasts().contains("com.dortebex.calibration.PROXIMITY_CALIBRATION_CREATE"));
		assertFalse(broadcasts().contains("com.dortebex.calibration.PROXIMITY_STOP"));
		controller.start().stop();
		assertTrue(broadcasts().contains("com.dortebex.calibration.PROXIMITY_STOP"));
	}

	/** Presses ok with the chip reading the given count and lets the step and its animation end. */
	private static void press(AlspsActivity activity, int reading) {
		// The count is set before the click so that the step the click starts sees it.
		EmSensor.psData = reading;
		activity.findViewById(R.id.ok).performClick();
		// The step's work runs on the activity's mHandlerThread. Its looper is idled only while
		// the thread is alive, because HandlerThread.getLooper returns null before the thread
		// starts and after it quits. Idling the main looper afterwards runs what the step posted
		// back, such as the tip change and the animation.
		HandlerThread steps = ReflectionHelpers.getField(activity, "mHandlerThread");
		if (steps.isAlive()) {
			shadowOf(steps.getLooper()).idle();
		}
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Delivers one proximity event whose first value is the distance.
	 */
	private void near(float distance) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(proximity).setValues(new float[] { distance }).build());
	}

	private static String tip(AlspsActivity activity) {
		return ((TextView) activity.findViewById(R.id.tiptext)).getText().toString();
	}

	/** The brightness that the window manager was handed for the screen's window. */
	private static float windowBrightness(AlspsActivity activity) {
		// Idling first lets window changes the activity has posted take effect before the
		// attributes are read. mWindowAttributes is ViewRootImpl's own copy of the window's layout
		// params.
		shadowOf(getMainLooper()).idle();
		return activity.getWindow().getDecorView().getViewRootImpl().mWindowAttributes.screenBrightness;
	}

	private static int brightness() {
		// Returns -1 when the setting has never been written.
		return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	private static List<String> broadcasts() {
		// Gives the actions of every broadcast the application has sent since the test began,
		// oldest first.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).collect(Collectors.toList());
	}
}
