package no.ob.common.map;

import java.io.File;

public class GoogleSatCache extends TileStore {
	private static final String SUPPORT_URL1 = "http://mt1.google.com/vt";
	private static final String SUPPORT_URL2 = "http://mt2.google.com/vt";

	/**
	 * Tile store for Google satellite maps
	 * @param cacheDir Cache root directory
	 */
	public GoogleSatCache(File cacheDir) {
		super(new File(cacheDir.getAbsolutePath() + "/googlesat"));
	}

	// Maximum zoom level
	@Override
	public int getMaxZoom() {
		return 21;
	}

	// Round-robin among google.com servers
	@Override
	protected String getSupportUrl(String tileDef) {
		if ((mServerCounter++ & 1) == 0)
			return SUPPORT_URL1 + tileDef;
		else
			return SUPPORT_URL2 + tileDef;
	}
	
	// Google satellite tile
	@Override
	protected String getTileDef(int zoom, int xtile, int ytile) {
		// Zoom 3, tile (2,5) gives "/lyrs=s,r&x=2&y=5&z=3", which is appended to the chosen
		// server.
		return "/lyrs=s,r&x=" + xtile + "&y=" + ytile + "&z=" + zoom;
	}
}
