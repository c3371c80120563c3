/*
 * Builds routes from waypoints set at simulated GPS fixes. It checks the drawn route, the
 * announcements while navigating, the HTML route list, what a restart keeps and what a tap on a
 * waypoint shows. Fixes come from at, which places them on a line going north at a fixed
 * longitude. route marks one waypoint per fix and then asks for the route. toast reads the latest
 * toast and resets it, so a null result means nothing new was shown.
 */
package no.ob.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObOverlayItem;

/**
 * Waypoints, and the direct route through them: drawn, announced, listed and kept.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	private ActivityController<ObMap> mController;
	private ObMap mMap;
	/**
	 * Counts fixes so each one gets an elapsed-realtime stamp 2 s after the one before.
	 */
	private long mFixes = 0;

	private void start() {
		mController = Robolectric.buildActivity(ObMap.class).setup();
		mMap = mController.get();
		// Every test runs at zoom 14, so tap distances in pixels are at that scale.
		mMap.mMapView.setZoom(14);
	}

	@After
	public void stop() {
		mController.pause().stop().destroy();
	}

	/**
	 * A fix at waypoint k of a line going north, 0.005 degrees apart, offset by dE6 north.
	 */
	private void at(int k, int dE6) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		// 0.005° of latitude is about 556 m. dE6 is in millionths of a degree: 1200 is about 133
		// m, 800 about 89 m and 650 about 72 m.
		loc.setLatitude(59.9 + 0.005 * k + dE6 / 1E6);
		loc.setLongitude(10.75);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(2000000000L * ++mFixes);
		shadowOf((LocationManager) mMap.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// Runs the main looper so the fix is handled before the caller checks anything.
		Stand.idle();
	}

	private void route(int waypoints) {
		for (int k = 0; k < waypoints; k++) {
			at(k, 0);
			// Each waypoint is set at the current fix, so the fix must come first.
			shadowOf(mMap).clickMenuItem(R.id.wpcurrent);
		}
		shadowOf(mMap).clickMenuItem(R.id.wproute);
	}

	private String toast() {
		String s = ShadowToast.getTextOfLatestToast();
		// Reset so a later call sees only toasts shown after this one.
		ShadowToast.reset();
		return s;
	}

	@Test
	public void waypointsGiveADrawnRoute() {
		start();
		at(0, 0);
		shadowOf(mMap).clickMenuItem(R.id.wpcurrent);
		shadowOf(mMap).clickMenuItem(R.id.wproute);
		// A single waypoint is refused, and no route is made.
		assertEquals("A route needs two waypoints or more", toast());
		assertTrue(mMap.mNavOverlay.mNavRoutes.isEmpty());
		at(1, 0);
		shadowOf(mMap).clickMenuItem(R.id.wpcurrent);
		shadowOf(mMap).clickMenuItem(R.id.wproute);
		assertEquals(1, mMap.mNavOverlay.mNavRoutes.size());
		assertEquals(2, mMap.mNavOverlay.navigateSize());
		// 59.9025 lies midway between the two waypoints, on the drawn line.
		mMap.mMapView.setCenter(new ObGeoPoint(59.9025, 10.75));
		Stand.draw(mMap.mMapView);
		// The projection is read only after drawing at the new centre.
		Point mid = mMap.mMapView.toPixels(new ObGeoPoint(59.9025, 10.75));
		assertEquals(0xffff00ff, Stand.draw(mMap.mMapView).getPixel(mid.x, mid.y));
	}

	@Test
	public void fixesAlongTheRouteAreAnnounced() {
		start();
		route(3);
		shadowOf(mMap).clickMenuItem(R.id.navigate);
		shadowOf(mMap).clickMenuItem(R.id.speak);
		assertEquals("Speech is on", toast());
		ObOverlayItem wp2 = mMap.mWpOverlay.mPoints.get(1);
		ObOverlayItem wp3 = mMap.mWpOverlay.mPoints.get(2);
		at(0, 0);
		// At the first point, the announcement is the next waypoint's snippet, both shown and
		// spoken.
		assertEquals(wp2.getSnippet(), toast());
		assertEquals(wp2.getSnippet(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// A fix 100 millionths of a degree, about 11 m, from the same point gives nothing new.
		at(0, 100);
		assertNull("the same point stays silent", toast());
		at(1, 0);
		assertEquals(wp3.getSnippet(), toast());
		at(2, 0);
		assertEquals("the last point tells its own", wp3.getSnippet(), toast());
		at(1, 0);
		// Returning to an earlier point announces back.
		assertEquals("back", toast());
		shadowOf(mMap).clickMenuItem(R.id.speak);
		shadowOf(mMap).clickMenuItem(R.id.navigate);
		at(2, 0);
		// With navigation off the fix shows nothing, so the latest toast is still the one from
		// turning speech off.
		assertEquals("Speech is off", toast());

		// a new route starts at its own first point
		shadowOf(mMap).clickMenuItem(R.id.mapclear);
		route(3);
		shadowOf(mMap).clickMenuItem(R.id.navigate);
		at(0, 0);
		assertEquals(mMap.mWpOverlay.mPoints.get(1).getSnippet(), toast());
	}

	@Test
	public void nearnessIsLooserNearTheStart() {
		start();
		route(6);
		shadowOf(mMap).clickMenuItem(R.id.navigate);
		// 130 m off is too far, 90 m is near enough for the first points
		at(1, 1200);
		assertNull(toast());
		at(1, 800);
		assertNotNull(toast());
		// Reaching point index 3 moves navigation past it before the tighter distance is tried
		// below.
		at(3, 0);
		assertNotNull(toast());
		// from the fourth point on, 90 m is too far and 70 m is near enough
		at(4, 800);
		assertNull(toast());
		at(4, 650);
		assertNotNull(toast());
	}

	@Test
	public void routeIsListedAndKeptAndCleared() {
		start();
		route(2);
		shadowOf(mMap).clickMenuItem(R.id.listroute);
		Intent list = shadowOf(mMap).getNextStartedActivity();
		// The list screen gets base "-" and the page HTML as extras.
		assertEquals("-", list.getStringExtra("base"));
		String html = list.getStringExtra("page");
		// Two waypoints 0.005° apart are 0.556 km apart, shown as 0.56 km.
		assertTrue(html, html.contains("Leg 1:<br><p>Direct route: 0.56 km</p>"));
		// 59.9 becomes 54 minutes 0 seconds and 59.905 becomes 54 minutes 18 seconds, in the
		// format shown.
		assertTrue(html, html.contains("<p>(59°54\"00N,10°45\"00E) WP1 59°54\"00N,10°45\"00E</p>"));
		assertTrue(html, html.contains("<p>(59°54\"18N,10°45\"00E) WP2 59°54\"18N,10°45\"00E</p>"));

		ObMap.mUnits = false;
		// The distance is worked out when the route is made, in the units active then. 0.556 km is
		// 0.35 miles, and the list still prints miles after metric units are switched back on.
		shadowOf(mMap).clickMenuItem(R.id.wproute);
		ObMap.mUnits = true;
		shadowOf(mMap).clickMenuItem(R.id.listroute);
		html = shadowOf(mMap).getNextStartedActivity().getStringExtra("page");
		assertTrue(html, html.contains("<p>Direct route: 0.35 miles</p>"));

		// the legs and their points are kept, the distance is not
		stop();
		start();
		assertEquals(2, mMap.mWpOverlay.mPoints.size());
		assertEquals("WP2", mMap.mWpOverlay.mPoints.get(1).getTitle());
		shadowOf(mMap).clickMenuItem(R.id.listroute);
		html = shadowOf(mMap).getNextStartedActivity().getStringExtra("page");
		assertTrue(html, html.contains("Leg 1:<br><p>(59°54\"00N,10°45\"00E) WP1"));
		assertTrue(html, html.contains("WP2 59°54\"18N"));

		// Clearing also empties what a restart would load.
		shadowOf(mMap).clickMenuItem(R.id.mapclear);
		assertTrue(mMap.mWpOverlay.mPoints.isEmpty());
		assertTrue(mMap.mNavOverlay.mNavRoutes.isEmpty());
		stop();
		start();
		assertTrue(mMap.mWpOverlay.mPoints.isEmpty());
		assertTrue(mMap.mNavOverlay.mNavRoutes.isEmpty());
	}

	@Test
	public void tappedWaypointShowsItsDialog() {
		start();
		at(0, 0);
		shadowOf(mMap).clickMenuItem(R.id.wpcurrent);
		ObOverlayItem wp = mMap.mWpOverlay.mPoints.get(0);
		mMap.mMapView.setCenter(wp.getPoint());
		Stand.draw(mMap.mMapView);
		Point p = mMap.mMapView.toPixels(wp.getPoint());
		long t = SystemClock.uptimeMillis() + 10000;
		// A tap 3 px east of the waypoint is close enough to open its dialog.
		mMap.mMapView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x + 3, p.y, 0));
		mMap.mMapView.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x + 3, p.y, 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("WP1", shadowOf(dialog).getTitle());
		assertEquals(wp.getSnippet(), ((TextView) dialog.findViewById(R.id.snippet)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());

		// a tap 100 px south of it is too far, and a diagonal drag is no tap
		t += 1000;
		mMap.mMapView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y + 100, 0));
		mMap.mMapView.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x, p.y + 100, 0));
		t += 1000;
		mMap.mMapView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mMap.mMapView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, p.x + 40, p.y - 40, 0));
		mMap.mMapView.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x + 40, p.y - 40, 0));
		// Neither gesture opened a new dialog.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}
}
