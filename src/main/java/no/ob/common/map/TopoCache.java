/*
 * Stores tiles under keys whose row counts up from the bottom: at zoom 3, row 0 becomes 7.
 */
package no.ob.common.map;

import java.io.File;

public class TopoCache extends TileStore {

    public TopoCache(File pCacheDir) {
        super(pCacheDir);
    }

    protected String getTileDef( final int pZoom, final int pX, final int pY) {
        int y = (1 << pZoom) - (pY + 1);
        return "/" + pZoom + "/" + pX + "/" + y + ".png";

    }

}
