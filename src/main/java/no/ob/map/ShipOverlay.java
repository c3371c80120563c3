package no.ob.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import no.ob.common.map.IProjection;
import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.map.ObOverlayItem;
import no.ob.common.util.NetUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overlay to show ships.
 */
public class ShipOverlay extends WpOverlay {

	/**
	 * Polling thread started by startUpdate. It is null when no loop is running, and the thread
	 * sets it back to null itself when it sees marking switched off.
	 */
	private Thread mTask;

	/**
	 * Standard constructor.
	 */
	public ShipOverlay(Context context) {
		super(context);
	}
    
	// ***
	// Overridden methods 
	// ***
	/**
	 * Overridden method to display points.
	 */
	@Override
	public void draw(Canvas canvas, IProjection projection, boolean shadow) {
		// Nothing is drawn while marking is off or while mCritical shows the list is being scanned
		// or rebuilt.
		if ((mMark) && (!mCritical)) {
			// Half the marker side in pixels. With a scale of 2 this is 28, so each marker fills a
			// 56 by 56 pixel square centred on its point.
			int msize = 14 * ObMapView.getScale();
			// Copy of the list to avoid concurrent modification while drawing
			ArrayList<ObOverlayItem> pp = new ArrayList<ObOverlayItem>();
			pp.addAll(mPoints);
			/*
			 * Draws the ship markers rotated by their bearing.
			 */
			for (ObOverlayItem item : pp) {
				Point p = projection.toPixels(item.getPoint());
				Drawable marker = getContext().getResources().getDrawable(item.getMarker());
				marker.setBounds(p.x-msize, p.y-msize, p.x+msize, p.y+msize);
	        	canvas.save();
	        	// Rotates about the marker centre by bearing minus 90. A bearing of 90 therefore
	        	// draws the drawable unrotated. save/restore keeps one marker's rotation from
	        	// carrying over to the next.
	        	canvas.rotate(item.getAngle()-90, p.x, p.y);
		    	marker.draw(canvas);
	        	canvas.restore();
			}
		}
	}
	
	/**
     * Overridden method to provide display of ship info if ship tapped on.
	 */
	@Override
	public boolean onShortTap(ObGeoPoint p, ObMapView mapView) {
		boolean on = false;
		ObOverlayItem res = null;
		// Starting at the largest double means the first item always becomes the nearest
		// candidate. An empty list leaves res null.
		double sqd = Double.MAX_VALUE;
		mCritical = true;
		for (ObOverlayItem item : mPoints) {
			double td = p.squareDistance(item.getPoint());
			if(td < sqd) {
				sqd = td;
				res = item;
			}
		}
		mCritical = false;
		// Only the nearest ship within a squared map distance of 2000 opens the info task.
		// Otherwise the tap is not consumed.
		if ((res != null) && (mMapView.SqDistance(res.getPoint(), p) < 2000)) {
			ObOverlayItem[] metas = { res };
		    ShipTask tsk = new ShipTask();
			tsk.execute(metas);
			on = true;
		}
		return on;
	}
    
	// ***
	// Public methods 
	// ***
	/**
	 * Retrieves the ship name from shipfinder.co.
	 * 
	 * @param shipMMSI the mmsi of the ship
	 * @param item the ship item
	 * @return ship information string
	 */
	public String getShipName(String shipMMSI, ObOverlayItem item) throws JSONException, IOException {
		// get info from shipfinder.co
		String content = NetUtils.get("http://shipfinder.co/endpoints/shipName.php?mmsi="+shipMMSI);
		JSONObject jObject = new JSONObject(content);
		String s = item.getSnippet();
		// Keeps the text after the last newline of the snippet. For items built by fillShips this
		// is the timestamp line, and for a ship shown before it follows "Valid pr. ". A snippet
		// without a newline is kept whole.
		String ss = s.substring(s.lastIndexOf('\n')+1).replace("Valid pr. ", "");
		return String.format("Name: %s\nSpeed,bearing: %4.0fkt, %4.0fdg\nValid pr. %s", jObject.getString("name"), item.getSpeed(), item.getAngle(), ss);
	}
	
	/**
	 * Retrieves ship meta information from shipfinder.co.
	 * 
	 * @param shipMMSI the mmsi of the ship
	 * @param item the ship item
	 * @return ship meta information string
	 */
	public String getShipMeta(String shipMMSI, ObOverlayItem item) throws JSONException, IOException {
		// get info from shipfinder.co
		String content = NetUtils.get("http://shipfinder.co/endpoints/shipMetaData.php?mmsi="+shipMMSI);
		JSONObject jObject = new JSONObject(content);
		JSONObject ship = jObject.getJSONObject("ship");
		String name = ship.getString("name");
		String draft = ship.getString("draft");
		String width = ship.getString("width");
		String len = ship.getString("len");
		String callsign = ship.getString("callsign");
		String dest = ship.getString("dest");
		String eta = ship.getString("eta");
		String s = item.getSnippet();
		String ss = s.substring(s.lastIndexOf('\n')+1).replace("Valid pr. ", "");
		return String.format("Name: %s\nSpeed,bearing: %4.0fkt, %4.0fdg\n", name, item.getSpeed(), item.getAngle())+
		       String.format("D/W/L:%sm, %sm, %sm\nCallSign: %s\nDest.: %s\nEta: %s\nValid pr. %s", draft, width, len, callsign, dest, eta, ss);
	}
	
	/**
	 * Starts ship updating every 2 mins.
	 */
	private void startUpdate() {
		// Only one polling thread may run. The old one clears the ships and exits when
		// interrupted.
		if (mTask != null) {
			mTask.interrupt();
		}
		mTask = new Thread() {
	        @Override  
	        public void run() {
        		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	            try {  
	            	// initial delay before the first update
	                sleep(4000);
	            } catch (InterruptedException e) {  
	            	ShipOverlay.this.clear();
	            	return;
	            }
	            while (true) {  
	            	// Marking is checked before every poll, so switching it off ends the loop
	            	// within one cycle.
	            	if (!mMark) { 
	            		mTask = null;
	            		break; 
	            	}
                    try {  
		            	// Ships are fetched only above zoom 9. At zoom 9 or lower the overlay is
		            	// emptied instead. A failed poll shows the ships read so far and is tried
		            	// again after the next wait.
		            	if (mMapView.getZoomLevel() > 9) {
		            		fillShips();
		            	}
		            	else {
		            		ShipOverlay.this.clear();
		            	}
						mMapView.postInvalidate();
					} 
	    			catch (Exception e) {
	    				mCritical = false;
	    			}
	            	
	                try {  
	                	// Two minutes between polls. An interrupt during the wait clears the ships
	                	// and ends the thread.
	                	sleep(120000);
	                } catch (InterruptedException e) {  
	                	ShipOverlay.this.clear();
	                	break;
	                }  
	            }  
	        }  
        };  
        mTask.start();
	}
	
	/**
	 * Retrieves ships from shipfinder.co within current map bounds.
	 */
	protected void fillShips() throws URISyntaxException, IOException, JSONException {
		double centerLat = mMapView.getCenterLatitude();
		double centerLng = mMapView.getCenterLongitude();
		// get size of bounding box to see
		int zoom = mMapView.getZoomLevel();
		// Half-width of the box in degrees, used for both latitude and longitude. Zoom 10 gives
		// 360/1024 ≈ 0.35, so the box is about 0.7 degrees across, centred on the map.
		float cover = 360.0f / (1 << zoom);
		// get info from shipfinder.co
		String content = NetUtils.get("http://shipfinder.co/endpoints/shipDeltaUpdate.php?bounds="+(centerLat-cover)
				  +","+(centerLng-cover)+","+(centerLat+cover)+","+(centerLng+cover));
		JSONObject jObject = new JSONObject(content);
		JSONObject ships = jObject.getJSONObject("ships");
		// Replace the current ships
        this.clear();
		// Set after clear() so draw skips the list while it is being refilled.
		mCritical = true;
		Iterator<?> it = ships.keys();
		while (it.hasNext()) {
			String shipMMSI = (String) it.next();
			JSONArray shipInfo = ships.getJSONArray(shipMMSI);
			// Each entry is an array of strings: latitude, longitude, speed, bearing, type, status
			// and time in epoch seconds.
			String latitude = (String) shipInfo.get(0);
			String longitude = (String) shipInfo.get(1);
			String speed = (String) shipInfo.get(2);
			String bearing = (String) shipInfo.get(3);
			String type = (String) shipInfo.get(4);
			String status = (String) shipInfo.get(5);
			long dd = Long.parseLong((String) shipInfo.get(6));
			Date d = new Date(1000L*dd);
			double lat = Double.parseDouble(latitude);
			double lng = Double.parseDouble(longitude);
			float fSpeed = 0;
			float fBearing = 0;
			// If speed cannot be parsed, both speed and bearing stay 0. The item then gets the
			// moored marker and no rotation offset beyond the fixed -90.
			try {
				fSpeed = Float.parseFloat(speed);
				fBearing = Float.parseFloat(bearing);
			} catch (Exception e) { }
			// Degrees are scaled to integer microdegrees, so 59.9 becomes 59900000.
			ObGeoPoint gp = new ObGeoPoint((int)(1E6*lat) , (int)(1E6*lng));
			// Date counts years from 1900 and months from 0, hence the +1900 and +1.
			String info = String.format("(%s)\n%s/%s\n%s, %s\n%d.%02d.%d %02d:%02d", 
			  							 gp.toLocationString(), speed, bearing, type, status, 
			  							 d.getDate(), d.getMonth()+1, d.getYear()+1900, d.getHours(), d.getMinutes());
			add(new ObOverlayItem(gp, shipMMSI, info, getShipDrawable(fSpeed), fSpeed, fBearing));
		}
		mCritical = false;
	}

	/**
	 * Returns proper drawable depending on speed.
	 * @param speed current speed of the ship
	 * @return proper drawable
	 */
	private int getShipDrawable(float speed) {
		// Marker by speed: below 0.2 moored, below 5 green, below 10 blue, below 20 yellow, and 20
		// or more red.
		return (speed < 0.2) ? R.drawable.redmoored :
		  	   (speed < 5) ? R.drawable.greenship :
		       (speed < 10) ? R.drawable.blueship :
		       (speed < 20) ? R.drawable.yellowship :
		       R.drawable.redship;
	}

	// ***
	// ObControl implementation 
	// ***
	/**
	 * Stops overlay and clears content.
	 */
	@Override
	public void terminate() {
		if (mTask != null) {
			mTask.interrupt();
		}
		mark(false);
		clear();
	}
	
	/**
	 * Overridden method to start or stop ships.
	 */
	@Override
	public void mark(boolean mark) {
		mMark = mark;
		if (mMark) {
			startUpdate();
		}
		else {
			if (mTask != null) {
				mTask.interrupt();
			}
		}
	}

	/**
	 * Looks up the details of one tapped ship off the UI thread and shows them in a dialog. Only
	 * params[0] is used.
	 */
	class ShipTask extends AsyncTask<ObOverlayItem, Void, String> {
			    
		private ObOverlayItem mItem;
		ProgressDialog mDialog = new ProgressDialog(mContext);

	    /**
	     * Shows a wait dialog.
	     */
		@Override
	    protected void onPreExecute() {
	        mDialog.setTitle("Load ship ...");
	        mDialog.show();
	    }
	 
	    /**
	     * Retrieves ship info from shipfinder.co.
	     * 
	     * @param params the ship item to look up
	     */
	    @Override
	    protected String doInBackground(ObOverlayItem... params) {
	       	String shipMeta;
			try {
				// Looper.prepare throws if the worker thread already has a looper, as happens when
				// a pooled thread is reused. That case is only logged.
				Looper.prepare();
			} catch (Exception e) {
	    		Log.e(getClass().getName(), "getmeta looper: "+e.getMessage(), e);
			}
	       	mItem = params[0];
			try {
			    // Tries the full metadata first, then falls back to the name-only lookup. The
			    // result is null only if both fail.
			    shipMeta = getShipMeta(mItem.getTitle(), mItem);
			} catch (Exception e) {
				// try short form then
				try {
				    shipMeta = getShipName(mItem.getTitle(), mItem);
				} 
				catch (Exception e2) {
					shipMeta = null;
		    		Log.e(getClass().getName(), "getmeta "+e.getMessage(), e);
				}
			}
	    	return shipMeta;
	    }
	    
	    /**
	     * Shows ship info dialog.
	     * 
	     * @param shipMeta ship info 
	     */
	    @Override
	    protected void onPostExecute(String shipMeta) {
	    	mDialog.dismiss();
	    	if (shipMeta != null) { 
	    		// The fetched text replaces the item's snippet.
	    		mItem.setSnippet(shipMeta);
				showDialog(mItem, R.drawable.blueship);
	    	}
	    	else {
				Toast.makeText(mContext, "No ship information found", Toast.LENGTH_LONG).show();
	    	}
		}
	}
}
