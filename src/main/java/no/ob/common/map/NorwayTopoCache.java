package no.ob.common.map;

import java.io.File;

public class NorwayTopoCache extends TileStore {
	private static final String SUPPORT_URL = "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?&layers=topo2";
	private static final String SUPPORT_URL1 = "http://mt1.google.com/vt";
	private static final String SUPPORT_URL2 = "http://mt2.google.com/vt";
	
	private static final int MIN_ZOOM = 6;
	/**
	 * Zoom of the most recent getTileDef call. getSupportUrl reads it, so each tile's two calls
	 * must stay paired.
	 */
	private int mZoom = 1;

	/**
	 * Tile store for Norway map
	 * 
	 * Tiles:
	 * 
	 * Zoom below MIN_ZOOM (Google world map):
	 * http://mt1.google.com/vt/x=0&y=0&z=3
	 * http://mt2.google.com/vt/x=1&y=0&z=3
	 * http://mt1.google.com/vt/x=2&y=0&z=3
	 * ...
	 * 
	 * Zoom from MIN_ZOOM (Norway map):
	 * http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?&layers=topo2&zoom=7&x=33&y=48
	 * http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?&layers=topo2&zoom=10&x=267&y=115
	 * 
	 * @param cacheDir Cache root directory
	 */
	public NorwayTopoCache(File cacheDir) {
		super(new File(cacheDir.getAbsolutePath() + "/norway"));
	}

	// World map tile at low zoom, Norway map tile otherwise
	@Override
	protected String getTileDef(int zoom, int xtile, int ytile) {
		mZoom = zoom;
		// Below zoom 6, tiles come from the Google world map. From 6 up, they come from the
		// Norwegian server.
		if (zoom < MIN_ZOOM)
			// World map
			return "/x=" + xtile + "&y=" + ytile + "&z=" + zoom;
		else
			// Norway map
			return "/&zoom=" + zoom + "&x=" + xtile + "&y=" + ytile;
	}

	// Server chosen by the zoom of the last tile definition
	@Override
	protected String getSupportUrl(String tileDef) {
		if (mZoom < MIN_ZOOM) {
			if ((mServerCounter++ & 1) == 0)
				// Round-robin among Google world map servers
				return SUPPORT_URL1 + tileDef;
			else
				return SUPPORT_URL2 + tileDef;
		} else
			// Norwegian map
			return SUPPORT_URL + tileDef.substring(1);
	}
}
