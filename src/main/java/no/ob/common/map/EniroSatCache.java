package no.ob.common.map;

import java.io.File;

public class EniroSatCache extends TopoCache {
	private static final String SUPPORT_URL = "http://map.eniro.com/geowebcache/service/tms1.0.0/aerial";	

	/**
	 * Tile store for Eniro satellite map
	 * @param cacheDir Cache root directory
	 */
	public EniroSatCache(File cacheDir) {
		// Tiles are kept in an "enirosat" subdirectory, apart from the other stores under the same
		// root.
		super(new File(cacheDir.getAbsolutePath() + "/enirosat"));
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
