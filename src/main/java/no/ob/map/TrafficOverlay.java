/*
 * Overlays traffic tiles, fetched over the network, on a 3x3 block around the map's centre tile.
 * It shows them only above zoom 9, and only while mark(true) is in effect. A background thread
 * waits INITIALDELAY, then refetches all nine tiles every TRAFFICDELAY into mTrafficCache and asks
 * the map to redraw. draw only blits cached bitmaps. A zoom change while marked starts a fresh
 * thread, and the static mCnt lets the surplus threads find one another and exit. setMap must run
 * before draw, which reads mMapView.
 */
package no.ob.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import no.ob.common.map.IProjection;
import no.ob.common.map.ObBaseOverlay;
import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;

public class TrafficOverlay extends ObBaseOverlay {

	private static final int XTILES = 3;
	private static final int YTILES = 3;

	protected static final int ZOOMLIMIT = 9;

	protected static final long INITIALDELAY=4000;
	protected static final long TRAFFICDELAY=60000;
	private static final int TRAFFIC_HASH_LIMIT = XTILES * YTILES;
	private static final int BITMAPSIZE = 16*1024;

	/**
	 * The fetch thread writes this map and draw reads it, hence the synchronized map. Keys come
	 * from getTileDef. It keeps the newest TRAFFIC_HASH_LIMIT tiles, one 3x3 view's worth.
	 */
	protected Map<String, Bitmap> mTrafficCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(TRAFFIC_HASH_LIMIT) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > TRAFFIC_HASH_LIMIT;
		}
	});
	/**
	 * Count of fetch threads past their initial delay; setMap resets it to 0.
	 */
	protected static int mCnt;

	private int mLastZoom;

	private ObMapView mMapView;

	private boolean mMark = false;

	private static Thread mTask;

	private Point mCenterTile = new Point();


	public TrafficOverlay(Context context) {
		super();
	}


	public void setMap(ObMapView mapView) {
		mMapView = mapView;
		mCnt=0;
	}

	@Override
	public void draw(Canvas canvas, IProjection projection, boolean shadow) {
		int zoom = mMapView.getZoomLevel();

		// mLastZoom starts at 0, so the first draw while marked also starts a fetch.
		if ( zoom != mLastZoom && mMark) {
			startUpdate();
		}
		mLastZoom = zoom;

		if (zoom>ZOOMLIMIT && !mTrafficCache.isEmpty() && mMark) {
			canvas.save();

			Point offset = mMapView.getOffset();

			mMapView.getCenterTile(mCenterTile);
			// XTILES/2 is 1, so i and j run from -1 to 1 around the centre tile.
			for (int i=-XTILES/2; i<=XTILES/2; i++) {
				for (int j=-YTILES/2; j<=YTILES/2; j++) {
					Bitmap tileBitmap;

					int xtile=mCenterTile.x+i;
					int ytile=mCenterTile.y+j;

					// Tiles left of or above tile zero do not exist and are skipped.
					if (xtile<0 || ytile<0) {
						continue;
					}

					// Each tile is drawn one tile size away from the map's offset per step, so
					// i=-1 lands a whole tile to the left.
					int left = ObMapView.mTileSize*i+offset.x;
					int top = ObMapView.mTileSize*j+offset.y;

					String tiledef = getTileDef(zoom,xtile, ytile, ObMapView.getScale());
					// Under the map's lock, so that clear() does not recycle the tile meanwhile.
					synchronized (mTrafficCache) {
					tileBitmap = mTrafficCache.get(tiledef);

					if (tileBitmap!=null) {
						canvas.drawBitmap(tileBitmap, left, top, null);
					}
					}
				}
			}
			
			canvas.restore();
		}
	}

	@Override
	public void terminate() {
		if (mTask!=null) {
			mTask.interrupt();
		}
		clear();
		mTask=null;
	}

	private void clear() {
		// The fetch thread and draw use the map meanwhile; it is iterated under its lock.
		synchronized (mTrafficCache) {
		for (String key: mTrafficCache.keySet()) {
			Bitmap map = mTrafficCache.get(key);
			if (map != null) {
				map.recycle();
			}
		}
		mTrafficCache.clear();
		}
	}

	/**
	 * Serves both as the cache key and as the URL query suffix: zoom 12, x 5, y 7 and scale 2 give
	 * "&x=5&y=7&z=12&scale=2".
	 */
	protected String getTileDef(int zoom, int xtile, int ytile, int scale) {
		return "&x="+xtile+"&y="+ytile+"&z="+zoom+"&scale="+scale;
	}
	
	private void startUpdate() {

		if (mTask!=null) {
			mTask.interrupt();
		}
		// The old thread is only interrupted, so it may still be in update() while this one
		// starts; mCnt later merges them.
		mTask=new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				try {
					sleep(TrafficOverlay.INITIALDELAY);
				} catch (InterruptedException e) {
					// We were not so patient. A newer thread may already be mTask.
					if (mTask==this) {
						mTask=null;
					}
					return;
				}
				
				// Look for dead threads
				TrafficOverlay.mCnt++;

				while (mMark) {
					if (mMapView.getZoomLevel()>ZOOMLIMIT) {
						try {
							update();
							// Invalidate view
							mMapView.postInvalidate();
						}
						catch (Exception e) {
							Log.e(getClass().getName(),"update "+e.getMessage(),e);
						}
					}
					else {
						// At zoom 9 or below, the tiles are recycled, so they cannot reappear
						// after zooming back in.
						clear();
					}
					// Try to merge all believed threads in one
					try {
						sleep(TrafficOverlay.TRAFFICDELAY);	
						// With two live threads, mCnt is 2, so the first to wake drops it to 1 and
						// leaves, and the other loops on.
						if (TrafficOverlay.mCnt<=1) {
							continue;
						}
						--TrafficOverlay.mCnt;
					}
					catch (InterruptedException e) {
						// An interrupted thread also leaves, giving back its count.
						--TrafficOverlay.mCnt;
					}
					break;
				}
				if (mTask==this) {
					mTask=null;
				}
			}
		};
		mTask.start();

	}

	protected void update() throws Exception {
		int zoom = mMapView.getZoomLevel();
		mMapView.getCenterTile(mCenterTile);

		for (int i=-XTILES/2; i<=XTILES/2; i++) {
			for (int j=-YTILES/2; j<=YTILES/2; j++) {
				Bitmap tileBitmap;
				int xtile=mCenterTile.x+i;
				int ytile=mCenterTile.y+j;
				if (xtile<0 || ytile<0) {
					continue;
				}
				// Each tile is caught on its own, so one failed fetch still lets the other eight
				// load.
				try {
					String tiledef = getTileDef(zoom,xtile, ytile, ObMapView.getScale());
					tileBitmap=getFromNet(tiledef);
					// A failed decode can store null, which draw skips; the tenth insertion evicts
					// the oldest entry.
					mTrafficCache.put(tiledef,tileBitmap);
				}
				catch (final OutOfMemoryError e) {
					Log.e(getClass().getName(),"Memory "+e.getMessage(),e);
					System.gc();
				} catch (Throwable e) {
					Log.e(getClass().getName(),"update "+e.getMessage(),e);
					System.gc();
				}
			}
		}
	}

	private Bitmap getFromNet(String tiledef) throws Throwable {
		Bitmap bmp;

		URL osmFetchUrl = new URL("http://maps.google.com/maps/vt?hl=no&src=app&lyrs=m@176000000,traffic|seconds_into_week:-1"+tiledef+"&style=15");

		InputStream tileInputStream = osmFetchUrl.openStream();
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Gives the decoder a 16 KiB scratch buffer.
			opt.inTempStorage = new byte[BITMAPSIZE];
			bmp = BitmapFactory.decodeStream(tileInputStream,null,opt);
		} finally {
			// The stream is closed even when decoding throws.
			tileInputStream.close();
		}

		return bmp;
	}

	/**
	 * True starts a fetch thread; false interrupts it, and the loop then ends because mMark is
	 * false.
	 */
	public void mark(boolean mark) {
		mMark=mark;
		if (mMark) {
			startUpdate();
		}
		else {
			if (mTask!=null) {
				mTask.interrupt();
			}
		}
	}

	@Override
	public void orientationChanged(float angle){}

	@Override
	public void locationChanged(ObGeoPoint loc){}

}
