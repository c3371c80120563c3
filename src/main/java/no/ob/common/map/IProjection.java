package no.ob.common.map;

import android.graphics.Point;

/**
 * Converts between view pixel coordinates and ObGeoPoint positions, which are held in E6 degrees.
 */
public interface IProjection {
	/**
	 * Convert a point on screen to a GeoPoint on the map
	 * 
	 * @param x Coordinate on view
     * @param y Coordinate on view
	 */
	public ObGeoPoint fromPixels(int x, int y);
	
	/**
	 * Convert a GeoPoint on the map to coordinates on the view
	 * @param geop Coordinates on the map
	 * @return Coordinates on the view
	 */
	public Point toPixels(ObGeoPoint geop);

	/**
	 * Compute # of pixels at equator for given meters
	 * 
	 * @param meters Input meters
	 * @return Pixels at equator
	 */
	public float metersToEquatorPixels(float meters);
}
