package no.ob.common.map;

/**
 * Moves and zooms the map; the Fixing variants keep the given screen point over the same map
 * location.
 */
public interface IMapController {
	/**
	 * Move center of map smoothly to target location
	 * 
	 * @param target New map center
	 */
    public void animateTo(ObGeoPoint target);
    
    /**
     * Set new map zoom level
     * 
     * @param zoomVal Zoom level
     */
    public int setZoom(int zoomVal);
    
	/**
	 * Zoom in
	 * 
	 * @return true if zoom was performed, false if zoom clipped/not performed
	 */
    public boolean zoomIn();
    
	/**
	 * Zoom in while keeping a point fix
	 * 
	 * @param sx Fixed point x
	 * @param sy Fixed point y
	 * @return true if zoom was performed, false if zoom clipped/not performed
	 */
	public boolean zoomInFixing(int sx, int sy);
	
	/**
	 * Zoom out
	 * 
	 * @return true if zoom was performed, false if zoom clipped/not performed
	 */
	public boolean zoomOut();

    /**
     * Zoom out while keeping a point fix
     * 
     * @param sx Fixed point x
     * @param sy Fixed point y
     * @return true if zoom was performed, false if zoom clipped/not performed
     */
    public boolean zoomOutFixing(int sx, int sy);
    
	/**
	 * Span arguments are in millionths of a degree, the same E6 unit as ObGeoPoint coordinates.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6);
	public void stopAnimation(boolean jumpToFinish);
	public void setCenter(ObGeoPoint point);
	public void scrollBy(int x, int y);
	public void showZoom();
}
