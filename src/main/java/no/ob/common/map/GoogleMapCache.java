package no.ob.common.map;

import java.io.File;

public class GoogleMapCache extends TileStore {
	private static final String SUPPORT_URL1 = "http://mt1.google.com/vt";
	private static final String SUPPORT_URL2 = "http://mt2.google.com/vt";

	/**
	 * Tile store for Google road maps
	 * @param cacheDir Cache root directory
	 */
	public GoogleMapCache(File cacheDir) {
		super(new File(cacheDir.getAbsolutePath() + "/googlemap"));
	}

	// Maximum zoom level
	@Override
	public int getMaxZoom() {
		return 21;
	}

	// Round-robin among google.com servers
	@Override
	protected String getSupportUrl(String tileDef) {
		// Post-increment alternates servers on each call: even counter values pick mt1 and odd
		// values pick mt2.
		if ((mServerCounter++ & 1) == 0)
			return SUPPORT_URL1 + tileDef;
		else
			return SUPPORT_URL2 + tileDef;
	}
	
	// Google map tile
	@Override
	protected String getTileDef(int zoom, int xtile, int ytile) {
		// Zoom 3, tile (1,0) gives "/x=1&y=0&z=3", which is appended to the chosen server.
		return "/x=" + xtile + "&y=" + ytile + "&z=" + zoom;
	}

	@Override
	public int getMaxLevels() {
		return 5;
	}
}
