package no.ob.map;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.map.TileStore;

/**
 * The program's start (README): ObMap under Robolectric with the stand-in server behind the HTTP
 * proxy. Picks the map type given as -Dmap (a menu id name, openstreet when none), centres on Oslo,
 * waits for the tiles, writes target/obmap.png and prints what the map shows. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class StartObMap {
	@Test
	public void start() throws Exception {
		Stand.server();
		ObMap map = Robolectric.buildActivity(ObMap.class).setup().get();
		String type = System.getProperty("map", "openstreet");
		shadowOf(map).clickMenuItem(R.id.class.getField(type).getInt(null));
		ObMapView view = map.findViewById(R.id.mapView);
		view.setCenter(new ObGeoPoint(59.91, 10.74));
		view.setZoom(Integer.getInteger("zoom", 12));
		View screen = map.getWindow().getDecorView();
		Stand.waitFor(() -> {
			Stand.draw(screen);
			return TileStore.mMode == TileStore.REFRESH;
		});
		// the sea maps' ships come 4 s after the start
		Thread.sleep(5000);
		Stand.idle();
		Bitmap bm = Stand.draw(screen);
		File png = new File("target/obmap.png");
		try (FileOutputStream os = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.printf("ObMap map type %s (%d), centre %.5f, %.5f, zoom %d%n", type, view.isMapType(),
				view.getCenterLatitude(), view.getCenterLongitude(), view.getZoomLevel());
		Point centre = new Point();
		view.getCenterTile(centre);
		TileStore store = TileStore.getInstance(view.isMapType());
		StringBuilder tiles = new StringBuilder();
		int drawn = 0;
		for (int x = centre.x - 3; x <= centre.x + 3; x++) {
			for (int y = centre.y - 4; y <= centre.y + 4; y++) {
				if (store.getCached(view.getZoomLevel(), x, y) != null) {
					tiles.append(" ").append(view.getZoomLevel()).append('/').append(x).append('/').append(y);
					drawn++;
				}
			}
		}
		System.out.println("Tiles drawn (" + drawn + "):" + tiles);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
