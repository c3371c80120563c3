package no.ob.common.map;

import android.content.SharedPreferences;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObOverlayItem implements Serializable {
	private static final long serialVersionUID = 2174844004455914776L;

	private ObGeoPoint mPoint;
	private String mTitle;
	private String mSnippet;
	private int mMarker;
	private float mAngle;
	private float mSpeed;

	/**
	 * Create a new ObOverlayItem. An OverlayItem represents a ObOverlayItem with
	 * an anchor point, title and description.
	 * 
	 * @param point
	 *            The location of the item.
	 * @param title
	 *            A String of text to display in the OverlayItem "balloon"
	 * @param snippet
	 *            The detail to describe in the balloon.
	 */
	public ObOverlayItem(ObGeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
		mMarker = 0;
		mAngle = 0;
		mSpeed = 0;
	}

	/**
	 * Create a new ObOverlayItem. An OverlayItem represents a ObOverlayItem with
	 * an anchor point, title and description.
	 * 
	 * @param point
	 *            The location of the item.
	 * @param title
	 *            A String of text to display in the OverlayItem "balloon"
	 * @param snippet
	 *            The detail to describe in the balloon.
	 * @param marker
	 *            Marker description
	 * @param speed
	 *            Speed of the item.
	 * @param heading
	 *            Angle of the item.
	 */
	public ObOverlayItem(ObGeoPoint point, String title, String snippet, int marker, float speed, float heading) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
		mMarker = marker;
		mSpeed = speed;
		mAngle = heading;
	}

	/**
	 * Shallow copy: the new item shares this item's ObGeoPoint.
	 */
	public ObOverlayItem copy() {
		return new ObOverlayItem(mPoint, mTitle, mSnippet, mMarker, mSpeed, mAngle);
	}

	/**
	 * Gets the location of the item.
	 * 
	 * @return A ObGeoPoint representing the item's location.
	 */
	public ObGeoPoint getPoint() {
		return mPoint;
	}

	/**
	 * Gets the title text of the item.
	 * 
	 * @return The title given to the constructor
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Gets the snippet text of the item. The snippet is used as a detailed
	 * description.
	 * 
	 * @return The string set by {@link #setSnippet(String)}
	 */
	public String getSnippet() {
		return mSnippet;
	}

	public int getMarker() {
		return mMarker;
	}

	@Override
	public String toString() {
		return String.format("(%s: %s - %s", mPoint.toString(), mTitle, mSnippet);
	}

	public float getAngle() {
		return mAngle;
	}

	public void setAngle(float a) {
		mAngle = a;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void setSpeed(float a) {
		mSpeed = a;
	}

	public float getSpeed() {
		return mSpeed;
	}

	public void save(String snip, SharedPreferences.Editor edit) {

		// Tab-separated as point, title, snippet, angle, speed, the order restore reads. The
		// marker is not saved, and a tab inside title or snippet would shift the later fields.
		edit.putString(snip, mPoint.toString() + "\t" + mTitle + "\t" + mSnippet + "\t" + mAngle + "\t" + mSpeed);
	}

	public void save(ObjectOutputStream os) throws IOException {
		// Fields go out as point, title, snippet, marker, speed, angle; a reader must use the same
		// order.
		mPoint.save(os);
		os.writeUTF(mTitle);
		os.writeUTF(mSnippet);
		os.writeInt(mMarker);
		os.writeFloat(mSpeed);
		os.writeFloat(mAngle);
	}

	public static ObOverlayItem restore(String snip, SharedPreferences pref) {
		// A missing key yields "", so the parse below throws. The point part must be two
		// comma-separated integers.
		String[] val = pref.getString(snip, "").split("\t");
		String[] geop = val[0].split(",");
		ObGeoPoint obgp = new ObGeoPoint(Integer.parseInt(geop[0]), Integer.parseInt(geop[1]));
		ObOverlayItem obi = new ObOverlayItem(obgp, val[1], val[2]);
		// Angle and speed are optional. If they are missing or unparsable they stay 0, and the
		// marker always comes back as 0.
		try {
			obi.setAngle(Float.parseFloat(val[3]));
		} catch (Exception e) {
		}
		try {
			obi.setSpeed(Float.parseFloat(val[4]));
		} catch (Exception e) {
		}
		return obi;
	}
}
