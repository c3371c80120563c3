/*
 * Runs the ObMap activity and its ObMapView under Robolectric against the tile server that Stand
 * starts. It checks the pictures drawn, touch handling, location and compass, offline preloading,
 * saved settings, the help pages and the removal of old tiles. start builds the activity through
 * setup, and the after-test hook pauses, stops and destroys it. Map type, zoom, centre and units
 * survive a stop and a new start, which two tests rely on. Drawn output is checked by rendering
 * the view with Stand.draw and reading pixels, and background work is awaited with Stand.waitFor.
 */
package no.ob.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.util.FileUtils;
import no.ob.common.widget.HelpActivity;
import no.ob.stubs.StandInServer;

/**
 * The map screen: tiles from the stand-in, map types, zoom and pan, position and compass, offline
 * preload, units, help, and the view kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ObMapTest {
	private ActivityController<ObMap> mController;
	private ObMap mMap;
	private ObMapView mView;

	@BeforeClass
	public static void server() throws Exception {
		Stand.server();
	}

	private void start() {
		mController = Robolectric.buildActivity(ObMap.class).setup();
		mMap = mController.get();
		mView = mMap.findViewById(R.id.mapView);
	}

	@After
	public void stop() {
		if (mController != null)
			mController.pause().stop().destroy();
	}

	/**
	 * StandInServer.tileColour gives the colour expected from that host's tiles. The pixel a
	 * quarter of the way into the view must come close to it, with Stand.near allowing small
	 * differences.
	 */
	private boolean centreShows(String host) throws InterruptedException {
		int colour = StandInServer.tileColour(host);
		return Stand.waitFor(() -> Stand.near(Stand.draw(mView).getPixel(mView.getWidth() / 4, mView.getHeight() / 4), colour));
	}

	@Test
	public void mapShowsTilesOfTheChosenType() throws Exception {
		start();
		shadowOf(mMap).clickMenuItem(R.id.openstreet);
		assertTrue(centreShows("tile.openstreetmap.org"));
		shadowOf(mMap).clickMenuItem(R.id.opencycle);
		assertEquals(ObMapView.BICYCLE, mView.isMapType());
		assertTrue(centreShows("b.tile.opencyclemap.org"));
		shadowOf(mMap).clickMenuItem(R.id.swedenTopo);
		// Below zoom 6 the Swedish map falls back to world tiles from another host, so zoom 8 is
		// needed to see its own tiles.
		mView.setZoom(8);
		assertTrue(centreShows("ext-webbgis.lansstyrelsen.se"));
	}

	@Test
	public void zoomAndPan() throws Exception {
		start();
		mView.setZoom(5);
		Stand.draw(mView);
		ViewGroup zoom = mMap.findViewById(R.id.zoomControls);
		// Child 1 zooms in and child 0 zooms out.
		zoom.getChildAt(1).performClick();
		assertEquals(6, mView.getZoomLevel());
		zoom.getChildAt(0).performClick();
		assertEquals(5, mView.getZoomLevel());

		// a drag to the right moves the centre west by the pixels dragged
		Stand.draw(mView);
		double lon = mView.getCenterLongitude();
		// Event times run 10 s ahead of the current uptime, and each gesture below starts at least
		// 800 ms after the one before.
		long t = SystemClock.uptimeMillis() + 10000;
		touch(t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(t + 100, MotionEvent.ACTION_MOVE, 164, 100);
		touch(t + 200, MotionEvent.ACTION_UP, 164, 100);
		// At zoom 5 the world is 256 << 5 = 8192 px wide, so the 64 px drag moves the centre 64 ×
		// 360 / 8192 = 2.8125° west.
		assertEquals(lon - 64 * 360.0 / (256 << 5), mView.getCenterLongitude(), 1e-6);

		// a double tap zooms in
		touch(t + 1000, MotionEvent.ACTION_DOWN, 160, 200);
		touch(t + 1050, MotionEvent.ACTION_UP, 160, 200);
		// The second down, 100 ms after the first up at the same spot, zooms in at once, before
		// its own up arrives.
		touch(t + 1150, MotionEvent.ACTION_DOWN, 160, 200);
		assertEquals(6, mView.getZoomLevel());
		touch(t + 1200, MotionEvent.ACTION_UP, 160, 200);

		// a pinch apart zooms in
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		long p = t + 2000;
		pinch(p, MotionEvent.ACTION_DOWN, 1, 150, pp);
		// The pointer index sits in the action's upper bits, so this is the down of the pointer at
		// index 1.
		pinch(p, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 150, pp);
		// The fingers go from 300 px apart to 2 × (150 + 240) = 780 px, 2.6 times as far, and the
		// zoom rises by exactly one level.
		for (int i = 1; i <= 20; i++)
			pinch(p + 20 * i, MotionEvent.ACTION_MOVE, 2, 150 + 12 * i, pp);
		assertEquals(7, mView.getZoomLevel());
	}

	private void touch(long time, int action, float x, float y) {
		mView.onTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/**
	 * Two fingers at the same height, dist pixels either side of x 160.
	 */
	private void pinch(long time, int action, int fingers, float dist, MotionEvent.PointerProperties[] pp) {
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Both fingers share y 200, so the distance between them is twice dist.
		pc[0].x = 160 - dist;
		pc[1].x = 160 + dist;
		pc[0].y = pc[1].y = 200;
		// fingers tells the event how many of the two pointer entries it carries.
		mView.onTouchEvent(MotionEvent.obtain(time, time, action, fingers, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void positionAndCompass() throws Exception {
		SensorManager sm = (SensorManager) Stand.context().getSystemService(Context.SENSOR_SERVICE);
		// The compass is added before start, so it is already there when the activity is set up.
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(compass);
		start();
		mView.setZoom(12);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.91);
		fix.setLongitude(10.74);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) mMap.getSystemService(Context.LOCATION_SERVICE);
		// The fix reaches ObMap.getLocation only after it has been handled, hence the wait.
		shadowOf(lm).simulateLocation(fix);
		Stand.waitFor(() -> ObMap.getLocation() != null);
		assertEquals(59.91, ObMap.getLocation().getLatitude(), 1e-9);
		mView.setCenter(new ObGeoPoint(fix));
		// Centring on the fix puts the position mark on the view's centre pixel, which must show
		// the colour checked here.
		assertEquals(0xff0000ff, Stand.draw(mView).getPixel(mView.getWidth() / 2, mView.getHeight() / 2));

		// the compass needle points up at north and to the left at east
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
				.setValues(new float[] { 90, 0, 0 }).setTimestamp(1).build());
		// An azimuth of 90 is east. With north locked, the map stays unturned and only the needle
		// moves.
		int left = Stand.draw(mView).getPixel(38, 50);
		// The pixel left of the compass centre must have a strong red channel and a weak blue one.
		assertTrue(Integer.toHexString(left), (left & 0xff0000) > 0x800000 && (left & 0xff) < 0x80);
		assertEquals(0, mView.getMapRotation(), 0);

		// with north not locked, the map turns with the compass
		shadowOf(mMap).clickMenuItem(R.id.lcknorth);
		// With the lock off, an azimuth of 45 turns the map by 45°.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass)
				.setValues(new float[] { 45, 0, 0 }).setTimestamp(2).build());
		assertEquals(45, mView.getMapRotation(), 0);

		// both can be turned off
		shadowOf(mMap).clickMenuItem(R.id.location);
		shadowOf(mMap).clickMenuItem(R.id.compass);
		// With both turned off, the centre pixel no longer shows the position mark's colour.
		assertNotEquals(0xff0000ff, Stand.draw(mView).getPixel(mView.getWidth() / 2, mView.getHeight() / 2));
	}

	@Test
	public void offlinePreloadsTheChosenLevels() throws Exception {
		start();
		shadowOf(mMap).clickMenuItem(R.id.openstreet);
		mView.setCenter(new ObGeoPoint(62.5, 6.1));
		mView.setZoom(9);
		shadowOf(mMap).clickMenuItem(R.id.offline);
		// Item 1 preloads the current level and the next one, as the toast and files below show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("2 levels are being preloaded", ShadowToast.getTextOfLatestToast());
		int[] tile = no.ob.common.map.TileStore.latLon2ContainingTileNumber(62.5, 6.1, 9);
		File dir = new File(FileUtils.externalPath("/Android/data/ob/map"), "openstreet");
		// Tile x, y at zoom z covers tiles 2x and 2x + 1 by 2y and 2y + 1 at z + 1. Two of those
		// four are checked, and a zoom-11 tile must be absent.
		File[] files = { new File(dir, "9/" + tile[0] + "/" + tile[1] + ".png"),
				new File(dir, "10/" + (2 * tile[0]) + "/" + (2 * tile[1]) + ".png"),
				new File(dir, "10/" + (2 * tile[0] + 1) + "/" + (2 * tile[1] + 1) + ".png"),
				new File(dir, "11/" + (4 * tile[0]) + "/" + (4 * tile[1]) + ".png") };
		assertTrue(Stand.waitFor(() -> files[0].exists() && files[1].exists() && files[2].exists()));
		assertFalse(files[3].exists());
	}

	@Test
	public void unitsAreKept() throws Exception {
		start();
		// Metric is the default, and the choice is saved under the preference key units.
		assertTrue(ObMap.mUnits);
		shadowOf(mMap).clickMenuItem(R.id.units);
		assertFalse(ObMap.mUnits);
		assertEquals("Imperial", ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mMap).getBoolean("units", true));
		// The restart reads the saved choice back.
		stop();
		start();
		assertFalse(ObMap.mUnits);
	}

	@Test
	public void helpAndAboutPages() throws Exception {
		start();
		Menu menu = new MenuBuilder(mMap);
		mMap.onCreateOptionsMenu(menu);
		assertEquals("Sweden topo", menu.findItem(R.id.swedenTopo).getTitle().toString());
		shadowOf(mMap).clickMenuItem(R.id.help);
		Intent help = shadowOf(mMap).getNextStartedActivity();
		HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The help page is loaded from the app's assets.
		assertEquals("file:///android_asset/help.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.help)).getLastLoadedUrl());
		shadowOf(mMap).clickMenuItem(R.id.about);
		page = Robolectric.buildActivity(HelpActivity.class, shadowOf(mMap).getNextStartedActivity()).setup().get();
		// The about page is loaded as data, with the version written in and no literal VERSION
		// left.
		String about = shadowOf((android.webkit.WebView) page.findViewById(R.id.help)).getLastLoadDataWithBaseURL().data;
		assertTrue(about, about.contains("Version 1.0.0"));
		assertFalse(about.contains("VERSION"));
		menu = new MenuBuilder(page);
		page.onCreateOptionsMenu(menu);
		assertEquals("Print", menu.findItem(R.id.print).getTitle().toString());

		// a mail link on a device without an email app
		shadowOf(page.getApplication()).checkActivities(true);
		// With checkActivities on, starting an intent that no app resolves throws. This checks
		// that the mailto link is still reported as handled.
		android.webkit.WebView web = page.findViewById(R.id.help);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@obmap.example"));
	}

	@Test
	public void viewIsKeptAcrossRestart() throws Exception {
		start();
		shadowOf(mMap).clickMenuItem(R.id.norwayTopo);
		mView.setCenter(new ObGeoPoint(60.1234, 9.8765));
		mView.setZoom(11);
		stop();
		// Type, zoom and centre come back from the first run, the centre within 1e-4 degrees.
		start();
		assertEquals(ObMapView.NORWAYTOPO, mView.isMapType());
		assertEquals(11, mView.getZoomLevel());
		assertEquals(60.1234, mView.getCenterLatitude(), 1e-4);
		assertEquals(9.8765, mView.getCenterLongitude(), 1e-4);
	}

	@Test
	public void oldTilesAreRemovedAfterQuit() throws Exception {
		start();
		File dir = new File(FileUtils.externalPath("/Android/data/ob/map"), "openstreet/3/1");
		dir.mkdirs();
		File old = new File(dir, "1.png");
		File fresh = new File(dir, "2.png");
		FileUtils.makeTextFile(old, "old");
		FileUtils.makeTextFile(fresh, "new");
		// Backdates one tile by 31 days so the clean-up removes it, while the other tile stays
		// fresh.
		old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		shadowOf(mMap).clickMenuItem(R.id.quit);
		assertTrue(mMap.isFinishing());
		stop();
		// Cleared so the after-test hook does not take the ended activity down a second time.
		mController = null;
		// the clean-up starts 27 s after the map is ended
		Thread.sleep(27000);
		assertTrue(Stand.waitFor(() -> !old.exists()));
		assertTrue(fresh.exists());
	}
}
