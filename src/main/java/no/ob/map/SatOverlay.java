/*
 * Shows the satellites reported by the GPS engine as map marker items. Each satellite is placed
 * relative to the device's last known location, using its azimuth and a distance that
 * Earth.findDistance derives from its elevation. setMap must run before GPS status events arrive,
 * since the handler redraws through mMapView.
 */
package no.ob.map;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.map.ObOverlayItem;
import no.ob.common.map.utils.Earth;

public class SatOverlay extends WpOverlay implements GpsStatus.Listener
{

        public SatOverlay( Context context )
        {
                super( context );
                // The satellite icon becomes the marker for items added later; mark(false) here is
                // switched to mark(true) once setMap attaches a map.
                mMarker = getContext().getResources().getDrawable( R.drawable.app_sat );
                mark( false );
        }

        @Override
        public void setMap( ObMapView mapView )
        {
                super.setMap( mapView );

        		mark( true );
        }

        @Override
        public void onGpsStatusChanged( int event )
        {
                // The counter is tested before it is incremented, so the very first event is
                // handled, then events 10, 20 and so on; the rest return at once.
                if( mCounter++ % 10 == 0 ) // every 10th call
                {
                        LocationManager locationManager = (LocationManager) mContext.getSystemService( Context.LOCATION_SERVICE );

                        Location location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
                        // Falls back to the network fix when GPS has none; with neither, the items
                        // already shown stay as they are.
                        if( location == null )
                                location = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
                        if( location != null )
                        {
                                GpsStatus gpsStatus = locationManager.getGpsStatus( null );

                                // Items are rebuilt from scratch on each pass, so satellites no
                                // longer reported disappear.
                                clear();
                                for( GpsSatellite gpsSatellite : gpsStatus.getSatellites() )
                                {
                                        int prn = gpsSatellite.getPrn();
                                        float snr = gpsSatellite.getSnr(); // signal to noise ratio
                                        double az = gpsSatellite.getAzimuth(); 
                                        double el = gpsSatellite.getElevation(); 
                                        double dist = Earth.findDistance( el );
                                        ObGeoPoint sat = Earth.findPosition( dist, location.getLatitude(), location.getLongitude(), az ); 

                                        // For example, azimuth 123.456, elevation 45 and s/n 30.5
                                        // give "Pos: (123.46; 45.00) s/n 30.5".
                                        String snippet = String.format( "Pos: (%3.2f; %3.2f)", az, el );

                                        snippet += String.format( " s/n %3.1f", snr );
                                        ObOverlayItem record = new ObOverlayItem( sat, "Sat " + prn, snippet );

                                        add( record ); // add to collection

                                }
                                // postInvalidate asks for a redraw without needing the UI thread.
                                mMapView.postInvalidate();
                        }
                }
        }

        @Override
        public void terminate()
        {
        		mark( false );
                clear();
        }

}
