/*
 * Downloads from its own tile server, keeps files in a "transp" subfolder of the given cache root,
 * and stops zoom at 15.
 */
package no.ob.common.map;

import java.io.File;

public class TransportCache extends TileStore
{
	private static final String SUPPORT_URL = "http://tile.memomaps.de/tilegen";

	public TransportCache(File pCacheDir) {
		super(new File(pCacheDir.getAbsolutePath() + "/transp"));
	}

	@Override
	public int getMaxZoom() { return 15; }

	@Override
	protected String getSupportUrl(final String pTileDef) {
		return SUPPORT_URL + pTileDef;
	}


}
