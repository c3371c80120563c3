package no.ob.common.map;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Subclasses must implement drawing, location, orientation and terminate. The tap and touch
 * handlers default to not consuming events.
 */
public abstract class ObBaseOverlay {
	/**
	 * Draw layer
	 * 
	 * @param canvas Device to draw on
	 * @param projection Map to view projection
	 * @param shadow Draw for shadow
	 */
	public abstract void draw(Canvas canvas, IProjection projection, boolean shadow);
	
	/**
	 * Location changed event
	 * 
	 * @param location Coordinates of new location
	 */
	public abstract void locationChanged(ObGeoPoint location);
	
	/**
	 * Orientation changed event
	 * 
	 * @param orientation Compass azimuth in degrees
	 */
	public abstract void orientationChanged(float orientation);
	
	/**
	 * Single tap event
	 * 
	 * @param pt Coordinates of new location
	 * @param mapView Reference to interface
	 * @return True if event was consumed
	 */
	public boolean onShortTap(ObGeoPoint pt, ObMapView mapView) {
		// Default leaves the tap unconsumed; override and return true to claim it.
		return false;
	}

	/**
	 * Double tap event
	 * 
	 * @param pt Coordinates of new location
	 * @param mapView Reference to interface
	 * @return True if event was consumed
	 */
	public boolean onDoubleTap(ObGeoPoint pt, ObMapView mapView) {
		return false;
	}
	
	/**
	 * Long tap event
	 * 
	 * @param pt Coordinates of new location
	 * @param mapView Reference to interface
	 * @return True if event was consumed
	 */
	public boolean onLongTap(ObGeoPoint pt, ObMapView mapView) {
		return false;
	}
	
	/**
	 * Any touch event
	 * 
	 * @param event Touch event to parse
	 * @param mapView Reference to interface
	 * @return True if event was consumed
	 */
	public boolean onTouchEvent(MotionEvent event, ObMapView mapView) {
		// Default ignores raw touch events; overrides receive every MotionEvent passed here.
		return false;
	}	
	
	/**
	 * Terminate event
	 */
	public abstract void terminate();
}
