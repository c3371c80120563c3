package no.ob.map;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import no.ob.common.map.IProjection;
import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.map.ObOverlay;
import no.ob.common.map.ObOverlayItem;

/**
 * Overlay of waypoints, and base of the overlays that show items on the map. Each item's marker is
 * drawn while marked, and a short tap on an item opens its dialog.
 */
public class WpOverlay extends ObOverlay {
	private static final String FILENAME = "wpt";

	protected List<ObOverlayItem> mPoints = Collections.synchronizedList(new Vector<ObOverlayItem>());
	/**
	 * Set while the list is scanned or rebuilt; drawing skips the list meanwhile.
	 */
	protected boolean mCritical = false;
	protected Drawable mMarker;
	protected int mCounter = 0;

	public WpOverlay(Context context) {
		super(context);
		mMarker = context.getResources().getDrawable(R.drawable.app_wpt);
	}

	@Override
	public void draw(Canvas canvas, IProjection projection, boolean shadow) {
		if (mMark && !mCritical) {
			int msize = 12 * ObMapView.getScale();
			ArrayList<ObOverlayItem> pp = new ArrayList<ObOverlayItem>(mPoints);
			for (ObOverlayItem item : pp) {
				Point p = projection.toPixels(item.getPoint());
				mMarker.setBounds(p.x - msize, p.y - msize, p.x + msize, p.y + msize);
				mMarker.draw(canvas);
			}
		}
	}

	/**
	 * The nearest item within a squared map distance of 2000 opens its dialog.
	 */
	@Override
	public boolean onShortTap(ObGeoPoint p, ObMapView mapView) {
		ObOverlayItem res = null;
		double sqd = Double.MAX_VALUE;
		if (mMark) {
			for (ObOverlayItem item : new ArrayList<ObOverlayItem>(mPoints)) {
				double td = p.squareDistance(item.getPoint());
				if (td < sqd) {
					sqd = td;
					res = item;
				}
			}
		}
		if (res != null && mapView.SqDistance(res.getPoint(), p) < 2000) {
			showDialog(res, mMarker);
			return true;
		}
		return false;
	}

	public void showDialog(ObOverlayItem item, int drawable) {
		showDialog(item, getContext().getResources().getDrawable(drawable));
	}

	private void showDialog(ObOverlayItem item, Drawable icon) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setContentView(R.layout.show_dlg);
		dialog.setTitle(item.getTitle());
		((ImageView) dialog.findViewById(R.id.icon)).setImageDrawable(icon);
		((TextView) dialog.findViewById(R.id.snippet)).setText(item.getSnippet());
		((ImageButton) dialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * An item with the title of one already shown takes its place.
	 */
	public void add(ObOverlayItem item) {
		synchronized (mPoints) {
			for (int i = 0; i < mPoints.size(); i++) {
				if (mPoints.get(i).getTitle().equals(item.getTitle())) {
					mPoints.set(i, item);
					return;
				}
			}
			mPoints.add(item);
		}
	}

	@Override
	public void clear() {
		mPoints.clear();
	}

	/**
	 * Clears the items and deletes the saved file.
	 */
	@Override
	public void remove() {
		clear();
		getContext().deleteFile(FILENAME);
	}

	/**
	 * Writes the items as GPX waypoints.
	 */
	@Override
	public void store(String name, OutputStream os) throws IOException {
		GpxOutputStream gpx = new GpxOutputStream(os);
		gpx.writeWpt(mPoints);
		gpx.close();
	}

	@Override
	protected void save() {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE)));
			oos.writeInt(mPoints.size());
			for (ObOverlayItem item : mPoints)
				oos.writeObject(item);
			oos.close();
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	@Override
	protected void restore() throws IOException {
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(mContext.openFileInput(FILENAME)));
		clear();
		int n = ois.readInt();
		for (int i = 0; i < n; i++) {
			try {
				mPoints.add((ObOverlayItem) ois.readObject());
			} catch (ClassNotFoundException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		ois.close();
	}

	@Override
	public void locationChanged(ObGeoPoint location) {
	}

	@Override
	public void orientationChanged(float orientation) {
	}

	@Override
	public void terminate() {
	}
}
