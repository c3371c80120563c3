package no.ob.common.map;

import java.io.File;

public class BicycleCache extends TileStore {
	private static final String SUPPORT_URL = "http://b.tile.opencyclemap.org/cycle";

	/**
	 * Tile store for bicycle map
	 * @param cacheDir Cache root directory
	 */
	public BicycleCache(File cacheDir) {
		// Tiles go in a "bicycle" subdirectory, so stores sharing one cache root never mix files.
		super(new File(cacheDir.getAbsolutePath() + "/bicycle"));
	}

	@Override
	public int getMaxZoom() {
		return 16;
	}
	
	@Override
	protected String getSupportUrl(String tileDef) {
		return SUPPORT_URL + tileDef;
	}
}
