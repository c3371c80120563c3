package no.ob.common.map;

import android.content.SharedPreferences;
import android.location.Location;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import no.ob.common.map.utils.Earth;

/**
 * Bare bones and base class for point object
 */
public class ObGeoPoint implements Serializable {
	/**
	 * Changing this makes previously serialized points unreadable by standard deserialization.
	 */
	private static final long serialVersionUID = -3586627117444600961L;
	/**
	 * Static, so switching it changes toLocationString output for every point at once.
	 */
	private static boolean mDEG = true;
	private static final double DEG2MIL = 69.04676685504;
	/**
	 * Kilometres per degree of arc. DEG2MIL is the same distance in statute miles (111.12 /
	 * 1.609344).
	 */
	private static final double DEG2KM = 111.12;

	/**
	 * Stored as integer millionths of a degree, e.g. 59.9 degrees is 59900000.
	 */
	protected int mLatitude;
	protected int mLongitude;
	protected String mProvider = "none";
	protected int mAltitude = 0;

	/**
	 * Creates a new GeoPoint
	 * 
	 * @param latitude Latitude, in degrees
	 * @param longitude Longitude, in degrees
	 */
	public ObGeoPoint(double latitude, double longitude) {
		// The cast truncates toward zero: 10.1234567 becomes 10123456, not 10123457.
		mLatitude = (int) (latitude * 1E6);
		mLongitude = (int) (longitude * 1E6);
	}

	/**
	 * Creates a new GeoPoint
	 * 
	 * @param latitudeE6 The Latitude, in E6 degrees
	 * @param longitudeE6 The Longitude., in E6 degrees
	 */
	public ObGeoPoint(int latitudeE6, int longitudeE6) {
		mLatitude = latitudeE6;
		mLongitude = longitudeE6;
	}

	/**
	 * Creates a new GeoPoint
	 * 
	 * @param loc Android location
	 */
	public ObGeoPoint(Location loc) {
		mLatitude = (int) (loc.getLatitude() * 1E6);
		mLongitude = (int) (loc.getLongitude() * 1E6);
		mProvider = loc.getProvider();
		mAltitude = (int) loc.getAltitude();
	}

	/**
	 * Copy constructor
	 * 
	 * @param geop GeoPoint to copy
	 */
	public ObGeoPoint(ObGeoPoint geop) {
		mLatitude = geop.mLatitude;
		mLongitude = geop.mLongitude;
		mAltitude = geop.mAltitude;
		mProvider = geop.mProvider;
	}
	
	/**
	 * Constructor from sexagesimal
	 * 
	 * @param latitude Latitude input string
	 * @param longitude Longitude input string
	 */
	public ObGeoPoint(String latitude[], String longitude[]) {
		// Degrees and minutes become total seconds; a third element adds seconds, otherwise
		// seconds count as zero. Non-numeric parts throw NumberFormatException.
		mLatitude = Integer.parseInt(latitude[0]) *3600;
		mLatitude += Integer.parseInt(latitude[1]) *60;
		if (latitude.length == 3) {
			mLatitude += Integer.parseInt(latitude[2]);
		}
		// Seconds to E6 degrees (1E6 / 3600), e.g. 60°0'0" gives 216000 seconds, 60000000.
		mLatitude = (int) Math.round(mLatitude * 1E6 / 3600);

		mLongitude = Integer.parseInt(longitude[0]) *3600;
		mLongitude += Integer.parseInt(longitude[1]) *60;
		if (longitude.length == 3) {
			mLongitude += Integer.parseInt(longitude[2]);
		}
		mLongitude = (int) Math.round(mLongitude * 1E6 / 3600);
	}

	/**
	 *  Get latitude (E6)
	 */
	public int getLatitudeE6() {
		return mLatitude;
	}
	
	/**
	 * Get longitude (E6)
	 */
	public int getLongitudeE6() {
		return mLongitude;
	}

	/**
	 * Text representation for storing in SharedPreferences
	 */
	@Override
	public String toString() {
		// restore() splits this on the comma and parses two ints, so both must keep the same
		// format.
		return String.format("%d,%d", getLatitudeE6(), getLongitudeE6());
	}

	/**
	 * Human readable text version, sexagesimal or decimal depending on isDEG()
	 */	
	public String toLocationString() {
		float longitude = (float) (getLongitudeE6() / 1E6);
		char EW = 'E';
		float latitude = (float) (getLatitudeE6() / 1E6);
		char NS = 'N';

		if (longitude < 0) {
			longitude = -(longitude);
			EW = 'W';
		}
		if (latitude < 0) {
			latitude = -(latitude);
			NS = 'S';
		}
		String str;
		if (isDEG()) {
			str = String.format("%s%c,%s%c",
					Earth.degreeDecimalConvert(latitude), NS,
					Earth.degreeDecimalConvert(longitude), EW);
		} else {
			str = String.format("%2.6f%c,%2.6f%c", (latitude), NS,
							(longitude), EW);
		}
		return str;
	}

	/**
	 * Calculates the square of the distance between two points
	 */
	public double squareDistance(ObGeoPoint p) {
		double dy = (getLatitudeE6() - p.getLatitudeE6());
		// Longitude difference is scaled by the cosine of this point's latitude, not the other
		// point's, and the result is in squared E6 units.
		double dx = (getLongitudeE6() - p.getLongitudeE6()) * Math.cos(Math.toRadians(getLatitudeE6()/1E6));
		return (dx * dx + dy * dy);
	}
	
	/**
	 * Offsets are in degrees, x along longitude and y along latitude. Compound assignment
	 * truncates back to int, and this point itself is changed and returned.
	 */
	public ObGeoPoint add(double x, double y) {
		mLatitude += y*1E6;
		mLongitude += x*1E6;
		return this;
	}

	/**
	 * Calculates the distance between two points in decimal degrees
	 */
	public double distance(ObGeoPoint p) {
		// The result is in E6 units; divide by 1E6 for degrees.
		return Math.sqrt(squareDistance(p));
	}
	
	/**
	 * Calculates the distance between two points 
	 */
	public double distancekm(ObGeoPoint p) {
		// One degree of latitude apart gives sqrt = 1E6, so 111.12 km.
		return DEG2KM * Math.sqrt(squareDistance(p))/1E6;
	}

	/**
	 * Calculates the distance between two points 
	 */
	public double distanceMile(ObGeoPoint p) {
		return DEG2MIL * Math.sqrt(squareDistance(p))/1E6;
	}

	/**
	 * Tests if point is on the right geometric side of a reference line
	 * (Counter clockwise). A negative value means the point is on the
	 * clockwise side.
	 * Test:
	 * Point: (5,5)
	 * Line: (0,0) (2,1): ret(-1)
	 * Line: (2,1) (0,0): ret( 1)
	 */
	public int side(ObGeoPoint p1, ObGeoPoint p2) {
		long ret;
		// Only the sign is meaningful. The products are taken in long, as int products wrap once
		// differences multiply past about 2.1E9, e.g. 50000 * 50000.
		ret = (long) (p2.getLongitudeE6() - p1.getLongitudeE6()) * (this.getLatitudeE6() - p1.getLatitudeE6())
			-
			(long) (p2.getLatitudeE6() - p1.getLatitudeE6()) * (this.getLongitudeE6() - p1.getLongitudeE6());
		return Long.signum(ret);
	}

	/**
	 * Save current location to shared preferences
	 * 
	 * @param tag Reference name for current object
	 * @param editor Preferences to update
	 */
	public void save(String tag, SharedPreferences.Editor editor) {
		editor.putString(tag, toString());
	}
	
	public void save(ObjectOutputStream s) throws IOException {
		// Field order is longitude, latitude, provider, altitude; a reader must follow exactly
		// this order.
		s.writeInt(mLongitude);
		s.writeInt(mLatitude);
		s.writeUTF(mProvider);
		s.writeInt(mAltitude);
	}
	

	/**
	 * Restore last location from shared preferences
	 */
	public static ObGeoPoint restore(String tag, SharedPreferences prefs) {
		// Parsing throws on a missing or malformed entry. Only coordinates are restored: provider
		// falls back to "none" and altitude to 0.
		String loc = prefs.getString(tag, "");
		String[] ls = loc.split(",");
		return new ObGeoPoint(Integer.parseInt(ls[0]), Integer.parseInt(ls[1]));
	}

	public String getProvider() {
		return mProvider;
	}
	
	public int getAltitude() {
		return mAltitude;
	}
	
	public static boolean isDEG() {
		return mDEG;
	}
	
	public static void setDEG(boolean deg) {
		mDEG = deg;
	}
}
