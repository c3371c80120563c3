/*
 * Shows the members of the current group as map markers, refreshed from the remote database on a
 * background thread while marking is on. mark(true) starts a thread that waits 4 seconds, then
 * loops calling fillFriends and redrawing the map every UPDATETIME. The thread stops when
 * mark(false) or terminate interrupts it, or when it sees mMark false. It is held in a static
 * field, so starting a new one interrupts the running one.
 */
package no.ob.map;

import android.app.Activity;
import android.util.Log;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObOverlayItem;
import no.ob.common.net.FusionDb;
import no.ob.common.net.GoogleResultSet;

public class GroupOverlay extends WpOverlay {

    /**
     * Two minutes between refreshes.
     */
    protected static final long UPDATETIME = 120000l;
    private static Thread mTask = null;
	private FusionDb mDb;
	private ObGeoPoint mLocation;

    public GroupOverlay(Activity context) {

        super(context);
        mMarker  = getContext().getResources().getDrawable(R.drawable.app_man);
        mDb = new FusionDb("http://groups.example");
    }

	@Override
	public void locationChanged(ObGeoPoint location) {

		// Latest position; fillFriends uses it for the user's own row.
		mLocation = location;
	}

    // Periodically refreshes the group members on the map while marking is on
    private void startUpdate() {

    	if (mTask != null)
    		mTask.interrupt();
    	
        mTask = new Thread() {

            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            	
                try {
					sleep(4000);
				} catch (InterruptedException e) {
            		
                    // Interrupted during the startup delay: the markers are cleared and the thread
                    // ends.
                    GroupOverlay.this.clear();
			    	return;
				}

            	while (true) { 
                    // With marking off: clear the markers, redraw, release the static reference
                    // and stop.
                    if (!mMark) {

                        GroupOverlay.this.clear();
                        mMapView.postInvalidate();
                    	mTask = null;
                        break;
                    }

                    
                    try {
						fillFriends();
						mMapView.postInvalidate();
					} catch (Exception e1) {

						Log.e(getClass().getName(), "startUpdate1 " + e1.getMessage(), e1);
					}
                    
                    try {
						sleep(UPDATETIME);
					} catch (InterruptedException e) {
	                    GroupOverlay.this.clear();
				    	break;
					}
                }
            }
        };
        
        mTask.start();
    }

    @Override
	public void mark(boolean mark) {
    	
    	mMark = mark;
		if (mMark)
			startUpdate();
		else if (mTask != null)
			mTask.interrupt();
	}

	protected void fillFriends() throws Exception {

		GoogleResultSet rs = mDb.query("select F.friend,F.lat,F.lng,F.date,G.pub from friends F, grp G where G.name=F.grp and F.grp=?", ObMap.mGroupName);
		while (rs.next()) {
		    String friend = rs.getString(0);
		    double lat = rs.getDouble(1);
		    double lng = rs.getDouble(2);
		    
		    // The user's own row takes the current position instead and writes it back to the
		    // database, e.g. latitudeE6 59913900 gives 59.9139.
		    if (friend.equals(ObMap.mMe) && mLocation != null) {
		    	lat = mLocation.getLatitudeE6() / 1E6;
		    	lng = mLocation.getLongitudeE6() / 1E6;
		    	mDb.exec("update friends set lat=" + lat + ",lng=" + lng +",date='" + FusionDb.now() + "' where grp=? and friend = ?", ObMap.mGroupName, ObMap.mMe);
		    }
		    ObGeoPoint gp = new ObGeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
		    String snippet = String.format("Status %d, (%s) at %s", rs.getInt(4), gp.toLocationString(), rs.getTimestamp(3).toLocaleString());
		    // Markers are titled with the name without its identity suffix.
		    String title = GroupActivity.getMe(friend);
		    add(new ObOverlayItem(gp, title, snippet));
		}
	    rs.close();
	}

	@Override
	public void terminate() {
		
		mark(false);
		if (mTask != null)
			mTask.interrupt();
	}
}
