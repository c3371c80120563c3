/*
 * Checks ObMap's ship and traffic overlays against the server that Stand.server() starts once for
 * the class. Each test calls start() to build ObMap and set the centre and zoom, then picks a map
 * type from the menu; @After tears the activity down. Ships arrive from background work, so
 * assertions poll through Stand.waitFor(), which runs the main looper between checks. ships() and
 * ship() read the ship overlay's points by title. tap() centres the view, draws it so the point
 * has a pixel position, and then sends a touch down and up there. The traffic tests compare drawn
 * pixel colours and the size of the traffic cache.
 */
package no.ob.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.map.ObOverlayItem;
import no.ob.stubs.StandInServer;

/**
 * AIS ships on the sea maps, and traffic tiles, from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShipTest {
	/**
	 * Set by start(). stop() uses mController without a null check, so each test here calls
	 * start() first.
	 */
	private ActivityController<ObMap> mController;
	private ObMap mMap;

	@BeforeClass
	public static void server() throws Exception {
		Stand.server();
	}

	/**
	 * Sets the centre and zoom before any menu click, so the first ship or traffic fetch sees this
	 * view.
	 */
	private void start(double lat, double lng, int zoom) {
		mController = Robolectric.buildActivity(ObMap.class).setup();
		mMap = mController.get();
		mMap.mMapView.setCenter(new ObGeoPoint(lat, lng));
		mMap.mMapView.setZoom(zoom);
	}

	@After
	public void stop() {
		mController.pause().stop().destroy();
	}

	/**
	 * Maps each title to its marker's drawable id, so a ship's marker can be compared by resource
	 * id. If two points had the same title, the later one would win.
	 */
	private Map<String, Integer> ships() {
		Map<String, Integer> ships = new HashMap<String, Integer>();
		for (ObOverlayItem item : mMap.mShipOverlay.mPoints)
			ships.put(item.getTitle(), item.getMarker());
		return ships;
	}

	private void tap(ObGeoPoint point) {
		mMap.mMapView.setCenter(point);
		// Draws the view at its new centre before toPixels(), so the conversion reflects the
		// current view.
		Stand.draw(mMap.mMapView);
		Point p = mMap.mMapView.toPixels(point);
		long t = SystemClock.uptimeMillis() + 10000;
		mMap.mMapView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mMap.mMapView.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	/**
	 * Returns null when no point has that title; the waitFor conditions below rely on this while
	 * ships are still loading.
	 */
	private ObOverlayItem ship(String mmsi) {
		for (ObOverlayItem item : mMap.mShipOverlay.mPoints) {
			if (item.getTitle().equals(mmsi))
				return item;
		}
		return null;
	}

	@Test
	public void shipsInTheViewOnASeaMap() {
		start(59.88, 10.70, 12);
		shadowOf(mMap).clickMenuItem(R.id.opensea);
		// Waits up to 200 rounds of 50 ms for the first poll to fill the overlay.
		assertTrue(Stand.waitFor(() -> !ships().isEmpty()));
		Map<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("257000100", R.drawable.redmoored);
		expected.put("257000200", R.drawable.greenship);
		expected.put("257000300", R.drawable.blueship);
		// Equality with the whole map also checks that no other ship lies in this view.
		assertEquals(expected, ships());

		// a tap on a ship loads its details
		ObOverlayItem ship = ship("257000300");
		// The tap fetches the ship's details. The condition that follows waits until the dialog
		// shows and has its snippet view.
		tap(ship.getPoint());
		assertTrue(Stand.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.snippet) != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		String details = ((TextView) dialog.findViewById(R.id.snippet)).getText().toString();
		// Only the start of the text is fixed, so the check uses startsWith().
		assertTrue(details, details.startsWith("Name: Nordic Star\nSpeed,bearing:    8kt,  200dg\nD/W/L:9.1m, 25m, 150m\nCallSign: LAQZ5\nDest.: Rotterdam"));
		dialog.dismiss();

		// a ship that the service does not know
		ObGeoPoint nowhere = new ObGeoPoint(59.95, 10.75);
		// An item whose title the server has no details for; tapping it should show a toast
		// instead of a dialog.
		mMap.mShipOverlay.add(new ObOverlayItem(nowhere, "999999999", "(x)\n1/2\nx, y\n1.1.2025 00:00", R.drawable.greenship, 1, 2));
		tap(nowhere);
		assertTrue(Stand.waitFor(() -> "No ship information found".equals(ShadowToast.getTextOfLatestToast())));

		// off the sea maps the polling stops and the ships go
		shadowOf(mMap).clickMenuItem(R.id.openstreet);
		// Switching to a street map clears the ship overlay and turns its marking off.
		assertTrue(Stand.waitFor(() -> ships().isEmpty()));
		assertFalse(mMap.mShipOverlay.isMarking());
	}

	@Test
	public void shipWithoutMetadataShowsItsName() {
		start(59.80, 10.60, 10);
		shadowOf(mMap).clickMenuItem(R.id.eniroSea);
		// The eniroSea map type also polls ships.
		assertTrue(Stand.waitFor(() -> ship("257000400") != null));
		Map<String, Integer> ships = ships();
		assertEquals(R.drawable.yellowship, (int) ships.get("257000400"));
		assertEquals(R.drawable.redship, (int) ships.get("257000500"));
		assertFalse("Bergen is out of view", ships.containsKey("258000600"));
		tap(ship("257000400").getPoint());
		assertTrue(Stand.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.snippet) != null));
		String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.snippet)).getText().toString();
		// With no metadata, the details hold only the name and the speed and bearing, followed by
		// a validity line.
		assertTrue(details, details.startsWith("Name: Fjordline\nSpeed,bearing:   15kt,  190dg\nValid pr. "));
	}

	@Test
	public void aShipThatCannotBeReadLeavesTheOthersOnTheMap() {
		start(63.44, 10.40, 12);
		shadowOf(mMap).clickMenuItem(R.id.eniroSea);
		// Waits until this ship is loaded, then compares the drawn map with the blueship marker's
		// centre pixel.
		assertTrue(Stand.waitFor(() -> ship("259000700") != null));
		Bitmap marker = BitmapFactory.decodeResource(mMap.getResources(), R.drawable.blueship);
		int blue = marker.getPixel(marker.getWidth() / 2, marker.getHeight() / 2);
		assertTrue(Stand.waitFor(() -> {
			Bitmap bm = Stand.draw(mMap.mMapView);
			Point p = mMap.mMapView.toPixels(ship("259000700").getPoint());
			// near() allows 8 per channel, and the loop draws the map again on each try until the
			// marker's colour appears at the ship's pixel.
			return Stand.near(bm.getPixel(p.x, p.y), blue);
		}));
	}

	@Test
	public void noShipsAtZoomNine() {
		start(59.88, 10.70, 9);
		shadowOf(mMap).clickMenuItem(R.id.opensea);
		// A condition that is never true makes waitFor run the looper for the full ten seconds, so
		// any poll would have had time to finish before the empty check.
		Stand.waitFor(() -> false);
		assertTrue(ships().isEmpty());
	}

	@Test
	public void trafficTilesAboveZoomNine() throws Exception {
		start(59.91, 10.74, 10);
		ObMapView view = mMap.mMapView;
		// The colour the server gives tiles for this host; a drawn pixel of that colour shows that
		// a traffic tile is on the map.
		int traffic = StandInServer.tileColour("maps.google.com");
		shadowOf(mMap).clickMenuItem(R.id.traffic);
		assertTrue(Stand.waitFor(() -> Stand.near(Stand.draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2 + 20), traffic)));
		// far away, one view's worth of tiles is kept
		view.setCenter(new ObGeoPoint(63.44, 10.40));
		// Draws at the new centre before update(), so the cache is trimmed to the tiles of this
		// view.
		Stand.draw(view);
		mMap.mTrafficOverlay.update();
		assertEquals(9, mMap.mTrafficOverlay.mTrafficCache.size());
		// At zoom 9 the traffic tile is no longer drawn at that pixel.
		view.setZoom(9);
		assertFalse(Stand.near(Stand.draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2 + 20), traffic));
		// A second click on the traffic menu item turns the overlay off again.
		shadowOf(mMap).clickMenuItem(R.id.traffic);
	}

	@Test
	public void trafficStopsAfterAQuickZoom() throws Exception {
		start(59.91, 10.74, 10);
		shadowOf(mMap).clickMenuItem(R.id.traffic);
		// the new zoom's thread takes over from the waiting one, and stops with the overlay
		mMap.mMapView.setZoom(11);
		// Drawing at the new zoom starts that zoom's fetch; the 300 ms sleep gives its thread time
		// to start before terminate().
		Stand.draw(mMap.mMapView);
		Thread.sleep(300);
		mMap.mTrafficOverlay.terminate();
		Thread.sleep(6000);
		// Six seconds after terminate(), the cache is still empty, so no fetch thread has added
		// tiles since the overlay stopped.
		assertTrue(mMap.mTrafficOverlay.mTrafficCache.isEmpty());
	}
}
