/*
 * Builds the chosen screen with a full setup(), with an accelerometer, a proximity sensor and the
 * stub service in place. It prints the text of every visible TextView and the latest toast, then
 * draws the decor view into a bitmap and saves it as a PNG. Any screen value other than alsps
 * gives GSensorActivity, and the file is named after the screen value.
 */
package com.dortebex.calibration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.agold.server.AServiceManager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric plays the phone. Run as mvn -q test -Dtest=Launch -Dscreen=gsensor (or
 * alsps); it prints the texts the screen shows and writes its picture to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "gsensor");
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		AServiceManager.registerService();

		// A missing or misspelt screen value falls back to GSensorActivity rather than failing.
		Class<? extends Activity> screenClass =
				screen.equals("alsps") ? AlspsActivity.class : GSensorActivity.class;
		Activity activity = Robolectric.buildActivity(screenClass).setup().get();
		View window = activity.getWindow().getDecorView();
		printTexts(window);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// The bitmap takes the decor view's size after setup. The NATIVE graphics mode on the
		// class is what lets this draw produce real pixels; PNG ignores the quality of 100.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/" + screen + ".png");
	}

	/**
	 * Walks the view tree depth first. Buttons are TextViews too, so their labels print, and
	 * isShown skips views that are hidden themselves or sit under a hidden parent.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
