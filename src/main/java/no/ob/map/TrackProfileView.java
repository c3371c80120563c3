package no.ob.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;
import java.util.Vector;

/**
 * Plots altitude (red) and per-segment speed (white) against distance along a track passed in the
 * intent extras of the hosting activity.
 */
public class TrackProfileView extends View {

	private Vector<TrackPoint> mPoints = new Vector<TrackPoint>();
	private Paint mTextPaint;

	Paint mDistPaint;
	Path mDistPath;
	Paint mSpeedPaint;
	Path mSpeedPath;

	private static final int MARGIN=10;
	private static final int XMARGIN=30;
	private static final int YMARGIN=30;

	// Real values
	private double mDistance;
	private int mMaxAltitude;
	private int mMinAltitude;
	private double mMaxSpeed=0;

	public TrackProfileView(Context context) {
		super(context);
		init(context);
	}

	public TrackProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TrackProfileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The context must be a TrackProfile activity whose extras hold "TraceSize" and bundles
	 * "Trace0" up to "Trace<size-1>".
	 */
	private void init(final Context context) {
		TrackProfile activity=(TrackProfile)super.getContext();
		Bundle bundle = activity.getIntent().getExtras();

		int size = bundle.getInt("TraceSize");
		TrackPoint tr=null;
		TrackPoint tr1=null;
		Bundle traceBundle;

		mDistance=0;
		// The extremes start inverted so the first kept point sets both. With no kept points they
		// stay this way, and onDraw skips the plot.
		mMaxAltitude=Integer.MIN_VALUE;
		mMinAltitude=Integer.MAX_VALUE;
		mMaxSpeed=0;

		for (int i=0; i<size; i++) {
			traceBundle=bundle.getBundle("Trace"+i);
			tr=TrackPoint.restore(traceBundle);
			if (tr1!=null) {
				double d=tr.speed(tr1);
				// 45 m/s is 162 km/h. A dropped point does not become the previous point, so the
				// next speed and distance are measured from the last kept one, as the plot is.
				if (d<0 || d>45.0) { // Ignore speeds > 45 m/s
					continue;
				}
				if (d>mMaxSpeed) {
					mMaxSpeed=d;
				}
			}
			mPoints.add(tr);
			if (tr1!=null) {
				mDistance+=tr1.distance(tr);
			}
			int alt=tr.getAltitude();
			if (alt>mMaxAltitude) {
				mMaxAltitude=alt;
			}
			if (alt<mMinAltitude) {
				mMinAltitude=alt;
			}
			tr1=tr;
		}
		DisplayMetrics metrics = new DisplayMetrics();

		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mAxisPaint = new Paint();
		mAxisPaint.setColor(Color.YELLOW);
		mAxisPaint.setStrokeWidth(3);
		mAxisPaint.setStyle(Paint.Style.STROKE);

		mTextPaint = new Paint();
		mTextPaint.setColor(Color.YELLOW);

		mDistPaint = new Paint();
		mDistPaint.setColor(Color.RED);
		mDistPaint.setStrokeWidth(2);
		mDistPaint.setStyle(Paint.Style.STROKE);

		mSpeedPaint = new Paint();
		mSpeedPaint.setColor(Color.WHITE);
		mSpeedPaint.setStrokeWidth(1);
		mSpeedPaint.setStyle(Paint.Style.STROKE);

		mDistPath = new Path();
		mSpeedPath = new Path();
	}

	public void setDpi(DisplayMetrics metrics) {
		// One is added before scaling, so a size of 12 at density 2 becomes 26. Only the first call
		// scales, so that each share draws the same sizes.
		if (mDpiSet)
			return;
		mDpiSet = true;
		mTextPaint.setTextSize((mTextPaint.getTextSize()+1)*metrics.density);
		mDistPaint.setTextSize((mDistPaint.getTextSize()+1)*metrics.density);
		mSpeedPaint.setTextSize((mSpeedPaint.getTextSize()+1)*metrics.density);
	}

	private Paint mAxisPaint;
	private boolean mDpiSet = false;

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Clear
		canvas.drawARGB(255, 55, 55, 77);

		int w=this.getMeasuredWidth();
		int h=this.getMeasuredHeight();

		// Draw X axis
		canvas.drawLine(XMARGIN,h-YMARGIN,w-MARGIN,h-YMARGIN,mAxisPaint);

		// Draw Y axis
		canvas.drawLine(XMARGIN,MARGIN,XMARGIN,h-YMARGIN,mAxisPaint);

		if (!mPoints.isEmpty()) {
			TrackPoint tp0=null;
			TrackPoint tp1=null;

			// Rounded down to tens: 137 gives 130, -137 gives -140.
			int aminstart=(int)Math.floor(mMinAltitude/10.0)*10;
			int yorigo=h-YMARGIN;
			// This is pixels per metre. A zero total distance gives an infinite scale.
			float xdscale=w-XMARGIN-MARGIN;
			xdscale/=mDistance;

			// At least one metre, as a track whose altitudes all sit on a ten, e.g. all 0, has no span.
			float altscale=(float)(h-YMARGIN-MARGIN)/Math.max(1, mMaxAltitude-aminstart);
			// The maximum speed lands at y=20, because (h-30) - mMaxSpeed*(h-50)/mMaxSpeed = 20.
			float speedscale=(float)((h-YMARGIN-20)/mMaxSpeed);

			// Y markers
			String str=mMinAltitude+"m";
			canvas.drawText(str, MARGIN-6, yorigo-(mMinAltitude-aminstart)*altscale, mTextPaint);
			str=mMaxAltitude+"m";
			canvas.drawText(str, MARGIN-6, yorigo-(mMaxAltitude-aminstart)*altscale, mTextPaint);
			str=aminstart+"m";
			canvas.drawText(str, MARGIN-6, yorigo, mTextPaint);

			// Converts m/s to km/h: 12.5 m/s prints as 45.00 km/h.
			str=String.format("%6.2f%s", mMaxSpeed*3.6f, "km/h");
			canvas.drawText(str, 4, 50, mSpeedPaint);

			// Total distance
			str=String.format("%6.2fm",mDistance);
			canvas.drawText(str, w-60, h-YMARGIN-15, mDistPaint);

			mDistPath.reset();
			mSpeedPath.reset();
			float distance=0;
			for (TrackPoint tp: mPoints) {
				if (tp0==null) {
					tp1=tp;
					mDistPath.moveTo(XMARGIN, yorigo-(tp.getAltitude()-aminstart)*altscale);
					mSpeedPath.moveTo(XMARGIN, yorigo);
				}
				else {
					tp1=tp;
					distance+=tp0.distance(tp1);
					float x = XMARGIN+(distance)*xdscale;
					float y = yorigo-(tp1.getAltitude()-aminstart)*altscale;
					mDistPath.lineTo(x, y);
					y=(float) (yorigo-tp1.speed(tp0)*speedscale);
					mSpeedPath.lineTo(x, y);
				}
				tp0=tp;
			}

			canvas.drawPath(mDistPath, mDistPaint);
			canvas.drawPath(mSpeedPath, mSpeedPaint);
		}
	}

	// show distance dialog on touch event
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res=false;

		int x=Math.round(event.getX());
		int y=Math.round(event.getY());

		if (event.getAction()==MotionEvent.ACTION_DOWN) {
			int w=this.getMeasuredWidth();
			int h=this.getMeasuredHeight();

			int aminstart=(int)Math.floor(mMinAltitude/10.0)*10;
			int yorigo=h-YMARGIN;
			float altscale=(float)(h-YMARGIN-MARGIN)/Math.max(1, mMaxAltitude-aminstart);
			// Inverts the drawing scales. With w=330 and a 3000 m track, a touch at x=175 maps to
			// 1500 m along the track.
			float height=(y-yorigo)/altscale;

			float xdscale=w-XMARGIN-MARGIN;
			xdscale/=mDistance;
			float dist=(x-XMARGIN)/xdscale;

			showDistanceDialog(dist,height);

			res=true;
		}
		return res;
	}
	
	private void showDistanceDialog(float dist, float height) {

		Dialog dialog = new Dialog(getContext());
		dialog.setContentView(R.layout.distance_dlg);
		dialog.setTitle("Distance");
		dialog.setCancelable(true);

		TrackPoint tp0=null;
		TrackPoint tp1=null;
		double distance=0;
		float speed=0;

		for (TrackPoint tp: mPoints) {
			if (tp0==null) {
				tp1=tp;
			}
			else {
				tp1=tp;
				// The factor 1000 here and the later 3.6 treat times as milliseconds and speed as
				// m/s. A zero time step divides to infinity.
				int td = (int) (tp1.getTime()-tp0.getTime());
				double dd = tp0.distance(tp1);
				distance+=dd;
				speed=(float)(dd*1000.0/td);
				// Stops at the first point at or past the touched distance, tp1, or the last point
				// if none is reached.
				if (distance>=dist) {
					break;
				}
			}
			tp0=tp;
		}
		if (ObMap.mUnits) {
			distance*=1e-3;	// km
			speed*=3.6f;	// km/h
		}
		else {
			// Converts metres to miles and m/s to mph: 10 m/s shows as about 22.4 mph.
			distance*=6.21371e-4;	// miles
			speed*=2.2369362912;	// mi/hr
		}
		TextView txt = (TextView)dialog.findViewById(R.id.text);
		int unit=ObMap.mUnits? R.string.DistanceFmt:R.string.DistanceFmti;
		String str=String.format(getResources().getString(unit),distance,speed);
		txt.setText(str);

		ImageButton btn = (ImageButton)dialog.findViewById(R.id.ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btn = (ImageButton)dialog.findViewById(R.id.map);
		if (mPoints.size()>2) {
			btn.setEnabled(true);
			final TrackPoint p0=mPoints.get(0);
			final long time=(tp1.getTime()-p0.getTime())/1000;	// seconds
			final float lat=(float) (tp1.getLatitudeE6()/1e6);
			final float lng=(float) (tp1.getLongitudeE6()/1e6);
			// Show the position in a map application
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Locale.US keeps a dot as the decimal separator inside the geo URI.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
							Uri.parse(String.format(Locale.US, "geo:%1$1.6f, %2$1.6f?q=Time %3$d sec. (%1$1.4f,%2$1.4f)",lat,lng,time)));
					getContext().startActivity(intent); 
				}
			});
		}
		else {
			btn.setEnabled(false);
		}

		dialog.show();

		
	}
}
