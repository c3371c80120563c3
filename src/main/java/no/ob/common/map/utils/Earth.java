package no.ob.common.map.utils;

import android.location.Location;

import no.ob.common.map.ObGeoPoint;

public class Earth
{
	protected static final String CLSNAME = "Sat";
	
	public static final double EARTH_RADIUS = 6360.0;             //< km
	public static final double SAT_HEIGHT_FROM_CENTER = 26560.0;  //< km
	public static final double EARTH_CIRCUMFRENCE = 40075.0;      //< km
	public static final double GPS_SAT_ORBIT = 20200.0;           //< km

	/*
	 * Calculate the GPS altitude to the local geoid.
	 */
	public static double corrAltitude(double altitude, double latitude, double longitude, boolean metric)
	{
		double a = altitude - 2 * latitude + 78;
		if (!metric)
			a *= 3.2808399;
		return a;
	}
	
	/*
	 * Calculate the GPS altitude to the local geoid.
	 */
	public static double corrAltitude(Location here, boolean metric)
	{
		return corrAltitude(here.getAltitude(), here.getLatitude(), here.getLongitude(), metric);
	}
	
	/*
	 * Calculate the GPS altitude to the local geoid.
	 */
	public static double corrAltitude(ObGeoPoint here, boolean metric)
	{
		return corrAltitude(here.getAltitude(), 
					        here.getLatitudeE6() / 1E6, 
							here.getLongitudeE6() / 1E6, 
							metric);
	}
	
	
	/*
	 * Given the elevation angle of a satallite, predict
	 * the distance to the GPS measuring unit.
	 */
	public static double findDistance(double elevation)
	{
		double distance;
		if (elevation == 90)
			distance = 0;
		else
		{
			double phi = Math.toRadians(elevation) + Math.PI / 2;
			double theta = Math.asin(Math.sin(phi) * EARTH_RADIUS / SAT_HEIGHT_FROM_CENTER);
			double alpha = Math.PI - phi - theta;
			distance = alpha * EARTH_RADIUS;
		}
		return distance;
	}
	
	
	/**
	 * Function to locate new postion given a distance and azimuth
	 * 
	 * @param distance      The distance travelled along great circle of earth, in km
	 * @param latitude      Latitude of initial location in decimal degree
	 * @param longitude     Longitude of initial location in decimal degree
	 * @param azimuth       azimuth in degrees
	 * @return              A ObGeoPoint object 
	 */
	public static ObGeoPoint findPosition(double distance, double latitude, double longitude, double azimuth)
	{
		latitude = Math.toRadians(latitude);
		longitude = Math.toRadians(longitude);
		azimuth = Math.toRadians(azimuth);
		
		distance = distance / EARTH_CIRCUMFRENCE * 2 * Math.PI;

		double endLat = Math.asin(Math.sin(latitude) * Math.cos(distance) 
							+ Math.cos(latitude) * Math.sin(distance) * Math.cos(azimuth));
		double endLon = longitude;
		if (Math.cos(latitude) != 0)
			endLon = ((Math.PI 
							+ Math.atan2(Math.sin(azimuth)* Math.sin(distance)*Math.cos(latitude), 
									 Math.cos(distance)-Math.sin(latitude)*Math.sin(endLat))
							+ longitude)  
								% (2*Math.PI) + 2*Math.PI) % (2*Math.PI) - Math.PI;   
		
		endLat = Math.toDegrees(endLat);
		endLon = Math.toDegrees(endLon);
		
		return new ObGeoPoint((int) (endLat * 1E6), (int) (endLon * 1E6));
	}
	
	
	public static String degreeDecimalConvert(double deg) {
		// Rounded to whole seconds first, so that 59.6 seconds carry into the minutes
		long sec = Math.round(Math.abs(deg) * 3600);
		return String.format("%s%d°%02d\"%02d", deg < 0 ? "-" : "", sec / 3600, sec / 60 % 60, sec % 60);
	}
	
	public static double degreeMinSecConvert(String degree) {
		if (!degree.matches("(-)?[0-9]{1,3}\"[0-6][0-9]'[0-6][0-9](.[0-9]{1,5})?")) {
			throw new IllegalArgumentException();
		}
		String[] strArray = degree.split("[\"']");
		double deg = Math.abs(Double.parseDouble(strArray[0])) + (Double.parseDouble(strArray[1]) / 60)
		+ (Double.parseDouble(strArray[2]) / 3600);
		return degree.startsWith("-") ? -deg : deg;
		}

}
