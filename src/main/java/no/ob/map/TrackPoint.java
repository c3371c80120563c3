/*
 * A geographic point that also carries an altitude and a time in milliseconds, used as one sample
 * of a track. The raw constructor takes stored values as they are, while the Location and
 * ObGeoPoint constructors correct the altitude with Earth.corrAltitude and stamp the current clock
 * time. distance and speed compare two samples. A point round-trips as "lat,lng,alt,time" text
 * through toString and restore(String, SharedPreferences), or as a Bundle through save and
 * restore(Bundle).
 */
package no.ob.map;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import java.util.Date;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.utils.Earth;

public class TrackPoint extends ObGeoPoint {
    private static final double EARTH_RADIUS = 6371000D;
	private static final long serialVersionUID = -5671454547623358259L;
	private long mTime;
    
	public TrackPoint(int latitudeE6, int longitudeE6, int altitude, long time) {
		super(latitudeE6, longitudeE6);
		mAltitude = altitude;
		mTime = time;
	}
	
	public TrackPoint(Location o) {
		super(o);
		// The time is taken when this object is built, not from the fix itself.
		mAltitude = (int) Earth.corrAltitude(o, ObMap.mUnits);
        Date date = new Date();
	    mTime = date.getTime();
	}
	
	public TrackPoint(ObGeoPoint o) {
		super(o);
		mAltitude = (int) Earth.corrAltitude(o, ObMap.mUnits);
        Date date = new Date();
	    mTime = date.getTime();
	}
	
	public long getTime() {
		return mTime;
	}
	
	public double speed(TrackPoint last) {
		// Meters over milliseconds, so the factor 1000 gives m/s: 100 m over 20000 ms is 5 m/s.
		// Equal times make this a double division by zero.
		return 1000 * distance(last) / (mTime - last.mTime);
	}

	/**
	 * Returns a stringified version of a track point.
	 */
	@Override
	public String toString() {
		// Field order must match the parsers in restore and TrOverlay.load.
		return String.format("%d,%d,%d,%d", getLatitudeE6(), getLongitudeE6(), getAltitude(), getTime());
	}

	/**
  	 * Areal distance in meters between this and given point.
  	 */
	public double distance(TrackPoint tr) 
	{
	    double lat1 = getLatitudeE6()/1E6;
	    double lat2 = tr.getLatitudeE6()/1E6;
	    double lng1 = getLongitudeE6()/1E6;
	    double lng2 = tr.getLongitudeE6()/1E6;
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);

	    // Haversine: a is the squared half-chord, and c the central angle in radians.
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
	               Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    return EARTH_RADIUS * c;
	}

	public Bundle save() {
		Bundle b = new Bundle();
		b.putInt("latitude", getLatitudeE6());
		b.putInt("longitude", getLongitudeE6());
		b.putInt("altitude", getAltitude());
		b.putLong("time", getTime());
		return b;
	}
	
	@Override
	public void save(String tag, SharedPreferences.Editor preferences) {
		preferences.putString(tag, toString());
	}
	
	public static ObGeoPoint restore(String tag, SharedPreferences preferences) {
		// A missing key gives one empty field, so parseInt throws.
		String[] s = preferences.getString(tag, "").split(",");
		return new TrackPoint(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Long.parseLong(s[3]));
	}
	
	/**
	 * Restore point from bundle
	 * @param b the bundle to use
	 * @return ObGeoPoint timestamped
	 */
	public static TrackPoint restore(Bundle b) {
		return new TrackPoint(b.getInt("latitude"), b.getInt("longitude"), b.getInt("altitude"), b.getLong("time"));
	}

}
