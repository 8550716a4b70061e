/*
 * Robolectric tests of GSensorActivity: the bubble views' positions as accelerometer events
 * arrive, and the calibrate button's run in its normal, factory and no-service variants. setUp
 * adds an accelerometer, registers the stub AServiceManager and lays the simulated chip flat at 0,
 * 0, 9.8. The stub's startGsensorCalibration accepts that reading because x and y are both within
 * 1. Results come from a real background thread, so awaitResult mixes short real sleeps with
 * advancing the main looper until the label leaves the calibrating text.
 */
package com.dortebex.calibration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SystemServiceRegistry;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.agold.server.AServiceManager;
import com.mediatek.engineermode.sensor.EmSensor;

import java.time.Duration;
import java.util.Map;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GSensorActivityTest {
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		AServiceManager.registerService();
		// gsensorData is static, so resetting it keeps a tilted value from one test out of the
		// next.
		EmSensor.gsensorData = new float[] { 0, 0, 9.8f };
	}

	@Test
	public void bubblesFollowTheAccelerometerWhileResumed() {
		ActivityController<GSensorActivity> controller =
				Robolectric.buildActivity(GSensorActivity.class).setup();
		GSensorActivity activity = controller.get();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(activity.getString(R.string.gSensorTips), ShadowToast.getTextOfLatestToast());

		// The expected pixels match whole units of the reading, cut toward zero, times four: 7.8
		// gives 7 and so 28, and -3.2 gives -3 and so -12.
		tilt(7.8f, -3.2f);
		assertBubbles(activity, 28, -12);

		// While paused, the tilt must leave the bubbles where they were. After resume the same
		// tilt moves them, with 2 giving 8.
		controller.pause();
		tilt(2, 2);
		assertBubbles(activity, 28, -12);

		controller.resume();
		tilt(2, 2);
		assertBubbles(activity, 8, 8);
	}

	@Test
	public void readingsPastTenStopAtFortyPixels() {
		GSensorActivity activity = Robolectric.buildActivity(GSensorActivity.class).setup().get();
		// Both readings are more than ten in size, so both bubbles stop at 40 pixels and keep
		// their sign.
		tilt(15.5f, -12f);
		assertBubbles(activity, 40, -40);
	}

	@Test
	public void calibrationLyingFlatTurnsTheButtonIntoAnExit() throws InterruptedException {
		GSensorActivity activity = Robolectric.buildActivity(GSensorActivity.class).setup().get();
		Button button = activity.findViewById(R.id.cali_but);
		TextView label = activity.findViewById(R.id.label);

		// The label switches to the calibrating text, and the button becomes unclickable, before
		// the worker's result arrives.
		button.performClick();
		assertEquals(activity.getString(R.string.gsensor_calibrating), label.getText().toString());
		assertFalse(button.isClickable());
		awaitResult(activity);

		assertEquals(activity.getString(R.string.gsensor_calibrate_finish), label.getText().toString());
		assertEquals(activity.getString(R.string.calibrate_enter_ok), button.getText().toString());
		assertTrue(button.isClickable());
		button.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingDuringTheSwingEndsTheWaitForIt() throws InterruptedException {
		ActivityController<GSensorActivity> controller =
				Robolectric.buildActivity(GSensorActivity.class).setup();
		// Message 1 is queued on this activity handler. The loop waits up to 50 rounds of 10 ms of
		// real time for the worker to queue it.
		Handler finish = ReflectionHelpers.getField(controller.get(), "mhandlerFinish");
		controller.get().findViewById(R.id.cali_but).performClick();
		for (int i = 0; i < 50 && !finish.hasMessages(1); i++) {
			Thread.sleep(10);
		}
		// After teardown, a second of main-looper time must pass without message 1 being left
		// pending.
		controller.pause().stop().destroy();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(finish.hasMessages(1));
	}

	@Test
	public void calibrationWithoutSensorHubGoesThroughTheService() throws InterruptedException {
		// Without sensor hub support, the run is expected to go through AServiceManager. The stub
		// maps gsensor command 2 to the same flat check.
		ShadowSystemProperties.override("ro.sensorhub_support", "false");
		GSensorActivity activity = Robolectric.buildActivity(GSensorActivity.class).setup().get();

		calibrate(activity);
		assertEquals(activity.getString(R.string.gsensor_calibrate_finish), label(activity));
	}

	@Test
	public void factoryModeBroadcastsSuccessAndLocksTheButton() throws InterruptedException {
		GSensorActivity activity = Robolectric.buildActivity(GSensorActivity.class,
				new Intent().putExtra("is_factory", true)).setup().get();
		// In factory mode, success is both the run's first broadcast and the button's text, and
		// the button is left unclickable.
		Button button = calibrate(activity);
		assertEquals(activity.getString(R.string.gsensor_calibrate_finish), button.getText().toString());
		assertFalse(button.isClickable());
		assertEquals("agold.intent.action.gsensor_calibrate_ok", shadowOf(activity.getApplication())
				.getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void failedCalibrationCanBeRetriedExceptInFactoryMode() throws InterruptedException {
		// x of 5 is beyond the stub's limit of 1, so startGsensorCalibration returns -1 and the
		// run fails.
		EmSensor.gsensorData = new float[] { 5, 0, 8 };
		GSensorActivity activity = Robolectric.buildActivity(GSensorActivity.class).setup().get();
		Button button = calibrate(activity);
		assertEquals(activity.getString(R.string.calibrate_fail), label(activity));
		assertTrue(button.isClickable());
		button.performClick();
		assertEquals(activity.getString(R.string.gsensor_calibrating), label(activity));

		GSensorActivity factory = Robolectric.buildActivity(GSensorActivity.class,
				new Intent().putExtra("is_factory", true)).setup().get();
		Button factoryButton = calibrate(factory);
		assertEquals(factory.getString(R.string.calibrate_fail), factoryButton.getText().toString());
		assertFalse(factoryButton.isClickable());

		// Lying flat, but without sensor hub and with no service registered.
		EmSensor.gsensorData = new float[] { 0, 0, 9.8f };
		((Map<?, ?>) ReflectionHelpers.getStaticField(SystemServiceRegistry.class,
				"SYSTEM_SERVICE_NAMES")).remove(AServiceManager.class);
		ShadowSystemProperties.override("ro.sensorhub_support", "false");
		GSensorActivity noService = Robolectric.buildActivity(GSensorActivity.class).setup().get();
		calibrate(noService);
		assertEquals(noService.getString(R.string.calibrate_fail), label(noService));
	}

	private void tilt(float x, float y) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, 9.8f }).build());
		// Advancing the main looper 100 ms lets updates the activity posts or delays after the
		// event reach the views.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void assertBubbles(GSensorActivity activity, float x, float y) {
		// The bubble offsets are read straight from the views' fields, and a delta of 0 demands
		// exact values.
		assertEquals(x, (float) ReflectionHelpers.getField(
				activity.findViewById(R.id.gsensor_calibrationh), "m_gsensorX"), 0);
		assertEquals(y, (float) ReflectionHelpers.getField(
				activity.findViewById(R.id.gsensor_calibrationv), "m_gsensorY"), 0);
	}

	private static String label(GSensorActivity activity) {
		return ((TextView) activity.findViewById(R.id.label)).getText().toString();
	}

	/** Presses the button and waits for the result to be shown; returns the button. */
	private static Button calibrate(GSensorActivity activity) throws InterruptedException {
		Button button = activity.findViewById(R.id.cali_but);
		button.performClick();
		awaitResult(activity);
		return button;
	}

	/** Plays the swing, then waits for the worker thread's result to be shown. */
	private static void awaitResult(GSensorActivity activity) throws InterruptedException {
		String running = activity.getString(R.string.gsensor_calibrating);
		// This first idle runs what the click queued on the main looper.
		shadowOf(getMainLooper()).idle();
		// Each round sleeps 10 ms of real time for the worker thread, then moves the looper 100 ms
		// to deliver the worker's result. After 50 rounds it gives up without failing and leaves
		// the stuck run for the assertions to report.
		for (int i = 0; i < 50 && label(activity).equals(running); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
