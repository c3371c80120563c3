package no.ob.common.map;

import java.io.File;

public class EniroSeaCache extends TopoCache {
	private static final String SUPPORT_URL = "http://map.eniro.com/geowebcache/service/tms1.0.0/nautical";	

	/**
	 * Tile store for Eniro sea map
	 * @param cacheDir Cache root directory
	 */
	public EniroSeaCache(File cacheDir) {
		// Tiles are kept in an "enirosea" subdirectory, apart from the other stores under the same
		// root.
		super(new File(cacheDir.getAbsolutePath() + "/enirosea"));
	}

	@Override
	public int getMaxZoom() {
		return 25;
	}
	
	@Override
	protected String getSupportUrl(String tileDef) {
		return SUPPORT_URL + tileDef;
	}
}
