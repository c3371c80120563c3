/*
 * Points a TileStore at the OpenStreetMap server, caching under an openstreet subfolder, zoom
 * capped at 18.
 */
package no.ob.common.map;

import java.io.File;

public class StreetMapCache extends TileStore {
	private static final String SUPPORT_URL = "http://tile.openstreetmap.org";

	public StreetMapCache(File dir)
	{
		super (new File(dir.getAbsolutePath()+"/openstreet"));
	}

	@Override
	public int getMaxZoom()
	{
		return 18;
	}

	@Override
	protected String getSupportUrl(String def)
	{
		// The base has no trailing slash, so def supplies it, as in "/5/16/9.png".
		return SUPPORT_URL+def;
	}
}
