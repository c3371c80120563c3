package no.ob.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.ob.common.map.ObMapView;
import no.ob.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ObMapTest {
	@BeforeClass
	public static void server() throws Exception {
		Stand.server();
	}

	@Test
	public void mapShowsTilesOfTheStandIn() throws Exception {
		ObMap map = Robolectric.buildActivity(ObMap.class).setup().get();
		shadowOf(map).clickMenuItem(R.id.openstreet);
		ObMapView view = map.findViewById(R.id.mapView);
		int colour = StandInServer.tileColour("tile.openstreetmap.org");
		System.out.println("size " + view.getWidth() + "x" + view.getHeight());
		assertTrue(Stand.waitFor(() -> (Stand.draw(view).getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xffffff) == colour));
	}
}
