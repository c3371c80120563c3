/*
 * Points a TileStore at the OpenTopoMap server, caching tiles under an opentopo subfolder and
 * capping zoom at 17.
 */
package no.ob.common.map;

import java.io.File;

public class OpenTopoCache extends TileStore {
	private static final String SUPPORT_URL = "https://tile.opentopomap.org/";

	public OpenTopoCache(File dir) {
		super(new File(dir.getAbsolutePath() + "/opentopo"));
	}

	@Override
	public int getMaxZoom() {
		return 17;
	}

	@Override
	protected String getSupportUrl(String tileDef) {
		return SUPPORT_URL + tileDef;
	}
}
