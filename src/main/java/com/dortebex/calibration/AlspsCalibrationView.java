/*
 * Draws a calibration gauge: a grey crosshair with three outline rings, a filled centre disc that
 * is either green with a count or plain blue, and a blue outline ring that shrinks toward the disc
 * as progress rises. setLength turns a 0..1 fraction into that ring's radius using mAllLength,
 * which only onDraw sets from the width, so setLength works from zero until one draw has happened.
 * Neither setter redraws, so callers must invalidate afterwards.
 */
package com.dortebex.calibration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class AlspsCalibrationView extends View
{
	private Bitmap mBitmap;
	private Paint m_paint;
	private Paint mCircle;
	private Paint mTPint;
	/**
	 * Count drawn on the disc; 0 hides the shrinking ring and, unless mOneCalibrate is set, turns
	 * the disc blue.
	 */
	private int num = 0;
	/**
	 * Last progress fraction; above 0.98 the disc goes back to blue without a count.
	 */
	private float mEndStata = 1.0f;
	private boolean mOneCalibrate = false;
	private int mAllLength;
	private int mLength;
	private EmbossMaskFilter m_emboss;
	
	public AlspsCalibrationView(Context context,AttributeSet attrs)
	{
		super(context, attrs);
		m_paint = new Paint();
		mCircle = new Paint();
		mCircle.setARGB(255, 0, 0, 255);
		mCircle.setAntiAlias(true);
        mCircle.setSubpixelText(true);
		m_emboss = new EmbossMaskFilter(new float[] { 2f, 5f, 2f}, 0.3f, 5f, 1f);
		mCircle.setStrokeWidth(2f);
		
		mTPint = new Paint();
		mTPint.setTextSize(25f);
		mTPint.setAntiAlias(true);
		mTPint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	public AlspsCalibrationView(Context context)
	{
		this(context, null);
	}
	
	public void setOneCalibrate(boolean oc)
	{
		mOneCalibrate = oc;
	}
	
	public void setLength(float length , int number)
	{	
		// Travel runs from mAllLength down to the disc radius; for a width of 448 that is 96 minus
		// 46 = 50, so length 0.5 gives mLength 25 and a ring of radius 71.
		float travel = mAllLength-(getWidth()/2 - (6*getWidth()/14) + (getWidth()/32));
		mLength = (int)(length*(travel));
		mEndStata = length;
		num = number;
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);	
		mAllLength = (getWidth()*3/14);
		//布局绘制
		m_paint.setARGB(255, 125, 125, 125);
		m_paint.setStrokeWidth(2f);
		m_paint.setAntiAlias(true);
        m_paint.setSubpixelText(true);
		//竖线
		canvas.drawLine(getWidth()/2,0,getWidth()/2,getHeight(), m_paint);
		//横线
		canvas.drawLine(0,getHeight()/2,getWidth(),getHeight()/2, m_paint);
		//空心圆
		m_paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2 - (getWidth()/14)), m_paint);
		canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2 - (3*getWidth()/14)), m_paint);
		canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2 - (5*getWidth()/14)), m_paint);
		//以下绘制标定所有球
		mCircle.setStyle(Paint.Style.STROKE);
		if(num!=0)
		{
			// The ring is drawn only while its radius exceeds the disc radius, so at length 1.0
			// (radius 46 in the example above) it disappears.
			if(((mAllLength - mLength) - (getWidth()/2 - (getWidth()*6/14) + (getWidth()/32)))>0)
				canvas.drawCircle(getWidth()/2, getHeight()/2, (mAllLength - mLength), mCircle);
		}
		
		//绘制标定球
		mCircle.setStyle(Paint.Style.FILL_AND_STROKE);
		
		if(!mOneCalibrate)
		{
			if(num!=0&&!(mEndStata>0.98f))
			{
				mCircle.setARGB(255, 0, 255, 0);
				canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2 - (6*getWidth()/14) + (getWidth()/32)), mCircle);
				canvas.drawText(num+"", (getWidth()/2 - 7), (getHeight()/2 + 7), mTPint);
			}else
			{
				mCircle.setARGB(255, 0, 0, 255);
				canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2 - (6*getWidth()/14) + (getWidth()/32)), mCircle);
			}
		}else if(mOneCalibrate)
		{
			mCircle.setARGB(255, 0, 255, 0);
			canvas.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2 - (6*getWidth()/14) + (getWidth()/32)), mCircle);
			canvas.drawText(num+"", (getWidth()/2 - 7), (getHeight()/2 + 7), mTPint);
			
		}
		
	}
}
