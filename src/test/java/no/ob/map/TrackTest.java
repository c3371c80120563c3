/*
 * Checks track recording and use. TrackService writes fixes into the Track table through MapAgent,
 * and ObMap's track overlay takes those rows when it resumes. The tests also cover live fixes
 * extending the overlay while tracking is on, saving and reopening a track through FileDir, GPX
 * sharing, TrackProfile's distance dialog and images, GpxOutputStream's output and TrackPoint's
 * maths. fix() builds a regular northbound series of fixes, load() feeds TrackPoint lines into the
 * overlay, and pick() drives FileDir's list and returns its result intent.
 */
package no.ob.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObOverlayItem;
import no.ob.common.util.FileUtils;

/**
 * Tracks: recorded by the service and live, saved, opened, shared as GPX, and the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	/**
	 * Stays null in tests that never call start(), which is why stop() checks for null.
	 */
	private ActivityController<ObMap> mController;
	private ObMap mMap;

	private void start() {
		mController = Robolectric.buildActivity(ObMap.class).setup();
		mMap = mController.get();
	}

	@After
	public void stop() {
		if (mController != null)
			mController.pause().stop().destroy();
	}

	/**
	 * A fix north of Oslo; step i is i times 0.0009 degrees (100 m) north and 20 s later.
	 */
	static Location fix(int step, float speed) {
		// Each step adds 0.0009° of latitude, 1 m of altitude and 20 s of time.
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(59.9 + 0.0009 * step);
		loc.setLongitude(10.75);
		loc.setAltitude(100 + step);
		loc.setSpeed(speed);
		loc.setAccuracy(5);
		loc.setTime(1765000000000L + 20000L * step);
		// Elapsed time counts from step + 1, so step 0 still gets 20 s of elapsed time and no fix
		// has zero.
		loc.setElapsedRealtimeNanos(20000000000L * (step + 1));
		return loc;
	}

	/**
	 * Counts the rows still waiting in the Track table and closes the cursor before returning.
	 */
	private int trackRows() {
		Cursor rs = MapAgent.getInstance(mMap).query("SELECT * FROM Track");
		int n = rs.getCount();
		rs.close();
		return n;
	}

	@Test
	public void serviceRecordsFixesThatComeBackOnResume() {
		start();
		// The tracking menu item starts TrackService. The intent is taken back and handed to a
		// service built by Robolectric, which posts notification 113 while it runs.
		shadowOf(mMap).clickMenuItem(R.id.tracking);
		Intent intent = shadowOf(mMap).getNextStartedService();
		assertEquals(TrackService.class.getName(), intent.getComponent().getClassName());
		assertEquals(10, intent.getFloatExtra(TrackService.TRACELEVEL, 0), 0);
		ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, intent).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) mMap.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(113));
		LocationManager lm = (LocationManager) mMap.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 6; i++) {
			if (i == 3)
				mController.pause();
			// Fixes 0 to 5, with the activity paused before fix 3.
			shadowOf(lm).simulateLocation(fix(i, 4));
			Stand.idle();
		}
		// the live points, then only the rows written while paused
		assertEquals(3, trackRows());
		// On resume, the overlay takes in the waiting rows and the table empties. Five points
		// remain from six fixes. The last one has time 1765000000000 + 5 × 20000 = 1765000100000,
		// which is fix 5.
		mController.resume();
		assertEquals(5, mMap.mTrOverlay.mPoints.size());
		assertEquals(1765000100000L, mMap.mTrOverlay.mPoints.get(4).getTime());
		assertEquals(0, trackRows());
		// Clearing the map also stops the service. Destroying the service removes its
		// notification.
		shadowOf(mMap).clickMenuItem(R.id.mapclear);
		assertEquals(TrackService.class.getName(), shadowOf(mMap).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(shadowOf(nm).getNotification(113));
	}

	@Test
	public void serviceFiltersItsFixes() {
		start();
		ServiceController<TrackService> service = Robolectric.buildService(TrackService.class).create().startCommand(0, 1);
		TrackService ts = service.get();
		// from rest, 5 m/s or more is noise, and so is five times the last speed plus 5
		ts.onLocationChanged(fix(0, 5));
		// Tracing the rule: fix(0, 5) from rest is at 5 m/s and is dropped, and fix(0, 1) is kept.
		// The limit then becomes 5 × 1 + 5 = 10, so 10.1 is dropped and 9 is kept. That leaves two
		// rows, and the first has latitude 59900000.
		ts.onLocationChanged(fix(0, 1));
		ts.onLocationChanged(fix(1, 10.1f));
		ts.onLocationChanged(fix(1, 9));
		Cursor rs = MapAgent.getInstance(mMap).query("SELECT Latitude FROM Track ORDER BY Time");
		assertEquals(2, rs.getCount());
		rs.moveToFirst();
		assertEquals(59900000, rs.getInt(0));
		// a later fix is weighed against the estimate by their variances
		Location far = fix(10, 9);
		// Its latitude is 59.909 with an accuracy of 1000 m, far worse than the 5 m of earlier
		// fixes, so the stored row should land well short of it.
		far.setAccuracy(1000);
		ts.onLocationChanged(far);
		rs.close();
		rs = MapAgent.getInstance(mMap).query("SELECT Latitude FROM Track ORDER BY Time");
		rs.moveToLast();
		int lat = rs.getInt(0);
		rs.close();
		// The result must lie strictly between fix 1 (59900900) and the far fix (59909000).
		assertTrue(String.valueOf(lat), lat > 59900900 && lat < 59909000);
		// Empties the table before the restart check.
		MapAgent.getInstance(mMap).deleteTracks();
		service.destroy();

		// restarted by the system, it gets no intent and still asks for fixes
		service = Robolectric.buildService(TrackService.class).create();
		// A null intent is what the service gets when the system restarts it. It must still
		// register itself as a GPS listener.
		service.get().onStartCommand(null, 0, 2);
		LocationManager lm = (LocationManager) mMap.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service.get()));
		service.destroy();
	}

	@Test
	public void liveFixesExtendTheTrackWhileTracking() {
		start();
		LocationManager lm = (LocationManager) mMap.getSystemService(Context.LOCATION_SERVICE);
		// Before tracking is on, fixes only move the position and add nothing to the track.
		shadowOf(lm).simulateLocation(fix(0, 1));
		shadowOf(lm).simulateLocation(fix(1, 1));
		Stand.idle();
		assertEquals(0, mMap.mTrOverlay.mPoints.size());
		shadowOf(mMap).clickMenuItem(R.id.tracking);
		for (int i = 2; i < 5; i++)
			shadowOf(lm).simulateLocation(fix(i, 1));
		Stand.idle();
		// The three fixes 2 to 4 that came while tracking was on become three points.
		assertEquals(3, mMap.mTrOverlay.mPoints.size());
		// Toggling tracking off means fix 6 is ignored.
		shadowOf(mMap).clickMenuItem(R.id.tracking);
		shadowOf(lm).simulateLocation(fix(6, 1));
		Stand.idle();
		assertEquals(3, mMap.mTrOverlay.mPoints.size());
		shadowOf(mMap).clickMenuItem(R.id.mapclear);
		assertEquals(0, mMap.mTrOverlay.mPoints.size());
	}

	/**
	 * Points going north, step microdegrees and ms milliseconds apart, climbing 10 m each.
	 */
	private void load(int points, int altitude, int step, long ms) throws Exception {
		// With load(3, 100, 900, 20000) the points are at 59900000, 59900900 and 59901800, at
		// altitudes 100, 110 and 120, and at times +0, +20 and +40 s.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < points; i++)
			sb.append(new TrackPoint(59900000 + step * i, 10750000, altitude + 10 * i, 1765000000000L + ms * i)).append("\n");
		mMap.mTrOverlay.load(new java.io.ByteArrayInputStream(sb.toString().getBytes()));
	}

	/**
	 * Returns null when the list has no row at that position. This is how an empty track history
	 * is detected.
	 */
	private Intent pick(Intent fileDir, int position) {
		Activity dir = Robolectric.buildActivity(FileDir.class, fileDir).setup().get();
		ListView list = dir.findViewById(android.R.id.list);
		if (position >= list.getCount())
			return null;
		shadowOf(list).performItemClick(position);
		return shadowOf(dir).getResultIntent();
	}

	@Test
	public void savedTrackOpensAgainAndSharesAsGpx() throws Exception {
		start();
		shadowOf(mMap).clickMenuItem(R.id.trhistory);
		assertNull("no saved track yet", pick(shadowOf(mMap).getNextStartedActivity(), 0));
		// A three-character name is rejected with a toast and the dialog stays open. "walk" is
		// accepted and saved as trk_walk.txt in the app's files.
		load(3, 100, 900, 20000);
		shadowOf(mMap).clickMenuItem(R.id.trsave);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText("ab");
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("Name is too short", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.edit)).setText("walk");
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(Arrays.asList(mMap.fileList()).contains("trk_walk.txt"));

		shadowOf(mMap).clickMenuItem(R.id.mapclear);
		shadowOf(mMap).clickMenuItem(R.id.trhistory);
		Intent request = shadowOf(mMap).getNextStartedActivity();
		// Passes FileDir's result for row 0 back to ObMap as the answer to the history request,
		// which loads the saved track.
		shadowOf(mMap).receiveResult(request, Activity.RESULT_OK, pick(request, 0));
		assertEquals(3, mMap.mTrOverlay.mPoints.size());
		// The third point's latitude is 59900000 + 2 × 900.
		assertEquals(59901800, mMap.mTrOverlay.mPoints.get(2).getLatitudeE6());

		shadowOf(mMap).clickMenuItem(R.id.share);
		request = shadowOf(mMap).getNextStartedActivity();
		// The share goes through FileDir as well. ObMap then starts a chooser whose inner intent
		// is an ACTION_SEND carrying the GPX file written under ob/gpx.
		shadowOf(mMap).receiveResult(request, Activity.RESULT_OK, pick(request, 0));
		Intent chooser = shadowOf(mMap).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		File gpx = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(FileUtils.externalPath("ob/gpx"), "walk.gpx"), gpx);
		String text = FileUtils.readText(new FileInputStream(gpx));
		// Point 2 is written with latitude 59.9018, elevation 100 + 2 × 10 = 120.0, and the name
		// PT2 from its index.
		assertTrue(text, text.contains("<trkpt lat='59.9018' lon='10.75'>\n<ele>120.0</ele>\n<time>2025-12-06T05:47:20Z</time>\n<name>PT2</name>\n</trkpt>"));
		assertTrue(text.trim().endsWith("</gpx>"));
	}

	/**
	 * Touches 10 px from the right edge at y = 100, which picks a point toward the end of the
	 * track, and returns the text of the dialog that opens.
	 */
	private String distanceDialog(TrackProfile profile) {
		TrackProfileView view = profile.findViewById(R.id.profileView);
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() - 10, 100, 0));
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void profileShowsDistanceAndSpeedAndSharesAPicture() throws Exception {
		start();
		load(3, 100, 900, 20000);
		shadowOf(mMap).clickMenuItem(R.id.trprofil);
		Intent intent = shadowOf(mMap).getNextStartedActivity();
		assertEquals(3, intent.getIntExtra("TraceSize", 0));
		ActivityController<TrackProfile> profile = Robolectric.buildActivity(TrackProfile.class, intent).setup();
		// Two steps of 100.08 m make 200 m, shown as 0.20 km. 200 m in 40 s is 5 m/s, which is
		// 18.0 km/h.
		assertEquals("Distance: 0.20 km\nSpeed: 18.0 km/h", distanceDialog(profile.get()));
		ShadowDialog.getLatestDialog().findViewById(R.id.map).performClick();
		Intent geo = shadowOf(profile.get()).getNextStartedActivity();
		assertEquals("geo:59.901798, 10.750000?q=Time 40 sec. (59.9018,10.7500)", geo.getData().toString());
		// mUnits is static, so it is set back to true afterwards to keep other tests in metric. In
		// imperial, 0.20 km / 1.609 ≈ 0.12 miles and 18 km/h ≈ 11.2 mph.
		ObMap.mUnits = false;
		assertEquals("Distance: 0.12 miles\nSpeed: 11.2 mph", distanceDialog(profile.get()));
		ObMap.mUnits = true;

		shadowOf(profile.get()).clickMenuItem(R.id.share);
		Intent share = shadowOf(profile.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", share.getType());
		File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared picture is a non-empty PNG whose name has 8 digits, a dash and 4 digits.
		assertTrue(png.getName(), png.getName().matches("ObMap\\d{8}-\\d{4}\\.png") && png.length() > 0);
		// a second share draws the labels at the same size
		Bitmap shown = Stand.draw(profile.get().findViewById(R.id.profileView));
		// The view drawn after the second share must match the one drawn before it, pixel for
		// pixel.
		shadowOf(profile.get()).clickMenuItem(R.id.share);
		assertTrue(shown.sameAs(Stand.draw(profile.get().findViewById(R.id.profileView))));

		// 111 m a minute, below the sea: the speed keeps its fraction, the altitude line stays above the x axis
		mMap.mTrOverlay.clear();
		// Steps of 1000 microdegrees are about 111.2 m. Two of them make 222 m, shown as 0.22 km.
		// Over 120 s that is 1.853 m/s, or 6.67 km/h, shown as 6.7.
		load(3, -36, 1000, 60000);
		shadowOf(mMap).clickMenuItem(R.id.trprofil);
		profile = Robolectric.buildActivity(TrackProfile.class, shadowOf(mMap).getNextStartedActivity()).setup();
		assertEquals("Distance: 0.22 km\nSpeed: 6.7 km/h", distanceDialog(profile.get()));
		Bitmap bm = Stand.draw(profile.get().findViewById(R.id.profileView));
		for (int y = bm.getHeight() - 27; y < bm.getHeight(); y++)
			for (int x = 0; x < bm.getWidth(); x++)
				assertNotEquals("red at " + x + "," + y, Color.RED, bm.getPixel(x, y));

		// no altitude recorded: the altitude line lies on the x axis
		mMap.mTrOverlay.clear();
		// All altitudes are 0. The check counts pure red pixels in the five rows just above the
		// bottom 27 rows; more than half the width must be red.
		StringBuilder flat = new StringBuilder();
		for (int i = 0; i < 3; i++)
			flat.append(new TrackPoint(59900000 + 900 * i, 10750000, 0, 1765000000000L + 20000 * i)).append("\n");
		mMap.mTrOverlay.load(new java.io.ByteArrayInputStream(flat.toString().getBytes()));
		shadowOf(mMap).clickMenuItem(R.id.trprofil);
		profile = Robolectric.buildActivity(TrackProfile.class, shadowOf(mMap).getNextStartedActivity()).setup();
		bm = Stand.draw(profile.get().findViewById(R.id.profileView));
		int red = 0;
		for (int y = bm.getHeight() - 32; y < bm.getHeight() - 27; y++)
			for (int x = 0; x < bm.getWidth(); x++)
				red += bm.getPixel(x, y) == Color.RED ? 1 : 0;
		assertTrue(String.valueOf(red), red > bm.getWidth() / 2);
	}

	@Test
	public void gpxHoldsTheTrackPoints() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		GpxOutputStream gpx = new GpxOutputStream(os);
		// The last four checks hold the centre at 10.75, 59.9. The bounds asserted below sit 45
		// degrees either side of it: 10.75 − 45 = −34.25, 10.75 + 45 = 55.75 and 59.9 + 45 =
		// 104.9.
		gpx.init("a <b> & c", "me", "you", "obmap.example", 10.75, 59.9, 3);
		gpx.writeTrk(Arrays.asList(new TrackPoint(59123456, -10500000, 42, 0)));
		gpx.close();
		String text = os.toString();
		// Markup characters in the description are escaped as XML entities.
		assertTrue(text, text.contains("<desc>a &lt;b&gt; &amp; c</desc>"));
		assertTrue(text, text.contains(" minlon='-34.25' maxlat='104.9' maxlon='55.75'/>"));
		// Microdegrees become decimal degrees with trailing zeros dropped, so −10500000 becomes
		// −10.5. Time 0 is written as the epoch start.
		assertTrue(text, text.contains("<trkpt lat='59.123456' lon='-10.5'>\n<ele>42.0</ele>\n<time>1970-01-01T00:00:00Z</time>\n<name>PT0</name>"));

		// a route has one rtept for each point
		os.reset();
		// The buffer is reset and a new stream is used, so the route output is checked without the
		// track.
		gpx = new GpxOutputStream(os);
		Vector<ObOverlayItem> route = new Vector<ObOverlayItem>();
		route.add(new ObOverlayItem(new ObGeoPoint(59900000, 10750000), "A", ""));
		route.add(new ObOverlayItem(new ObGeoPoint(59910000, 10750000), "B", ""));
		gpx.writeRte(route);
		gpx.close();
		text = os.toString();
		// Overlay items carry no altitude, so each rtept gets ele 0.0 and the item's title as its
		// name.
		assertTrue(text, text.contains("<rte>\n<name>route</name>\n<number>1</number>\n<rtept lat='59.9' lon='10.75'>\n<ele>0.0</ele>\n<name>A</name>\n</rtept>\n<rtept lat='59.91' lon='10.75'>"));
	}

	@Test
	public void trackPointDistanceAndSpeed() {
		TrackPoint a = new TrackPoint(59900000, 10750000, 0, 0);
		TrackPoint b = new TrackPoint(59900900, 10750000, 0, 20000);
		TrackPoint c = new TrackPoint(59900000, 10751800, 0, 20000);
		// 0.0009 degrees of latitude is 100 m on a sphere of 6371 km
		assertEquals(100.08, b.distance(a), 0.01);
		// 100.08 m in 20000 ms is 5.004 m/s.
		assertEquals(5.004, b.speed(a), 0.001);
		// a degree of longitude is shorter by the cosine of the latitude
		assertEquals(100.08 * 2 * Math.cos(Math.toRadians(59.9)), c.distance(a), 0.01);
		// save() and restore() round-trip a point without changing its toString() form.
		assertEquals(a.toString(), TrackPoint.restore(a.save()).toString());
	}
}
