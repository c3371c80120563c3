/*
 * Checks two things: the status line of the GPS satellites screen, and the Earth helpers that turn
 * a distance and bearing into a position and degrees into text. status() starts a
 * SatelliteActivity from a given intent and checks that it shows "No position yet". It then feeds
 * one fix through the shadow LocationManager, runs the main looper and returns the new text. The
 * first test gets that intent from ObMap's menu and calls status() again after turning the "units"
 * preference off. The second test calls the Earth and ObGeoPoint methods directly and needs no
 * activity.
 */
package no.ob.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ZoomControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.map.utils.Earth;

/**
 * The GPS satellites screen, and the earth geometry that places the satellites.
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteTest {
	/**
	 * Each call builds a new SatelliteActivity, so a preference changed between calls is read by
	 * the new instance and not by one built before the change.
	 */
	private static String status(Intent intent, Location fix) {
		ActivityController<SatelliteActivity> c = Robolectric.buildActivity(SatelliteActivity.class, intent).setup();
		TextView status = c.get().findViewById(R.id.status);
		assertEquals("No position yet", status.getText().toString());
		shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Drains the main looper so any work the fix queued there has run before the text is read.
		Stand.idle();
		// not stopped: its onStop meets the host's refusal of the GpsStatus API too
		return status.getText().toString();
	}

	@Test
	public void statusLineShowsFixesInBothUnits() {
		ActivityController<ObMap> map = Robolectric.buildActivity(ObMap.class).setup();
		shadowOf(map.get()).clickMenuItem(R.id.gpssat);
		// The menu click only records the intent. Taking it back here lets status() start
		// SatelliteActivity with the same intent, extras included, that ObMap built.
		Intent intent = shadowOf(map.get()).getNextStartedActivity();
		assertEquals(SatelliteActivity.class.getName(), intent.getComponent().getClassName());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(59.9139);
		fix.setLongitude(10.7522);
		fix.setAltitude(100);
		fix.setAccuracy(5);
		// 59.9139 degrees is 59° plus 0.9139 × 60 = 54.834 minutes, and 0.834 × 60 = 50.04
		// seconds, which prints as 50.
		assertEquals("pos:(59°54\"50N,10°45\"08E, height 58 m) accuracy 5 m", status(intent, fix));
		// commit() writes before it returns, so the next activity built in status() already finds
		// units off.
		PreferenceManager.getDefaultSharedPreferences(map.get()).edit().putBoolean("units", false).commit();
		// With units off, both lengths are in feet: the 5 m accuracy becomes 5 / 0.3048 = 16.4,
		// shown as 16.
		assertEquals("pos:(59°54\"50N,10°45\"08E, height 191 ft) accuracy 16 ft", status(intent, fix));
		SatelliteActivity sat = Robolectric.buildActivity(SatelliteActivity.class, intent).setup().get();
		((ZoomControls) sat.findViewById(R.id.zoomControls)).getChildAt(1).performClick();
		assertEquals(4, ((ObMapView) sat.findViewById(R.id.mapView)).getZoomLevel());
		// Without altitude and accuracy, the status line keeps only the position part.
		fix.removeAltitude();
		fix.removeAccuracy();
		assertEquals("pos:(59°54\"50N,10°45\"08E)", status(intent, fix));
		map.pause().stop().destroy();
	}

	@Test
	public void earthGeometry() {
		// 100 km due east of Oslo, and due north
		ObGeoPoint east = Earth.findPosition(100, 59.9, 10.75, 90);
		// At 59.9° a degree of longitude is about 111.32 × cos(59.9°) ≈ 55.8 km, so 100 km east
		// adds about 1.79° to 10.75. The latitude ends slightly lower because a path that starts
		// due east on a sphere bends toward the equator.
		assertEquals(12.54, east.getLongitudeE6() / 1E6, 0.01);
		assertEquals(59.89, east.getLatitudeE6() / 1E6, 0.01);
		ObGeoPoint north = Earth.findPosition(100, 59.9, 10.75, 0);
		// Due north, the whole 100 km goes into latitude: 100 / 40075 × 360 ≈ 0.898 degrees on a
		// circumference of 40075 km.
		assertEquals(59.9 + 100 / 40075.0 * 360, north.getLatitudeE6() / 1E6, 1e-4);
		assertEquals(10.75, north.getLongitudeE6() / 1E6, 1e-6);
		ObGeoPoint west = Earth.findPosition(100, 59.9, -10.75, 270);
		// West from a negative longitude mirrors the eastward case.
		assertEquals(-12.54, west.getLongitudeE6() / 1E6, 0.01);

		// overhead the satellite is right above; at the horizon far off
		assertEquals(0, Earth.findDistance(90), 0);
		// The distance falls as the elevation rises: 0 when the elevation is 90 and 8452 when it
		// is 0.
		assertTrue(Earth.findDistance(0) > Earth.findDistance(45));
		assertEquals(8452, Earth.findDistance(0), 1);

		assertEquals("59°54\"50", Earth.degreeDecimalConvert(59.9139));
		assertEquals("10°00\"00", Earth.degreeDecimalConvert(10));
		// 0.99999 degrees is 59.9994 minutes. Its 59.96 seconds round to 60, which carries into
		// the minutes and then into the degrees, giving 11°00'00.
		assertEquals("11°00\"00", Earth.degreeDecimalConvert(10.99999));
		// A negative value keeps its sign: 0.8568 × 60 = 51.408 minutes, and 0.408 × 60 = 24.48
		// seconds, which prints as 24.
		assertEquals("-33°51\"24", Earth.degreeDecimalConvert(-33.8568));
		// The reverse conversion: 59 + 54/60 + 50.04/3600 = 59.9139.
		assertEquals(59.9139, Earth.degreeMinSecConvert("59\"54'50.04"), 1e-6);
		try {
			// A plain decimal without the degree and minute separators is rejected with
			// IllegalArgumentException.
			Earth.degreeMinSecConvert("59.9139");
			fail();
		} catch (IllegalArgumentException e) {
		}

		// a point from degrees, minutes and seconds; the side of a line 0.06 degrees long
		ObGeoPoint dms = new ObGeoPoint(new String[] { "60", "0" }, new String[] { "10", "30", "36" });
		// The string arrays are degrees, minutes and optional seconds. Here 60 and 0 give exactly
		// 60°, which is 60000000 in microdegrees.
		assertEquals(60000000, dms.getLatitudeE6());
		// 10 + 30/60 + 36/3600 = 10.51°.
		assertEquals(10510000, dms.getLongitudeE6());
		// The int constructor takes microdegrees. The point lies 0.05° north of a line that runs
		// 0.06° east along the equator, and side() reports 1 for it.
		assertEquals(1, new ObGeoPoint(50000, 0).side(new ObGeoPoint(0, 0), new ObGeoPoint(0, 60000)));
	}
}
