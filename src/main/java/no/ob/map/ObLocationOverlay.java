/*
 * Draws the device position, as a marker drawable or a blue dot, and a compass dial near the
 * top-left corner whose red needle follows the heading. locationChanged and orientationChanged
 * store new values only while the matching display is on and then ask the map view to redraw, and
 * draw paints from that stored state. Both on/off switches can be saved to and restored from
 * shared preferences under keys prefixed by a caller-given name and the class name; restore
 * defaults both to on.
 */
package no.ob.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import no.ob.common.map.IProjection;
import no.ob.common.map.ObBaseOverlay;
import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;

public class ObLocationOverlay extends ObBaseOverlay
{
	/**
	 * Dial centre and radius in unscaled pixels; each is multiplied by ObMapView.getScale before
	 * use.
	 */
	private static final int COMPASS_X = 50; 
	private static final int COMPASS_Y = 50; 
	private static final int COMPASS_R = 20;
	private boolean mCompass = false; 
	private boolean mLocation = false; 
	private Drawable mMarker = null;
	/**
	 * Stays at (0, 0) until the first location update while location display is on.
	 */
	private ObGeoPoint mPoint = new ObGeoPoint(0, 0);
	private float mDirection = 0;
	private ObMapView mMapView;


	//**************************************************************************
	public ObLocationOverlay(Context context, ObMapView mapView)
	{
		this(context, mapView, null);
	}


	//**************************************************************************
	public ObLocationOverlay(Context context, ObMapView mapView, Drawable marker)
	{
		mMapView = mapView;
		mMarker = marker;
	}


	//**************************************************************************
	@Override
	public void draw(Canvas canvas, IProjection pj, boolean shadow)
	{
		if (mLocation == true)
		{
			drawLocation(canvas, pj);
		}
		if (mCompass == true)
		{
			canvas.save();
			// With north unlocked the canvas turns by the map rotation around the canvas centre,
			// so the dial turns with the map; the scale then sizes it with the map. save and
			// restore keep these transforms away from other drawing.
			if (mMapView.mLockNorth == false)
			{
				float ma = mMapView.getMapRotation();
				canvas.rotate(ma, canvas.getWidth() / 2, canvas.getHeight() / 2);
			}
			float sc = mMapView.getScaleXY();
			canvas.scale(sc, sc);
			drawCompass(canvas);
			canvas.restore();
		}
	}


	//**************************************************************************
	private void drawLocation(Canvas canvas, IProjection pj)
	{
		Point p = pj.toPixels(mPoint);
		// Half the marker's side, e.g. scale 2 gives 40, so the marker fills an 80 by 80 box
		// centred on the point.
		int nsize = 20 * ObMapView.getScale();
		if (mMarker == null)
		{
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xff0000ff);
			canvas.drawCircle(p.x, p.y, 4 * ObMapView.getScale(), paint);
		}
		else
		{
			mMarker.setBounds(p.x - nsize, p.y - nsize, p.x + nsize, p.y + nsize); 
			mMarker.draw(canvas);
		}
	}


	//**************************************************************************
	private void drawCompass(Canvas canvas)
	{
		Paint cpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cpaint.setColor(0xff0000ff);
		cpaint.setDither(true);
		cpaint.setStyle(Paint.Style.STROKE);
		cpaint.setStrokeJoin(Paint.Join.ROUND);
		cpaint.setStrokeCap(Paint.Cap.ROUND);
		cpaint.setStrokeWidth(2);
		int compasx = COMPASS_X * ObMapView.getScale();
		int compasy = COMPASS_Y * ObMapView.getScale();
		int compasr = COMPASS_R * ObMapView.getScale();
		canvas.drawCircle(compasx, compasy, compasr, cpaint);
		Paint lpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lpaint.setStrokeWidth(2);
		lpaint.setColor(0xffff0000);
		// The needle runs from the centre at an angle of mDirection degrees measured from straight
		// up, e.g. at scale 1 a direction of 0 ends at (50, 30) and 90 ends at (30, 50).
		canvas.drawLine(compasx, compasy, (float)(compasx - compasr * Math.sin(mDirection * Math.PI / 180)), (float)(compasy - compasr * Math.cos(mDirection * Math.PI / 180)), lpaint);
	}


	//**************************************************************************
	public void enableMyLocation()
	{
		mLocation = true;
		// postInvalidate schedules a redraw and may be called from outside the UI thread.
		mMapView.postInvalidate();
	}


	//**************************************************************************
	public void disableMyLocation()
	{
		mLocation = false;
		mMapView.postInvalidate();
	}


	//**************************************************************************
	public boolean isMyLocationEnabled()
	{
		return(mLocation);
	}


	//**************************************************************************
	public void enableCompass()
	{
		mCompass = true;
		mMapView.postInvalidate();
	}


	//**************************************************************************
	public void disableCompass()
	{
		mCompass = false;
		mMapView.postInvalidate();
	}


	//**************************************************************************
	public boolean isCompassEnabled()
	{
		return(mCompass);
	}


	//**************************************************************************
	public void terminate()
	{
	}


	//**************************************************************************
	public static float getSpeed()
	{
		return 0;
	}


	//**************************************************************************
	public void save(String name, SharedPreferences.Editor editor)
	{
		// Keys join the caller's name, the full class name and a suffix, so several overlays can
		// share one editor; nothing is stored until the caller applies or commits it.
		editor.putBoolean(name + getClass().getName() + "location", mLocation);
		editor.putBoolean(name + getClass().getName() + "compass", mCompass);
	}


	//**************************************************************************
	public void restore(String name, SharedPreferences pref)
	{
		// Missing keys default to true, so both location and compass start enabled.
		mLocation = pref.getBoolean(name + getClass().getName() + "location", true);
		mCompass = pref.getBoolean(name + getClass().getName() + "compass", true);
	}


	//**************************************************************************
	public void orientationChanged(float dir)
	{
		// With the compass off the heading is ignored, so mDirection keeps its old value until the
		// compass is turned on and a new heading arrives.
		if (mCompass == true)
		{
			mDirection = dir;
			int compasx = COMPASS_X * ObMapView.getScale();
			int compasy = COMPASS_Y * ObMapView.getScale();
			int compasr = COMPASS_R * ObMapView.getScale();
			// Only the dial's box plus a 2 px margin for the stroke is redrawn, e.g. scale 1 gives
			// (28, 28) to (72, 72). A scaled or turning map moves the dial, so all is redrawn.
			if (mMapView.mLockNorth && mMapView.getScaleXY() == 1)
				mMapView.postInvalidate(compasx - compasr - 2, compasy - compasr - 2, compasx + compasr + 2, compasy + compasr + 2);
			else
				mMapView.postInvalidate();
		}
	}


	//**************************************************************************
	public void locationChanged(ObGeoPoint loc)
	{
		// With location display off the update is ignored and the marker keeps its last position.
		if (mLocation)
		{
			mPoint = loc;
			mMapView.postInvalidate();
		}
	}
}
