package no.ob.common.map;

import java.io.File;

public class EniroLandCache extends TopoCache {
	private static final String SUPPORT_URL = "http://map.eniro.com/geowebcache/service/tms1.0.0/map";	

	/**
	 * Tile store for Eniro world map
	 * @param cacheDir Cache root directory
	 */
	public EniroLandCache(File cacheDir) {
		// Tiles are kept in an "enirolnd" subdirectory, apart from the other stores under the same
		// root.
		super(new File(cacheDir.getAbsolutePath() + "/enirolnd"));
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
