/*
 * Picks a tile source by zoom: below 6, two alternating Google servers; from 6 up, a Swedish
 * county map server; all cached under a sweden subfolder.
 */
package no.ob.common.map;

import java.io.File;

public class SwedenTopoCache extends TileStore {
	private static final String SUPPORT_URL = "http://ext-webbgis.lansstyrelsen.se/sverigeslanskarta/";
	private static final int MIN_ZOOM = 6;

	private static final String SUPPORT_URL1 = "http://mt1.google.com/vt";
	private static final String SUPPORT_URL2 = "http://mt2.google.com/vt";

	private int mZoom;

	public SwedenTopoCache(File dir)
	{
		super (new File(dir.getAbsolutePath()+"/sweden"));
	}

	@Override
	protected String getTileDef(int zoom,
							int xtile,
							int ytile)
	{
		// getSupportUrl chooses its server from this, so it must follow getTileDef for the same
		// tile.
		mZoom = zoom;
		String tileDef;
		if (zoom < MIN_ZOOM) {
			// Google
			tileDef = "/x="+xtile+"&y="+ytile+"&z="+zoom;
		}
		else {
			// Sweden
			tile2lon(xtile, zoom);
			tile2lat(ytile, zoom);
			tileDef = "/zoomLevel="+zoom+"&x="+xtile+"&y="+ytile;
		}

		return tileDef;
	}

	@Override
	protected String getSupportUrl(String tileDef)
	{
		String url;
		// An even mServerCounter picks mt1, odd picks mt2; Swedish defs drop their leading slash
		// because that base ends in one.
		if (mZoom < MIN_ZOOM) {
			// Alternate between the google servers
			if ((mServerCounter++ & 1) == 0)
				url = SUPPORT_URL1 + tileDef;
			else
				url = SUPPORT_URL2 + tileDef;
		}
		else
			url = SUPPORT_URL + tileDef.substring(1);

		return url;
	}
}
