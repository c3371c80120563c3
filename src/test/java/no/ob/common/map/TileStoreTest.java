/*
 * Checks how TileStore builds the URL for each map type, how its bitmap cache evicts tiles, and
 * the Mercator conversions in TileStore and ObMapView. The URL checks go through getInstance,
 * getTileDef and getSupportUrl for one tile: x 542, y 297 at zoom 10. That is the tile holding
 * latitude 59.91, longitude 10.75, which the conversion test also checks. Static state carries
 * over between tests: the server counter, the display size and the current store instance.
 */
package no.ob.common.map;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the map rests on: each store's tile key and URL, and the Mercator conversions.
 */
@RunWith(RobolectricTestRunner.class)
public class TileStoreTest {
	/**
	 * Builds the URL the same way the map does: the store for the type turns zoom and tile numbers
	 * into a tile definition, then turns that definition into a URL.
	 */
	private static String url(int type, int zoom, int x, int y) {
		TileStore store = TileStore.getInstance(type);
		return store.getSupportUrl(store.getTileDef(zoom, x, y));
	}

	@Test
	public void eachStoreHasItsKeyAndUrl() {
		// Only Google URLs move this counter, and their host number alternates mt1, mt2, mt1 in
		// call order. Resetting it fixes the expected hosts, so reordering or adding Google
		// assertions changes which host each one expects.
		TileStore.mServerCounter = 0;
		assertEquals("http://mt1.google.com/vt/x=542&y=297&z=10", url(ObMapView.GOOGLEMAP, 10, 542, 297));
		assertEquals("http://mt2.google.com/vt/lyrs=t,r&x=542&y=297&z=10", url(ObMapView.GOOGLETERRAIN, 10, 542, 297));
		assertEquals("http://mt1.google.com/vt/lyrs=s,r&x=542&y=297&z=10", url(ObMapView.GOOGLESAT, 10, 542, 297));
		assertEquals("http://tile.openstreetmap.org/10/542/297.png", url(ObMapView.OPENSTREET, 10, 542, 297));
		assertEquals("http://tiles.openseamap.org/seamark/10/542/297.png", url(ObMapView.OPENSEA, 10, 542, 297));
		// Eniro counts rows from the bottom: 1024 - 297 - 1
		assertEquals("http://map.eniro.com/geowebcache/service/tms1.0.0/map/10/542/726.png", url(ObMapView.ENIROLAND, 10, 542, 297));
		assertEquals("http://map.eniro.com/geowebcache/service/tms1.0.0/nautical/10/542/726.png", url(ObMapView.ENIROSEA, 10, 542, 297));
		assertEquals("http://map.eniro.com/geowebcache/service/tms1.0.0/aerial/10/542/726.png", url(ObMapView.ENIROSAT, 10, 542, 297));
		assertEquals("http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?&layers=topo2&zoom=10&x=542&y=297", url(ObMapView.NORWAYTOPO, 10, 542, 297));
		assertEquals("http://tile.memomaps.de/tilegen/10/542/297.png", url(ObMapView.TRANSPORT, 10, 542, 297));
		assertEquals("http://b.tile.opencyclemap.org/cycle/10/542/297.png", url(ObMapView.BICYCLE, 10, 542, 297));
		// The Sweden topo type gets its own subclass of the store.
		assertTrue(TileStore.getInstance(ObMapView.SWEDENTOPO) instanceof SwedenTopoCache);
		assertEquals("http://ext-webbgis.lansstyrelsen.se/sverigeslanskarta/zoomLevel=10&x=542&y=297", url(ObMapView.SWEDENTOPO, 10, 542, 297));
		// below zoom 6 the Norwegian and Swedish maps take Google's world map
		assertEquals("http://mt2.google.com/vt/x=8&y=4&z=4", url(ObMapView.NORWAYTOPO, 4, 8, 4));
		assertEquals("http://mt1.google.com/vt/x=8&y=4&z=4", url(ObMapView.SWEDENTOPO, 4, 8, 4));
	}

	@Test
	public void theCacheKeepsTheTilesInUse() {
		// Sets the display size, a static shared with the other tests, before the stores below are
		// fetched.
		TileStore.setDisplay(new Point(0, 0));
		// Fetching the OPENSEA store next replaces this OPENSTREET one, and its finalizer is then
		// called by hand below.
		TileStore old = TileStore.getInstance(ObMapView.OPENSTREET);
		TileStore store = TileStore.getInstance(ObMapView.OPENSEA);
		Bitmap fresh = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		// a replaced store's finalizer leaves the new store's tiles alone
		store.put("/1/0/0.png", Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));
		old.finalize();
		assertFalse(store.tileCache.get("/1/0/0.png").isRecycled());
		// after a clear, the oldest of the new tiles goes first when the 23 are full
		store.clear();
		Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		store.put("/9/1/0.png", first);
		// fresh reuses the key of the tile put before the clear.
		store.put("/1/0/0.png", fresh);
		// Keys i = 2..24 add 23 more tiles, so 25 puts follow the clear. The first tile must then
		// be recycled, while fresh, put right after it, must not be.
		for (int i = 2; i <= 24; i++)
			store.put("/9/" + i + "/0.png", Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));
		assertTrue(first.isRecycled());
		assertFalse(fresh.isRecycled());
	}

	@Test
	public void mercatorConversions() {
		// x = (10.75 + 180) / 360 × 1024 = 542.6, and y = (1 − ln(tan φ + sec φ) / π) / 2 × 1024 =
		// 297.9 at φ = 59.91°. Both are cut down to whole tile numbers.
		assertArrayEquals(new int[] { 542, 297 }, TileStore.latLon2ContainingTileNumber(59.91, 10.75, 10));
		// The point 0,0 sits on the corner of the four zoom-1 tiles and counts in the south-east
		// one: 180 / 360 × 2 = 1 on both axes.
		assertArrayEquals(new int[] { 1, 1 }, TileStore.latLon2ContainingTileNumber(0, 0, 1));
		assertEquals(1024, ObMapView.yPos(0, 2048));
		// The same y fraction as above, 0.2909, times a 2048-pixel world gives 595.7, which is cut
		// to 595.
		assertEquals(595, ObMapView.yPos(59.91, 2048));
		assertEquals(0, ObMapView.xPos(-180, 2048));
		assertEquals(1024, ObMapView.xPos(0, 2048));
		TileStore store = TileStore.getInstance(ObMapView.OPENSTREET);
		// tile2lon(1, 1) = 1/2 × 360 − 180 = 0, and tile2lat(0, 1) is the northern edge of the
		// Mercator map, about 85.0511°.
		assertEquals(0, store.tile2lon(1, 1), 1e-9);
		assertEquals(85.0511, store.tile2lat(0, 1), 1e-4);
		// a tile's north-west corner lies in that tile
		int[] tile = TileStore.latLon2ContainingTileNumber(store.tile2lat(297, 10) - 1e-9, store.tile2lon(542, 10) + 1e-9, 10);
		assertArrayEquals(new int[] { 542, 297 }, tile);
	}
}
