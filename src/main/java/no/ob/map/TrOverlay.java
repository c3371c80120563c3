package no.ob.map;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import no.ob.common.map.IProjection;
import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.map.ObOverlay;
import no.ob.common.map.utils.Earth;

/**
 * Overlay to show tracks.
 */
public class TrOverlay extends ObOverlay implements ObControl {
		
	/**
	 * Every point-list method is wrapped as synchronized. Drawing skips iteration while mCritical
	 * is set.
	 */
	protected List<TrackPoint> mPoints;
	public static final String TAG = "Trace";
	protected boolean mCritical = false;
	private static final String FILENAME = "trk";
	/**
	 * Static, so one track service intent is shared across instances. setTraceLevel always stops
	 * the previous service before starting another.
	 */
	private static Intent mTrackService = null;
	private MapAgent mAgent;
	private Path mPath;
	private Paint mPaint;
	private int mColor;
	private boolean mInitial;

	/**
	 * A standard constructor.
	 * 
	 * @param context Context to use
	 */
	public TrOverlay(Context context) {
		this(context, Color.RED);
		init(context);
	}

	/**
	 * The standard constructor.
	 * 
	 * @param context Context to use
	 * @param color color to use for the track
	 */
	public TrOverlay(Context context, int color) {
		super(context);
		mPoints = Collections.synchronizedList(new Vector<TrackPoint>());
		mColor = color;
		init(context);
	}
	
	/**
	 * Initiates drawing parameters.
	 * 
	 * @param context Context to use
	 */
	private void init(Context context) {
		mAgent = MapAgent.getInstance(context);
		mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPath = new Path();
        mInitial = true;
	}
	
	/**
	 * Starts the GPS tracking with chosen trace level.
	 * 
	 * @param traceLevel the level to use 
	 */
	public void setTraceLevel(float traceLevel) {
		if (mTrackService != null)
			mContext.stopService(mTrackService);
        // A level of 0 or below only stops the service. terminate uses 0.
        if (traceLevel > 0) {
			mTrackService = new Intent(mContext, TrackService.class);
	        mTrackService.putExtra(TrackService.TRACELEVEL, traceLevel);
	        mContext.startService(mTrackService);
        }
        else 
        	mTrackService = null;
	}

    /**
     * Overridden method for drawing track points.
     */
	@Override
	public void draw(Canvas canvas, IProjection projection, boolean shadow) {
		 if (!mCritical) {
			 // Stroke is 2 pixels per scale unit.
			 mPaint.setStrokeWidth(2*ObMapView.getScale());
	     	 mPath.reset();
	     	 try {
	     	     boolean first = true;
				for (TrackPoint gp : mPoints) {
		     	     Point p = projection.toPixels(gp);
		     	     // The first point starts the path and later points extend it. A single point
		     	     // therefore draws no visible line.
		     	     if (first) {
		     	    	 mPath.moveTo(p.x, p.y);
		     	     }
		     	     else {
		     	    	 mPath.lineTo(p.x, p.y);
		     	     }
		     	     first = false;
				}
			} catch (Exception e) { Log.e(this.getClass().getName(), "draw "+e.getMessage()); }
	 		 canvas.drawPath(mPath, mPaint);
		 }
	}

	/**
	 * Restores the points from database of its service when started.
	 */
	private void getLast() {
        // Column order Time, Latitude, Longitude, Altitude matches indexes 0 to 3. Rows are
        // deleted after reading so the next restore does not append them again.
        Cursor rs = mAgent.query("SELECT Time, Latitude, Longitude, Altitude FROM Track");
		while (rs.moveToNext()) {
        	int latitude = rs.getInt(1);
        	int longitude = rs.getInt(2);
        	// Stored coordinates are microdegrees and are divided by 1E6 for the altitude
        	// correction.
        	int altitude = (int) Earth.corrAltitude(rs.getInt(3), latitude/1E6, longitude/1E6, ObMap.mUnits);
			TrackPoint point = new TrackPoint(latitude, longitude, altitude, rs.getLong(0));
			mPoints.add(point);
        }
    	rs.close();
    	mAgent.sqlExec("DELETE FROM Track");
	}

	/**
	 * Saves the current track points in the bundle.
	 * 
	 * @param bundle the bundle to use
	 */
	public void saveBundle(Bundle bundle) {
		super.save(TAG, bundle);
		// Bundle keys are TraceColor, TraceSize, then one bundle per point under Trace0, Trace1
		// and so on. TrackPoint.restore(Bundle) reads each point back.
		int i = 0;
		bundle.putInt("TraceColor", mColor);
		bundle.putInt("TraceSize", mPoints.size());
		for (TrackPoint pt : mPoints) {
			bundle.putBundle(TAG+i, pt.save());
			i++;
		}
	}
	
	/**
	 * Overridden method to restore track points.
	 */
	@Override
	protected void restore() throws IOException {
		// The file is closed even when it is cut short or corrupt.
		try (FileInputStream f = mContext.openFileInput(FILENAME)) {
		ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(f));
		// Reads in exactly the order save writes: colour, count, then count serialized points.
		// Changing either method means changing the other.
		mColor = is.readInt();
		int size = is.readInt();
		for (int i = 0; i < size; i++) {
			try {
				mPoints.add((TrackPoint) is.readObject());
			} catch (ClassNotFoundException e) {
	     		Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		// clean up
		is.close();
		}
		// Points recorded by the service database are appended after those from the file.
		if (mAgent != null)
			getLast();
	}
	
	/**
	 * Saves current track points to a private file.
	 */
	@Override
	protected void save() {
		try (FileOutputStream f = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
			ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(f));
			os.writeInt(mColor);
			os.writeInt(mPoints.size());
			for (TrackPoint pt : mPoints) {
				os.writeObject(pt);
		    }
			// clean up
			os.close();
		}
		catch (Exception e) {
     		Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * Loads track points from a file
	 */
	public void load(InputStream file) throws IOException {
		InputStreamReader inputreader = new InputStreamReader(file);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line = "";
        // Each line must be latitude,longitude,altitude,time as TrackPoint.toString writes it. A
        // short or non-numeric line throws and stops loading, keeping the points added so far.
        while((line = buffreader.readLine()) != null) {
        	String[] s = line.split(",");
        	mPoints.add(new TrackPoint(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Long.parseLong(s[3])));
        }
        buffreader.close();
	}

	/**
	 * Saves track points read from a file as a GPX file.
	 * 
	 * @param file FileInputStream to read track points from
	 * @param out output file
	 */
	public void share(FileInputStream file, File out) throws IOException {
		Vector<TrackPoint> points = new Vector<TrackPoint>();
		InputStreamReader inputreader = new InputStreamReader(file);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line = "";
        while((line = buffreader.readLine()) != null) {
        	String[] s = line.split(",");
        	points.add(new TrackPoint(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Long.parseLong(s[3])));
        }
        buffreader.close();
		GpxOutputStream gpx = new GpxOutputStream(new FileOutputStream(out));
		gpx.init("Generated by ObMap", "Map Author", "Map Author, Google", "obmap.example/ObMap.html", 
				 mMapView.getCenterLongitude(), mMapView.getCenterLatitude(), mMapView.getZoomLevel());
        gpx.writeTrk(points);
        gpx.close();
	}
		
	// ***
	// ObControl implementation 
	// ***
	/**
	 * Clears all track points.
	 */
	@Override
	public void clear() {
		mPoints.clear();
	}
	
    /**
     * Saves current track points to text file.
     */
	@Override
	public void store(String fileName, OutputStream file) throws IOException {
		OutputStreamWriter out = new OutputStreamWriter(file);
	    for(Object gp : mPoints) {
	    	// One point per line in the format load and share parse.
	    	out.write(gp+"\r\n");
	    }
	    out.close();
	}

	/**
	 * Stops the tracking service.
	 */
	@Override
	public void terminate() {
		setTraceLevel(0);
	}

	/**
	 * Method to manually add a track point.
	 * 
	 * @param location to add
	 */
	public void add(ObGeoPoint location) {
		if (mMark) {
			// mCritical makes draw skip the list during the add.
			mCritical = true;
			TrackPoint point = new TrackPoint(location);
        	mPoints.add(point);
			mCritical = false;
		}
	}

	/**
	 * Overridden location listener.
	 * Adds new track points to current list.
	 */
	@Override
	public void locationChanged(ObGeoPoint position) {
		// The first location callback after init is dropped. Only later ones become points, and
		// only while marking is on.
		if (!mInitial) {
			add(position);
		}
		mInitial = false;
	}

	/**
	 * Not used.
	 */
	@Override
	public void orientationChanged(float azimut) {
		
	}
	
	/**
	 * Turns marking off, clears the points and deletes the saved file.
	 */
	@Override
	public void remove() {
		mark(false);
		clear();
		getContext().deleteFile(FILENAME);
	}
}
