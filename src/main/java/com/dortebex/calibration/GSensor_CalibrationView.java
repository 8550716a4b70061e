/*
 * Draws a bubble level from up to three layers, each centred in the view and skipped while its
 * bitmaps are null: a background ring, a level bar with its bubble, and a marker on top.
 * intitCalibrateBitmap supplies the images and redraws. updataCalibrateXY only stores the bubble
 * offset, so the caller must invalidate to see it.
 */
package com.dortebex.calibration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GSensor_CalibrationView extends View
{
	private Bitmap mG_sensor_hlevel;
	private Bitmap mG_sensor_hbubble;
	private Bitmap mG_sensor_bg;
	private Bitmap mG_hmarker;

	private Bitmap mG_sensor_slevel;
	private Bitmap mG_sensor_sbubble;
	private float m_gsensorX;
	private float m_gsensorY;
	private Paint m_paint;

	public GSensor_CalibrationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_paint = new Paint();
	}

	public GSensor_CalibrationView(Context context)
	{
		// This constructor leaves m_paint null; Canvas.drawBitmap accepts a null Paint, so drawing
		// still works.
		super(context);
	}

	public void intitCalibrateBitmap(Bitmap bitmap, Bitmap bubble, Bitmap bgb, Bitmap marker)
	{
		mG_sensor_hlevel = bitmap;
		mG_sensor_hbubble = bubble;
		mG_sensor_bg = bgb;
		mG_hmarker = marker;
		invalidate();
	}

	public void updataCalibrateXY(float x, float y)
	{
		m_gsensorX = x;
		m_gsensorY = y;
	}

	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();
		//绘制色轮
		if (mG_sensor_bg != null)
		{
			width = width / 2 - mG_sensor_bg.getWidth() / 2;
			height = height / 2 - mG_sensor_bg.getHeight() / 2;
			canvas.drawBitmap(mG_sensor_bg, width, height, m_paint);
		}
		//绘制水平移动
		if ((mG_sensor_hlevel != null) && (mG_sensor_hbubble != null))
		{
			//绘制水平条
			width = getWidth() / 2 - mG_sensor_hlevel.getWidth() / 2;
			height = getHeight() / 2 - mG_sensor_hlevel.getHeight() / 2;
			canvas.drawBitmap(mG_sensor_hlevel, width, height, m_paint);
			// 绘制水泡
			width = getWidth() / 2 - mG_sensor_hbubble.getWidth() / 2;
			height = getHeight() / 2 - mG_sensor_hbubble.getHeight() / 2;
			// X is added and Y subtracted, so positive values move the bubble right and up; with a
			// 40 px offset, a 20 px bubble in a 200 px view lands at left 100 - 10 + 40 = 130.
			canvas.drawBitmap(mG_sensor_hbubble, width + m_gsensorX, height - m_gsensorY, m_paint);
		}
		//绘制标志
		if (mG_hmarker != null)
		{
			width = getWidth() / 2 - mG_hmarker.getWidth() / 2;
			height = getHeight() / 2 - mG_hmarker.getHeight() / 2;
			// The marker is drawn last so it sits over the bubble.
			canvas.drawBitmap(mG_hmarker, width, height, m_paint);
		}
		super.onDraw(canvas);
	}
}
