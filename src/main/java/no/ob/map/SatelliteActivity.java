/*
 * Screen that shows a map with the satellite overlay and a status line holding the current
 * position. onStart builds the map and overlay, then registers for GPS location updates, network
 * updates when that provider is enabled, and GPS status events for the overlay; onStop removes
 * these registrations. Fixes arrive in onLocationChanged, which formats them in metric or imperial
 * units according to the stored "units" preference. Pause and resume store and reload the map's
 * state.
 */
package no.ob.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.startapp.android.publish.StartAppSDK;

import java.util.List;

import no.ob.common.map.ObBaseOverlay;
import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.map.utils.Earth;

public class SatelliteActivity extends Activity implements ObControl, LocationListener
{
        private ObMapView mMapView;
        /**
         * Replaced on every onStart; the instance registered as GPS status listener must be the
         * same one removed in stopSensors.
         */
        private SatOverlay mSatpoints;
        private TextView mStatus;
        /**
         * True selects meters and false feet for altitude and accuracy; read in onResume.
         */
        private boolean mUnits;

        @Override
        public void onCreate( Bundle savedInstanceState )
        {
                // Any failure while building the layout is only logged, not rethrown.
                try
                {
                        super.onCreate( savedInstanceState );

                        // The ad SDK is initialised only when ObMap.PRO is false.
                        if( !ObMap.PRO )
                        {
                                StartAppSDK.init( this, DEVELOPER_ID, APP_ID, false );
                        }

                        setContentView( R.layout.main );

                        mMapView = (ObMapView) findViewById( R.id.mapView ); // add map view
                        mMapView.setZoomControl( (ZoomControls) findViewById( R.id.zoomControls ) );
                        mStatus = (TextView) findViewById( R.id.status );
                        mStatus.setText( getResources().getString( R.string.noLocation ) );

                        getResources().getDrawable( R.drawable.app_sat );
                }
                catch( Exception ex )
                {
                        Log.e( getClass().getName(), "Route exception" + ex.getMessage(), ex );
                }
                catch( Throwable tw )
                {
                        Log.e( getClass().getName(), "Route " + tw.getMessage(), tw );
                }
        }

        @Override
        public void onStart()
        {
                super.onStart();
                mMapView.init( this );
                mMapView.load( this );
                mMapView.setMap( mMapView.isMapType() );
                // The overlay must exist before startSensors, which hands mSatpoints to
                // addGpsStatusListener.
                setOverlays();

                try
                {
                    // A minimum interval of 2500 ms and a minimum movement of 5000 m between
                    // location updates.
                    int minTime = 2500;
                    float minDistance = 5000;

                    // A failure here, such as a missing location permission, is logged and the
                    // screen gets no location updates.
                    startSensors( minTime, minDistance );
                }
                catch( Exception e )
                {
                    Log.e( getClass().getName(), e.getMessage(), e );
                }
        }

        @Override
        protected void onPause()
        {
                mMapView.setInhibit();
                mMapView.store( this );
                super.onPause();
        }

        @Override
        protected void onResume()
        {
                mMapView.setInhibit();
                super.onResume();

                mMapView.load( this );

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
                // A missing preference defaults to true, i.e. metric units.
                mUnits = sharedPref.getBoolean( "units", true );

                // The zoom is set to 3 after the stored map state has been loaded.
                mMapView.setZoom( 3 );
                mMapView.postInvalidate();

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics( dm );
                Log.w( "DPI", "" + dm.densityDpi );

                mMapView.setDpi( dm.densityDpi );
        }

        @Override
        protected void onStop()
        {
                super.onStop();
                // Undoes the registrations made in onStart; the next onStart creates a new overlay
                // and registers again.
                stopSensors();
        }

        @Override
        protected void onDestroy()
        {
        	  mMapView.terminate();
                super.onDestroy();
        }

        private void setOverlays()
        {
                List<ObBaseOverlay> mapOverlays = mMapView.getOverlays();
                // Clearing first keeps repeated onStart calls from stacking several satellite
                // overlays.
                mapOverlays.clear();

                mSatpoints = new SatOverlay( this );
                mSatpoints.setMap( mMapView );
                mapOverlays.add( mSatpoints );
        }

        /**
        * Start sensors.
        * 
        * @param minTime Minimal time in millis
        * @param minDistance Minimal change of position in meters
        */
        private void startSensors( int minTime, float minDistance )
        {
                LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

                // GPS updates and the overlay's status listener are always requested, and network
                // updates only when that provider is enabled. Both providers report to
                // onLocationChanged, so the status line shows whichever fix came last.
                String provider = LocationManager.GPS_PROVIDER;
                locationManager.requestLocationUpdates( provider, minTime, minDistance, this );
                locationManager.addGpsStatusListener( mSatpoints );

                if( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) )
                {
                        provider = LocationManager.NETWORK_PROVIDER;
                        locationManager.requestLocationUpdates( provider, minTime, minDistance, this );
                }
        }

        private void stopSensors()
        {
                LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                // Removes updates from both providers at once, since both were registered with
                // this same listener.
                locationManager.removeUpdates( this );
                locationManager.removeGpsStatusListener( mSatpoints );
        }

        @Override
	public void onLocationChanged( Location location )
	{
                if( location != null )
                {
                        ObGeoPoint here = new ObGeoPoint( location );
                        // The text takes the form pos:(position[altitude]) followed by the
                        // accuracy, and each optional part appears only when the Location has that
                        // value.
                        String text = String.format( "pos:(%s", here.toLocationString() );
                        if( location.hasAltitude() )
                                text += String.format( getResources().getString( mUnits ? R.string.altitude : R.string.altitudei ), Earth.corrAltitude( location, mUnits ) );

                        text += ")";

                        if( location.hasAccuracy() )
                        {
                                // For example, an accuracy of 10 m is shown in imperial mode as
                                // 32.808399 ft.
                                if( mUnits )
                                        text += String.format( getResources().getString( R.string.accuracy ), location.getAccuracy() );
                                else
                                        text += String.format( getResources().getString( R.string.accuracyi ), 3.2808399 * location.getAccuracy() ); // meters to feet
                        }

                        // Until the first fix, the status keeps the noLocation text set in
                        // onCreate.
                        mStatus.setText( text );
                }
                
	}

	/**
	 * Provider and status changes are ignored, so the status line changes only on a new fix.
	 */
	@Override
	public void onProviderDisabled( String provider )
	{
	}

	@Override
	public void onProviderEnabled( String provider )
	{
	}

	@Override
	public void onStatusChanged( String provider, int status, Bundle extras )
	{
	}
}
