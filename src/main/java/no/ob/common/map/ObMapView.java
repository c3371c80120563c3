/*
 * Draws a Web Mercator tile map as an Android view, centered on a latitude and longitude at an
 * integer zoom, with overlays drawn above it. draw scales and optionally rotates the canvas,
 * paints a background, then drawMaps asks the TileStore for cached tiles around the center tile.
 * The static TileStore.mMode is shared by drawing and touch handling: it decides whether overlays
 * are drawn and whether another pass is posted. Drags move the center through scrollBy, pinches
 * scale a matrix until a zoom step happens, and taps go to overlays. mTileStore is only set by
 * setMap or load, and zoomIn needs the Activity given to init.
 */
package no.ob.common.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public final class ObMapView extends View implements IProjection {
  
  /**
   * Base tile edge in pixels; setDpi doubles it for dense screens.
   */
  public final static int TILESIZE = 256;
  
  /**
   * Static, so it is shared by every instance; the constructors and setDpi set it to 256 or 512.
   */
  public static int mTileSize;

  /**
   * Map type ids passed to TileStore.getInstance and saved under VIEW.
   */
  public final static int GOOGLEMAP = 0;
  public final static int GOOGLETERRAIN = 1;
  public final static int GOOGLESAT = 2;
  public final static int OPENSTREET = 3;
  public final static int OPENSEA = 4;
  public final static int ENIROLAND = 5;
  public final static int ENIROSEA = 6;
  public final static int ENIROSAT = 7;
  public final static int NORWAYTOPO = 8;
  public final static int TRANSPORT = 9;
  public final static int BICYCLE = 10;
  public final static int SWEDENTOPO = 11;
  public final static int OPENTOPO = 12;
  
  /**
   * Longest gap in milliseconds between two ACTION_DOWN events that counts as a double tap, which
   * zooms in at the tapped point.
   */
  private final static long DBL_CLCK_TIME = 250L;
  private static final String ZOOM = "zoom";
  private static final String CENTLAT = "centlat";
  private static final String CENTLON = "centlon";
  private static final String VIEW = "view";
  private static final String STORETIME = "storetime";
  private static final int INVALIDPTR = -1;
  /**
   * Latitude limits of the square Mercator world; checkMap and toPixels clamp to them.
   */
  private static final double MinLatitude = -85.05112878;
  private static final double MaxLatitude = 85.05112878;

  /**
   * Tile file retention in days; setStorageTime caps it at MAXSTORETIME and terminate deletes
   * older files.
   */
  private final static int DEFSTORETIME = 30;
  private final static int MAXSTORETIME = 60;
  
  private Activity mParent;
  protected static Handler myHandler = new Handler();
  
  private ArrayList<ObBaseOverlay> mOverlays = new ArrayList<ObBaseOverlay>();
  private TileStore mTileStore;
  protected ZoomControls mZoomCtl = null;
  
  /**
   * Event time of the previous ACTION_DOWN, used for double-tap detection.
   */
  private long    mDtime;
  /**
   * Sum of absolute x and y pixel moves during the current drag; 20 or less on ACTION_UP counts as
   * a tap.
   */
  private int     mMoving = 0;
  
  protected float  mDirection = 0;
  
  /**
   * World width in pixels is mTileSize << mZoom, e.g. 256 << 3 = 2048.
   */
  protected int    mZoom = 3;
  protected int    mView = OPENSTREET;
  protected double mCenterLat = 0.0;
  protected double mCenterLon = 0.0;
  
  private int mStoreTime = DEFSTORETIME;
  /**
   * Screen snapshot made by zoomIn; draw stretches its middle half as a preview until tiles
   * arrive.
   */
  private Bitmap          mBackground = null;
  public boolean         mLockNorth = true;
  private Point mCenterPoint = new Point(); // adjustment for map scroll
  private Point mOffset = new Point(); // adjustment for redraw
  
  /**
   * Pinch scale applied in draw, copied from mMatrix by ScaleListener.
   */
  public float mScale = 1.0f;
  /**
   * Last touch position after mapping through the inverse pinch matrix.
   */
  private float mLast[] = new float[2];
  /**
   * mMatrix accumulates pinch scaling; mInverse is rebuilt from it for every touch.
   */
  private Matrix mMatrix = new Matrix();
  private Matrix mInverse = new Matrix();

  private ScaleGestureDetector mScaleDetector;
  /**
   * Index of the pointer being tracked, or INVALIDPTR when no gesture is active.
   */
  private int       mPointerIdx = INVALIDPTR;
  /**
   * One-shot flag: the next load or store call clears it and does nothing else.
   */
  private boolean   mInhibit;
  
  /**
   * Degrees per world pixel at the current zoom, refreshed by drawMaps and fromPixels and read by
   * scrollBy; both are zero until one of those has run.
   */
  protected double  mPixelDxInWorld;
  protected double  mPixelDyInWorld;
  
  /** Current tile for drawing the map.  Tile 0, 0 is the top left. */
  protected Point mCenterTile = new Point();
   
  /**
   * Both constructors reset the static TileStore scale and tile size to 1 and 256; setDpi may
   * raise them later.
   */
  public ObMapView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    TileStore.setScale(1);
    mTileSize = TILESIZE;
    initialize(context);
  }
  
  public ObMapView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    TileStore.setScale(1);
    mTileSize = TILESIZE;
    initialize(context);
  }
  
  private void initialize(Context context) {
    mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
  }

  public boolean canCoverCenter() {
    return false;
  }

  public void preLoad() {
  }
  
  public int getZoomLevel() {
    return mZoom;
  }

  /**
   * Switches the tile source and returns the previous map type; updateMap resets the mode and
   * drops the preview snapshot.
   */
  public int setMap(int map) {
    int retval = mView;
    mView = map;
    mTileStore = TileStore.getInstance(mView);
    updateMap();
    return retval;
  }
  
  public void setDpi(int dpi) {
    // Above 250 dpi tiles are drawn at 512 pixels with TileStore scale 2, e.g. 320 dpi gives 512;
    // otherwise 256 and scale 1.
    if (dpi > 250) {
      TileStore.setScale(2);
      mTileSize = TILESIZE * 2;
    }
    else {
      TileStore.setScale(1);
      mTileSize = TILESIZE;
    }
  }
  
  public static int getScale() {
    return TileStore.mScale;
  }
  
  public int isMapType() {
    return mView;
  }
  
  /**Returns the current center of the map.
   */
  public ObGeoPoint getMapCenter() {
    // Degrees are truncated to millionths, e.g. 59.9 becomes 59900000.
    return new ObGeoPoint((int)(mCenterLat * 1E6), (int)(mCenterLon * 1E6));
  }

    /**
     * Get mOverlays for this MapView. This is a live list, so it may be modified.
     *
     * @return live list of overlays for this MapView
     */
    public List<ObBaseOverlay> getOverlays() {
        return mOverlays;
    }

  public int getLatitudeSpan() {
    return 0;
  }
  
  public int getLongitudeSpan() {
    return 0;
  }
  
  public int getMaxZoomLevel() {
    return mTileStore.getMaxZoom();
  }
  
  /**
   * Saves zoom, map type and center; onRestoreInstanceState reads back zoom and center.
   */
  public void onSaveInstanceState(final Bundle bundle) {
    bundle.putInt(ZOOM, mZoom);
    bundle.putInt(VIEW, mView);
    bundle.putDouble(CENTLAT, mCenterLat);
    bundle.putDouble(CENTLON, mCenterLon);
  }

  public void setInhibit() {
    mInhibit = true;
  }
  
  /**
   * Reads state from default shared preferences with defaults zoom 4, OPENSTREET, 0,0 and 30 days.
   * The center was written as floats, so it comes back with float precision.
   */
  public void load(Context context) {
    if (mInhibit) {
      mInhibit = false;
      return;
    }
    if (mBackground != null) {
      mBackground.recycle();
    }
    mBackground = null;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    mZoom = prefs.getInt(ZOOM, 4);
    mView = prefs.getInt(VIEW, OPENSTREET);
    mCenterLat = prefs.getFloat(CENTLAT, 0);
    mCenterLon = prefs.getFloat(CENTLON, 0);
    mStoreTime = prefs.getInt(STORETIME, DEFSTORETIME);
    mTileStore = TileStore.getInstance(mView);
    updateMap();
  }
  
  public void store(Context context) {
    if (mInhibit) {
      mInhibit = false;
      return;
    }
    SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
    edt.putInt(ZOOM, mZoom);
    edt.putInt(VIEW, mView);
    edt.putFloat(CENTLAT, (float) mCenterLat);
    edt.putFloat(CENTLON, (float) mCenterLon);
    edt.putInt(STORETIME, mStoreTime);
    edt.commit();
  }
  
  public void onRestoreInstanceState(final Bundle bundle) {
    mZoom = bundle.getInt(ZOOM, 4);
    mCenterLat = bundle.getDouble(CENTLAT);
    mCenterLon = bundle.getDouble(CENTLON);
    updateMap();
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.save();
    // Scales about the view center by the pinch factor, then, when north is not locked, rotates
    // counter-clockwise by mDirection degrees.
    canvas.scale(mScale, mScale, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
    if (!mLockNorth) {
      canvas.rotate(-mDirection, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
    }
    // show background
    if (mBackground == null) {
      canvas.drawARGB(255, 215, 227, 244);
    } else {
      int w = mBackground.getWidth();
      int h = mBackground.getHeight();
      // Takes the middle half of the snapshot, e.g. 270,480 to 810,1440 for a 1080x1920 bitmap,
      // and stretches it over the clip, showing it at twice its size as for the next zoom level.
      Rect src = new Rect(w / 4, h / 4, 3 * w / 4, 3 * h / 4);
      Rect dst = canvas.getClipBounds();
      canvas.drawBitmap(mBackground, src, dst, null);
    }
    drawMaps(canvas);
    // Overlays are skipped while mode is above REFRESH, e.g. MOVE set during a drag.
    if (TileStore.mMode <= TileStore.REFRESH)
      drawOverlays(canvas);
    canvas.restore();
  }
  
  private void drawMaps(Canvas canvas) {
    // E.g. zoom 3 with 256-pixel tiles gives 2048, so one pixel is 360/2048 degrees of longitude.
    int worldSize = mTileSize << mZoom;
    mPixelDxInWorld = 360.0 / worldSize;
    mPixelDyInWorld = 180.0 / worldSize;
    int mx = xPos(mCenterLon, worldSize);
    int my = yPos(mCenterLat, worldSize);
    // Tile holding the center, e.g. mx 1100 gives tile x 1100/256 = 4.
    Point centPoint = new Point(mx / mTileSize, my / mTileSize);
    
    // Screen position of world pixel 0,0, used by toPixels.
    mCenterPoint = new Point(getWidth() / 2 - mx, getHeight() / 2 - my);
    // Screen position of the center tile's top-left corner, e.g. width 1080, mx 1100, tile 4: 540
    // - 1100 + 1024 = 464.
    mOffset = new Point((getWidth() / 2 - mx) + (centPoint.x * mTileSize), (getHeight() / 2 - my) + (centPoint.y * mTileSize));
    
    int not_drawn = 0;
    // Tile radii from half the view size plus a margin of 2, e.g. height 1920 gives 1920/256/2 + 2
    // = 5.
    int y_max = (getHeight() / mTileSize / 2) + 2;
    int x_max = (getWidth() / mTileSize / 2) + 2;
    
    // If mZoom changes while tiles are being drawn, the pass stops and a fresh REDISPLAY redraw is
    // posted.
    int old = mZoom;
    for (int i = -y_max; i <= y_max; i++) {
      for (int j = -x_max; j <= x_max ; j++) {
        not_drawn += drawTile(canvas, centPoint, i, j);
        if (old != mZoom) {
          TileStore.mMode = TileStore.REDISPLAY;
          postInvalidate();
          return;
        }
      }
    }
    // drawTile adds 1 per missing tile, 0 per drawn tile and -1 per failure. More than 4 missing
    // keeps mode REDISPLAY and schedules another pass. A pass with few missing tiles moves
    // REDISPLAY to REFRESH and redraws once more.
    if (not_drawn > 4) {
      TileStore.mMode = TileStore.REDISPLAY;
      postInvalidate();
    }
    else
    if (TileStore.mMode == TileStore.REDISPLAY) {
      TileStore.mMode = TileStore.REFRESH;
      postInvalidate();
    }
  }
  
  public Point getOffset() {
    return mOffset;
  }
  
  /**
   * Tile index is the center tile plus the offsets, and the screen position is the offset times
   * the tile size plus mOffset. Returns 1 when the tile is not cached, 0 when drawn and -1 when an
   * error was logged.
   */
  private int drawTile(Canvas canvas, Point centPoint, int i, int j) {
    final int t_x = centPoint.x + i;
    final int t_y = centPoint.y + j;
  
    int s_x = (mTileSize * i) + mOffset.x;
    int s_y = (mTileSize * j) + mOffset.y;
    
    try {
      Bitmap tile = mTileStore.getCached(mZoom, t_x, t_y);
      if (tile == null)
        return 1;
      canvas.drawBitmap(tile, s_x, s_y, null);
      return 0;
    } catch (Exception e) {
      Log.e(getClass().getName(),"drawmaps " + e.getMessage(), e);
    } catch (Throwable t) {
      Log.e(getClass().getName(),"drawmaps1 " + t.getMessage(), t);
    }
    return -1;
  }
  
  /**
   * Resets the load mode and drops the background bitmap before redrawing the map.
   */
  private void updateMap() {
    TileStore.mMode = TileStore.REFRESH;
    if (mBackground != null)
      mBackground.recycle();
    mBackground = null;
  }
  
  private void drawOverlays(Canvas canvas) {
    // Iterates backwards, so the first overlay in the list is drawn last and ends up on top.
    for (int i = mOverlays.size() - 1; i >= 0 ; i--) {
      mOverlays.get(i).draw(canvas, this, true);
    }
  }

  /* Get the y position on the map image for the given latitude. */
  public static int yPos(double lat, int worldSize) {
    // Mercator y as a fraction of the world height, e.g. latitude 0 gives 0.5, so 1024 in a 2048
    // world. No clamping here; the center is clamped by checkMap.
    final double sinLatitude = Math.sin(Math.toRadians(lat));
    final double l = 0.5 - (Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI));
    return (int) (l * worldSize);
  }

  /* Get the x position on the map image for the given longitude */
  public static int xPos(double lng, int worldSize) {
      // Linear in longitude: -180 gives 0, 0 gives worldSize/2, 180 gives worldSize.
      return (int) (((lng + 180.0) * worldSize) / (360.0));
  }
  
  /**
   * Caps levels at the store's maximum and returns that count at once, while a background thread
   * fetches the tiles. At level i it fetches the 2^i by 2^i tiles at zoom mZoom + i that cover the
   * center tile, e.g. center tile 4,3 at i = 2 gives x 16 to 19 and y 12 to 15.
   */
  public int fetchTiles(int levels) {
    int maxLevels = mTileStore.getMaxLevels();
    final int fetchLevel = levels < maxLevels ? levels : maxLevels;

    new Thread() {
      public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Runs on the worker thread and writes into the shared mCenterTile field.
        getCenterTile(mCenterTile);

        for (int i = 0; i < fetchLevel; ++i) {
          int xCenter = mCenterTile.x << i;
          int yCenter = mCenterTile.y << i;
          int delta = 1 << i;
          
          for (int xOff = 0; xOff < delta; ++xOff) {
            for (int yOff = 0; yOff < delta; ++yOff) {
              mTileStore.fetch(mZoom + i, xCenter + xOff, yCenter + yOff);
            }
          }
        }
      }
    }.start();
    
    return fetchLevel;
  }
  
  @SuppressLint("ClickableViewAccessibility")
@Override
  public boolean onTouchEvent(final MotionEvent me) {
    boolean consumed = false;
    
    // The scale detector sees every event, including those ignored below.
    mScaleDetector.onTouchEvent(me);

    // A gesture only starts on ACTION_DOWN; other events without a tracked pointer are not
    // consumed.
    if (mPointerIdx == INVALIDPTR) {
      if (me.getAction() != MotionEvent.ACTION_DOWN)
        return consumed;
      mPointerIdx = me.getActionIndex();
    }
    
    float[] mev = new float[2];
    mev[0] = me.getX(mPointerIdx);
    mev[1] = me.getY(mPointerIdx);
    // Maps the touch through the inverse pinch matrix so it matches the scaled drawing.
    invert(mev);
    switch (me.getAction()) {
    case MotionEvent.ACTION_DOWN:
      mPointerIdx = me.getActionIndex();
      long dtime = me.getEventTime();
      if (dtime - mDtime < DBL_CLCK_TIME) {
        zoomInFixing((int)mev[0], (int)mev[1]);
      }
      mDtime = dtime;
      mLast = mev;
      mMoving = 0;
      return true;
    case MotionEvent.ACTION_MOVE:
      // The pixel delta since the last event moves the center; mode MOVE keeps draw from drawing
      // overlays during the drag.
      int x = (int) (mev[0] - mLast[0]);
      int y = (int) (mev[1] - mLast[1]);
      scrollBy(x, y);
      TileStore.mMode = TileStore.MOVE;
      mMoving += Math.abs(x) + Math.abs(y);
      invalidate();
      mLast = mev;
      return true;
    case MotionEvent.ACTION_UP:
      mPointerIdx = INVALIDPTR;
      TileStore.mMode = TileStore.REFRESH;
      // A tap held longer than 1000 ms is a long tap, otherwise a short tap; overlays are asked in
      // list order until one consumes it.
      if (mMoving <= 20) {
        long time = me.getEventTime() - me.getDownTime();
        mLast = mev;
        final ObGeoPoint geop = fromPixels((int) mLast[0],(int) mLast[1]);

        for (ObBaseOverlay overlay: mOverlays) {
          if (time > 1000) {
            consumed = overlay.onLongTap(geop, this);
          } else {
            consumed = overlay.onShortTap(geop, this);
          }
          if (consumed)
            break;
        }
      } else {
        invalidate();
        mMoving = 0;
      }
      showZoom();
      invalidate();
      break;
    case MotionEvent.ACTION_CANCEL:
      mPointerIdx = INVALIDPTR;
      break;
    default:
      return consumed;
    }
    // Only ACTION_UP and ACTION_CANCEL get here, as DOWN and MOVE returned above; the method
    // reports the event as handled either way.
    for (ObBaseOverlay overlay: mOverlays) {
      consumed = overlay.onTouchEvent(me, this);
      if (consumed)
        break;
    }
    return true;
  }

  /** SqDistance
   * Computes the square of the distance in pixel^2 between two geopoints in the world image.
   * 
   * @param p1 one geopoint
   * @param p2 another geopoint
   * @return square of distance
   */
  public int SqDistance(ObGeoPoint p1, ObGeoPoint p2) {
    // Distance in world pixels at the current zoom, e.g. dx 3 and dy 4 give 25.
    int worldSize = mTileSize << mZoom;
    int dx = xPos(p1.getLongitudeE6() / 1E6, worldSize) - xPos(p2.getLongitudeE6() / 1E6, worldSize);
    int dy = yPos(p1.getLatitudeE6() / 1E6, worldSize) - yPos(p2.getLatitudeE6() / 1E6, worldSize);
    return (dx * dx + dy * dy);
  }

  private void invert(float[] fe) {
    mMatrix.invert(mInverse);
    mInverse.mapPoints(fe);
  }

  /**Adds a zoom control to the map
   * This control is automatically displayed and hides itself after a small delay.
   * @param zc a ZoomControls as set up upon the map
   */
  public void setZoomControl(ZoomControls zc) {
    mZoomCtl = zc;
    mZoomCtl.setOnZoomInClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          zoomIn();
        }
    });
    mZoomCtl.setOnZoomOutClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          zoomOut();
        }
    });
  }

  
  @Override
  public ObGeoPoint fromPixels(int x, int y) {
    // Rotates the offset from the view center by mDirection unless north is locked, then converts
    // pixels to degrees linearly around the center. With a 2048 world, 100 pixels right of center
    // adds about 17.58 degrees of longitude.
    double r = 0;
    
    if (!mLockNorth)
      r = Math.toRadians(mDirection);
    
    double a = x - (getMeasuredWidth()/2);
    double b = y - (getMeasuredHeight()/2);
      
    double xx = (Math.cos(r) * a) - (Math.sin(r) * b);
    double yy = (Math.sin(r) * a) + (Math.cos(r) * b);
    
    int worldSize = mTileSize << mZoom;
    mPixelDxInWorld = 360.0 / worldSize;
    mPixelDyInWorld = 180.0 / worldSize;
    
    int g_x = (int)( (mCenterLon + (mPixelDxInWorld * xx)) * 1e6);
    int g_y = (int)( (mCenterLat - (mPixelDyInWorld * yy)) * 1e6);
    return new ObGeoPoint(g_y, g_x);
  }

  @Override
  public Point toPixels(ObGeoPoint in) {
    // Clamps latitude, projects to world pixels rounded to nearest, then shifts by mCenterPoint,
    // which the last drawMaps computed, so the result matches the most recent drawing.
    double x = (in.getLongitudeE6() / 1.0E6 + 180.0) / 360.0;
    double lat = in.getLatitudeE6() / 1.0E6;
    if (lat > MaxLatitude)
      lat = MaxLatitude;
    else if (lat < MinLatitude)
      lat = MinLatitude;
    final double sinLatitude = Math.sin(lat * Math.PI / 180);
    double y = 0.5 - (Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI));
    double worldSize = mTileSize << mZoom;
    Point result = new Point((int) (x * worldSize + 0.5), (int) (y * worldSize + 0.5));
    
    result.offset(mCenterPoint.x, mCenterPoint.y);

    return result;    
  }

  @Override
  public float metersToEquatorPixels(float meters) {
    return 0;
  }
  
  /**Puts the map's central tile in the given Point object.
   * @param point a Point that will receive the tile.
   */
  public void getCenterTile(Point point) {
    int worldSize = mTileSize << mZoom;
    final int mx = xPos(mCenterLon, worldSize);
    final int my = yPos(mCenterLat, worldSize);
    point.set(mx / mTileSize, my / mTileSize);
  }
  
  /**Sets the rotation of the map display, in degrees clockwise.
   * @param mapRotation amount of clockwise rotation
   */
  public void setMapRotation(float mapRotation) {
    mDirection = mapRotation;
  }
  
  /**Gets the current rotation of the map display, in degrees clockwise
   * @return degrees rotation.
   */
  public float getMapRotation() {
    return mDirection;
  }
  
  /**Gets the current map latitude in float degrees
   * @return current latitude
   */
  public double getCenterLatitude() {
    return mCenterLat;
  }
  
  /** Gets the current map longitude in float degrees
   * @return current longitude
   */
  public double getCenterLongitude() {
    return mCenterLon;
  }
  
  /**
   * Values above 60 are capped; there is no lower bound.
   */
  public void setStorageTime(int days) {
    if (days > MAXSTORETIME)
      mStoreTime = MAXSTORETIME;
    else
      mStoreTime = days;
  }
  
  public int getStorageTime() {
    return mStoreTime;
  }
  
  /**
   * Jumps to the point at once, with the same clamping and reset as setCenter.
   */
  public void animateTo(ObGeoPoint point) {
    mCenterLat = point.getLatitudeE6() / 1E6;
    mCenterLon = point.getLongitudeE6() / 1E6;    
    checkMap();
    updateMap();
  }

  @Override
  public void scrollBy(int x, int y) {
    // Converts the pixel scroll into a latitude/longitude change.
    mCenterLon -= x * mPixelDxInWorld;
    // Dragging right (positive x) lowers longitude and dragging down raises latitude, so the map
    // follows the finger.
    mCenterLat += y * mPixelDyInWorld;
    checkMap();
    updateMap();
  }

  private void checkMap() {
    // Latitude is clamped to the Mercator limits; longitude beyond 180 is set to -175 and below
    // -180 to 175.
    if (mCenterLat > MaxLatitude)
      mCenterLat = MaxLatitude;
    else
    if (mCenterLat < MinLatitude)
      mCenterLat = MinLatitude;
    if (mCenterLon > 180)
      mCenterLon = -175;
    if (mCenterLon < -180)
      mCenterLon = 175;
  }
  
  public void setCenter(ObGeoPoint geoPnt) {
    mCenterLat = geoPnt.getLatitudeE6() / 1E6;
    mCenterLon = geoPnt.getLongitudeE6() / 1E6;    
    checkMap();
    updateMap();
  }

  public void stopAnimation(boolean jumpToFinish) {
  }

  /**
   * Sets the zoom level 
   * @param zoom the level to zoom too
   * @return the zoom level actually set.
   */
  public int setZoom(int zoom) {
    // Zoom is capped at the store's maximum; there is no lower bound and no redraw reset here.
    if (zoom < getMaxZoomLevel())
      mZoom = zoom;
    else
      mZoom = getMaxZoomLevel();
    return mZoom;
  }

  public void zoomToSpan(int latSpanE6, int lonSpanE6) {
  }

  /**Increases the zoom value, thus zooming the map.
   */
  public boolean zoomIn() {
    // Before raising the zoom, the current view is drawn into a screen-sized RGB_565 bitmap that
    // draw then stretches as a preview. Cached tiles are cleared first to free memory; any
    // Throwable, such as running out of memory, leaves the zoom unchanged and returns false.
    if (mZoom < getMaxZoomLevel()) {
      try {
        DisplayMetrics dm = new DisplayMetrics();
        mParent.getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (mBackground != null) {
          mBackground.recycle();
          mBackground = null;
        }
        mTileStore.clear();
        System.gc();
        mBackground = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(mBackground);
        draw(canvas);
        mZoom++;
        TileStore.mMode = TileStore.REFRESH;
        return true;
      } catch (Throwable tr) {
        System.gc();
      }
    }
    return false;
  }
  
  /**Decreases the zoom value, thus zooming the map.
   */
  public boolean zoomOut() {
    // The lowest zoom reached this way is 2.
    if (mZoom > 2) {
      mZoom--;
      updateMap();
      return true;
    }
    return false;
  }
  
  public boolean zoomInFixing(int xPixel, int yPixel) {
    if (mZoom < getMaxZoomLevel()) {
      // Scrolls so the given pixel becomes the center before zooming.
      scrollBy(-(xPixel - (getMeasuredWidth() / 2)), -(yPixel - (getMeasuredHeight() / 2)));
      zoomIn();
      return true;
    }
    return false;
  }

  public boolean zoomOutFixing(int xPixel, int yPixel) {
    if (mZoom > 2) {
      scrollBy(-(xPixel - (getMeasuredWidth() / 2)), -(yPixel - (getMeasuredHeight() / 2)));
      zoomOut();
      return true;
    }
    return false;
  }
  
  /** showZoom
   * 
   * Invoked when a 'tap' on the map is detected.
   * It shows a zoom control for a few seconds, if a control is set.
   * 
   */
  public void showZoom() {
    // Each call shows the control and posts a hide 3500 ms later on the static handler.
    if (mZoomCtl != null) {
      mZoomCtl.show();
      myHandler.postDelayed(new Runnable() {           
        @Override
        public void run () {
          if (mZoomCtl != null)
            mZoomCtl.hide();
        }
      }, 3500);
    }
  }
  
   /**
    * Removes cached tile files older than the storage time.
    */
  public void terminate() {
    // Cutoff is now minus mStoreTime days, in milliseconds since the epoch.
    Calendar clndr = Calendar.getInstance();
    clndr.add(Calendar.DATE, -mStoreTime);  // days
    long timeLimit = clndr.getTimeInMillis();
    TileStore.removeFiles(timeLimit);
  }

  public void orientationChanged(float orientation) {
    Iterator<ObBaseOverlay> itr = mOverlays.iterator();
    while (itr.hasNext()) {
      ObBaseOverlay base = itr.next();
      base.orientationChanged(orientation);
    }
  }

  public void updateLocation (ObGeoPoint obgeo) {
    Iterator<ObBaseOverlay> itr = mOverlays.iterator();
    while (itr.hasNext()) {
      ObBaseOverlay base = itr.next();
      base.locationChanged(obgeo);
    }
  }
  
  /**
   * Keeps the Activity for zoomIn, which reads its display metrics, and gives the screen size to
   * TileStore.
   */
  public void init(Activity parent) {
    mParent = parent;
    DisplayMetrics dm = new DisplayMetrics();
    parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
    Point screen = new Point(dm.widthPixels, dm.heightPixels);
    TileStore.setDisplay(screen);
    updateMap();
  }

  // image scaling
  public float getScaleXY() {
    return mScale;
  }
  
  public int getTileSize() {
    return mTileSize;
  }

  /**
   * Matrix values 0 and 4 are the x and y scale, 2 and 5 the translation. Beyond 2 or under 0.5
   * the matrix is reset and the zoom steps; otherwise scaling is applied about the view center.
   */
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	  float[] values = new float[9];

	  @Override
	  public boolean onScale(ScaleGestureDetector detector) {
		  float scaleFactor = detector.getScaleFactor();
		  mMatrix.getValues(values);
		  if (values[0] > 2.0f) {
			  values[0] = 1.0f;
			  values[4] = 1.0f;
			  values[2] = 0.0f;
			  values[5] = 0.0f;
			  mMatrix.setValues(values);
			  zoomIn();
		  }
		  else
		  if (values[0] < 0.5f) {
			  values[0] = 1.0f;
			  values[4] = 1.0f;
			  values[2] = 0.0f;
			  values[5] = 0.0f;
			  mMatrix.setValues(values);
			  zoomOut();
		  }
		  else {
			  mMatrix.postScale(scaleFactor, scaleFactor, getMeasuredWidth()/2, getMeasuredHeight()/2);
			  invalidate();
		  }
		  // values[0] was read before this event's postScale, so mScale holds the previous scale,
		  // or 1 after a reset.
		  mScale = values[0];
		  return true;
	  }
  }
}
