package no.ob.common.map;

import java.io.File;

public class GoogleTerrainCache extends TileStore {
	private static final String SUPPORT_URL1 = "http://mt1.google.com/vt";
	private static final String SUPPORT_URL2 = "http://mt2.google.com/vt";

	/**
	 * Tile store for Google terrain maps
	 * @param cacheDir Cache root directory
	 */
	public GoogleTerrainCache(File cacheDir) {
		super(new File(cacheDir.getAbsolutePath() + "/googletern"));
	}

	// Maximum zoom level
	@Override
	public int getMaxZoom() {
		// Terrain stops at 15, below the 21 used by the road and satellite stores.
		return 15;
	}

	// Round-robin among google.com tile servers
	@Override
	protected String getSupportUrl(String tileDef) {
		// Even counter values use mt1 and odd values use mt2, so successive requests alternate.
		if ((mServerCounter++ & 1) == 0)
			return SUPPORT_URL1 + tileDef;
		else
			return SUPPORT_URL2 + tileDef;
	}

	@Override
	protected String getTileDef(int zoom, int xtile, int ytile) {
		return "/lyrs=t,r&x=" + xtile + "&y=" + ytile + "&z=" + zoom;
	}
}
