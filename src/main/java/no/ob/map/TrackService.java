/*
 * Records a GPS track into a database while it runs, showing a notification for as long as it
 * does. onStart asks the location manager for fixes, and each fix goes through onLocationChanged.
 * There, speedOk drops jumps in speed, and then a Kalman filter (API 17 and up) or a low-pass
 * filter smooths the position. The smoothed latitude and longitude go into the Track table, scaled
 * by 1e6 to integers, with the fix's own time and altitude. mLocation holds the filter's running
 * position across fixes.
 */
package no.ob.map;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class TrackService extends Service implements ObControl, LocationListener {

	static final String TRACELEVEL = "tracelevel";

	private MapAgent mAgent;

	/**
	 * Clamps accuracy to at least 1 m, so the gain denominator never reaches zero.
	 */
	private static final float MIN_ACCURACY = 1.0f;

	private Location mLocation;

	/**
	 * Running variance of the Kalman estimate, only meaningful once mLocation is set.
	 */
	private float mVar;
	/**
	 * Speed of the previous fix, which starts at 0, so a first fix at 5 m/s or faster is rejected.
	 */
	private float mLastSpeed=0;


	@Override
	public void onCreate() {
		mLocation=null;
		mAgent=MapAgent.getInstance(this);
		showNotification();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		super.onDestroy();
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// 113 is the id that showNotification posts under.
		notificationManager.cancel(113);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			super.onStart(intent, startId);

			// Get parameters. A sticky restart brings no intent, and so the default level.
			float traceLevel=intent==null ? 10 : intent.getFloatExtra(TRACELEVEL, 10);

			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// Fixes come at most every 10 s and only after moving traceLevel metres; the GPS
			// provider is always requested, the network provider only when it is enabled.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, traceLevel, this);
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, traceLevel, this);
			}
		}
		catch (Exception e) {
			// Failures, such as a missing provider or permission, are only logged, so the service
			// keeps running without updates.
			Log.e(getClass().getName(),"onStart "+e.getMessage());
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onLocationChanged(Location location) {
		String str;

		// Skip noisy locations
		if (!speedOk(location)) {
			return;
		}

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			kalmanFilter(location);
		}
		else {
			lowpass(location);
		}

		// Latitude and longitude come from the filtered mLocation, but time and altitude come from
		// the raw fix.
		str="INSERT INTO Track (Time, Latitude, Longitude, Altitude)"+
				" VALUES ("+location.getTime()+","+(int)(mLocation.getLatitude()*1e6)+","+
				(int)(mLocation.getLongitude()*1e6)+","+
				(int)(location.getAltitude())+")";
		
		try {
			mAgent.sqlExec(str);
		} catch (Exception e) {
			Log.e(getClass().getName(),"updateLoaction "+e.getMessage(),e);
		}

	}

	/**
	 * Simple low pass filter
	 * @param location
	 *            Get location data
	 */
	private void lowpass(Location location) {
		// The first fix's object becomes mLocation and is then changed in place by later calls.
		if (mLocation == null) {
			// start the filter
			mLocation = location;
			return;
		}
		// Keeps 70% of the old position: an old 60.0 and a new 60.1 give 60.03.
		final double s=0.7;
		final double t=0.3;
		mLocation.setLatitude(s*mLocation.getLatitude()+t*location.getLatitude());
		mLocation.setLongitude(s*mLocation.getLongitude()+t*location.getLongitude());
	}

	/**
	 * Kalman filter
	 * @param location
	 *            get position
	 */

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint("NewApi")
	private void kalmanFilter(Location location) {
		float accuracy = Math.max(location.getAccuracy(), MIN_ACCURACY);
		float speed=location.getSpeed();
		if (mLocation == null) {
			// restart the filter
			mLocation = location;
			mVar = accuracy * accuracy;
		} else {
			long tdiff = location.getElapsedRealtimeNanos() - mLocation.getElapsedRealtimeNanos();
			// Variance grows with the squared speed over the nanosecond gap since the last fix.
			mVar += tdiff * speed * speed / 1e6f;

			// Gain example: with mVar 100 and accuracy 10, k is 0.5, so the estimate moves halfway
			// to the new fix, and mVar then drops to 50.
			float k = mVar / (mVar + accuracy * accuracy);
			double latitude = mLocation.getLatitude() + k * (location.getLatitude() - mLocation.getLatitude());
			double longitude = mLocation.getLongitude() + k * (location.getLongitude() - mLocation.getLongitude());
			mLocation = location;
			mLocation.setLatitude(latitude);
			mLocation.setLongitude(longitude);
			mVar *= (1 - k);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private boolean speedOk(Location location) {
		boolean res = true;

		// Noise filter
		if (location.getSpeed()>=5.0f*mLastSpeed+5) {
			res=false;
		}
		// Updated even for a rejected fix, so the fix after a spike is measured against the spike.
		mLastSpeed=location.getSpeed();
		return res;
	}

	private void showNotification() {
		Intent notificationIntent = new Intent(this,ObMap.class);
		// The current time is used as the request code, so each posting gets its own
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notificationIntent, 0);

		NotificationCompat.Builder builder=new NotificationCompat.Builder(this)
		.setContentTitle(getText(R.string.Tracking))
		.setContentText(getText(R.string.app_name))
		.setSmallIcon(R.drawable.track)
		.setContentIntent(contentIntent)
		.setAutoCancel(true);

		Notification notification=builder.build();
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(113, notification);
	}

}
