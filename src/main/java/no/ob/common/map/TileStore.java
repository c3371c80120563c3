/*
 * Keeps map tile bitmaps in one process-wide memory cache keyed by "/zoom/x/y.png" strings, filled
 * by a background thread that reads each tile from a disk cache or downloads it from a tile
 * server. getInstance(type) holds a single current store, made as a subclass chosen by map type;
 * when a new store replaces it, the old one's tiles are cleared and its loader stops. getCached
 * answers from memory or queues the key and starts the loader, which tries getFromFile, then
 * getFromNet, and both hand tiles to put, which evicts the oldest keys. fetch downloads to disk
 * only, and removeFiles prunes old files in the background.
 */
package no.ob.common.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.ob.common.util.FileUtils;

public class TileStore
{
    public static final int ZOOMOUT = 2;
    public static final int ZOOMIN = 3;
    /**
     * REDISPLAY, REFRESH and MOVE are 1, 2 and 4, one bit each, so they can be OR-ed together;
     * mMode starts as REDISPLAY.
     */
    public static final int REDISPLAY = 1;
    public static final int REFRESH = 2;
    public static final int MOVE = 4;

    /**
     * One-pixel placeholder that put and clear never recycle, so it may sit in the cache under any
     * number of keys.
     */
    protected static final Bitmap DUMMYBITMAP = Bitmap.createBitmap(1,1, Bitmap.Config.RGB_565);

    public static int mMode = REDISPLAY;

    protected static final String SUPPORT_URL = "http://tile.openstreetmap.org";
    protected static final String PATH_MAPSCACHE = "/Android/data/ob/map";

	/**
	 * Static, so all stores share it; the initial capacity 37 equals IMG_HASH_LIMIT +
	 * IMG_HASH_EXTRA (34 + 3).
	 */
	protected static Map<String, Bitmap> tileCache = Collections.synchronizedMap(new HashMap<String, Bitmap>( 37 ));
    /**
     * Keys waiting to load, head first; getCached appends only keys not already present, and the
     * loader removes the head only after handling it.
     */
    protected static List<String> mLoadingTilesList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Keys of tileCache in insertion order, oldest first, which put uses to pick what to evict;
	 * changed only under tileCache's lock.
	 */
	protected static List<String> keyList = new ArrayList<String>(37);

	/**
	 * Root of this store's tile files; a tile lives at mCacheDir + key, and subclasses may pass a
	 * subfolder.
	 */
	protected File mCacheDir = null;

	private static TileStore mInstance = null;

    /**
     * Set while a cleanup thread is pending or running, so removeFiles starts no second one.
     */
    private static boolean mCleanup = false;
    /**
     * Cache size above which put evicts; setDisplay recomputes it from the screen size.
     */
    private static int mTiles = 34;
    public static final int IMG_HASH_LIMIT = 34;
    public static final int IMG_HASH_EXTRA = 3;

    protected static int mServerCounter = 0;
    /**
     * Cleanup waits 27 000 ms, that is 27 s, before it touches any file.
     */
    protected static final long INITIALDELAY = 27000L;

    /**
     * Above 1, each downloaded tile is enlarged by this factor in both dimensions; the default 0
     * leaves tiles as decoded.
     */
    protected static int mScale;
    /**
     * Size in bytes of the scratch buffer given to BitmapFactory for each decode.
     */
    private static final int BITMAPSIZE = 16384;

    /**
     * The loader thread, or null when none runs; the thread sets it back to null as it ends so the
     * next miss starts a new one.
     */
    private Thread mLoadTask = null;

	protected TileStore(final File pCacheDir) {
		mCacheDir = pCacheDir;
		mCacheDir.mkdirs();
	}

	protected static TileStore getInstance() {
        // Without an instance, OPENSTREET falls to the default branch and a StreetMapCache is made.
        return mInstance == null ? getInstance(ObMapView.OPENSTREET) : mInstance;
	}

    /**
     * A store already of the requested class is kept, so asking twice for GOOGLESAT returns the
     * same object; otherwise a new store is built on the shared cache root, e.g. switching from
     * StreetMapCache to GOOGLESAT makes a GoogleSatCache and clears the street tiles.
     */
    public static TileStore getInstance(final int pStoreType) {
        TileStore old = mInstance;
        switch (pStoreType) {
            case ObMapView.GOOGLEMAP :
                if (! (mInstance instanceof GoogleMapCache))
                    mInstance = new GoogleMapCache( getCacheDir() );
                break;
            case ObMapView.GOOGLETERRAIN :
                if (! (mInstance instanceof GoogleTerrainCache))
                    mInstance = new GoogleTerrainCache( getCacheDir() );
                break;
            case ObMapView.GOOGLESAT :
                if (! (mInstance instanceof GoogleSatCache))
                    mInstance = new GoogleSatCache( getCacheDir() );
                break;
            case ObMapView.OPENSEA :
                if (! (mInstance instanceof SeaMapCache))
                    mInstance = new SeaMapCache( getCacheDir() );
                break;
            case ObMapView.ENIROLAND :
                if (! (mInstance instanceof EniroLandCache))
                    mInstance = new EniroLandCache( getCacheDir() );
                break;
            case ObMapView.ENIROSEA :
                if (! (mInstance instanceof EniroSeaCache))
                    mInstance = new EniroSeaCache( getCacheDir() );
                break;
            case ObMapView.ENIROSAT :
                if (! (mInstance instanceof EniroSatCache))
                    mInstance = new EniroSatCache( getCacheDir() );
                break;
            case ObMapView.NORWAYTOPO :
                if (! (mInstance instanceof NorwayTopoCache))
                    mInstance = new NorwayTopoCache( getCacheDir() );
                break;
            case ObMapView.TRANSPORT :
                if (! (mInstance instanceof TransportCache))
                    mInstance = new TransportCache( getCacheDir() );
                break;
            case ObMapView.BICYCLE :
                if (! (mInstance instanceof BicycleCache))
                    mInstance = new BicycleCache( getCacheDir() );
                break;
            case ObMapView.SWEDENTOPO :
                if (! (mInstance instanceof SwedenTopoCache))
                    mInstance = new SwedenTopoCache( getCacheDir() );
                break;
            case ObMapView.OPENTOPO :
                if (! (mInstance instanceof OpenTopoCache))
                    mInstance = new OpenTopoCache( getCacheDir() );
                break;
            default :
                if (! (mInstance instanceof StreetMapCache))
                    mInstance = new StreetMapCache( getCacheDir() );
                break;
		}
        // The stores share the memory cache and their tile keys may be alike, so a new store drops
        // the tiles of the one it replaces.
        if (old != null && old != mInstance)
            old.clear();
        return mInstance;
	}

    /**
     * pMaxtime is a time in milliseconds compared with File.lastModified; 0 removes every file. An
     * interrupt during the delay resets the flag and deletes nothing.
     */
    public static void removeFiles(final long pMaxtime) {
        if (!mCleanup) {
            mCleanup = true;
            new Thread() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        sleep(INITIALDELAY);
                    } catch (InterruptedException e) {
                        mCleanup = false;
                        return;
                    }
                    DeleteRecursive(getCacheDir(), pMaxtime);
                    mCleanup = false;

                }
            }.start();
        }
    }

    /**
     * Depth first: children go before their directory, and a directory left empty is removed
     * whatever its age. Then any entry older than pMaxtime goes; File.delete fails on a non-empty
     * directory, so only files and empty folders disappear. With pMaxtime a week back, a tile
     * written ten days ago is deleted and one from two days ago stays.
     */
    private static void DeleteRecursive(final File fileOrDirectory, final long pMaxtime)
    {
        if (fileOrDirectory.isDirectory()) {
            File[] lst = fileOrDirectory.listFiles();
            if (lst != null) {
                for (File child : lst) {
                    DeleteRecursive(child, pMaxtime);
                }
            }
            File[] files = fileOrDirectory.listFiles();
            if ((files == null) || (files.length == 0)) {
                fileOrDirectory.delete();
            }
        }
        // delete also any files older than given date
        if ((pMaxtime == 0) || (fileOrDirectory.lastModified() < pMaxtime))
            fileOrDirectory.delete();
    }

    /**
     * Negative coordinates return null without queuing. A miss also returns null: the loader later
     * puts the tile into the shared cache, where the next call for the same key finds it.
     */
    public Bitmap getCached(final int pZoom, final int pX, final int pY) throws IOException {
        Bitmap result = null;
        if ((pX >= 0) && (pY >= 0)) {
            String key = getTileDef(pZoom, pX, pY);
            result = tileCache.get(key);
            if (result == null) {
                // get from file system
                // let submit a thread for this
                if (!mLoadingTilesList.contains(key)) {
                    mLoadingTilesList.add(key);
                }

                // now make sure there is a thread
                if (mLoadTask == null) {
                    startLoadTask();
                }
            }
        }
        return result;
    }

    protected void startLoadTask() {
        mLoadTask = new Thread( new Runnable() { public void run() {
            // A store that has been replaced stops loading; the new one takes the queue.
            while (!mLoadingTilesList.isEmpty() && mInstance == TileStore.this) {
                // The head is read but left in the queue while it loads, so getCached sees it as
                // pending and does not add it again.
                String key = mLoadingTilesList.get(0);

                if (!getFromFile(key)) {
                    getFromNet(getSupportUrl(key), key);
                }

                // remove most (15 tiles) pending loading tasks in order
                // to load only latest tiles
                synchronized (mLoadingTilesList) {
                // A store replaced during the load leaves the shared queue to the new store's loader.
                if (mInstance != TileStore.this)
                    break;
                // With 20 keys after a load, the first 5 are dropped, the head among them, leaving
                // the newest 15; at 15 or fewer only the head goes.
                if (mLoadingTilesList.size() > 15) {
                    // Keeps the newest 15; the head just handled goes with the older ones, so it
                    // is not removed a second time.
                    mLoadingTilesList.subList(0, mLoadingTilesList.size() - 15).clear();
                }
                else
                    mLoadingTilesList.remove(0);
                }
            }
            mLoadTask = null;
        }
        } );
        mLoadTask.start();
    }

    /**
     * Runs on the caller's thread and fills only the disk cache, not the memory cache.
     */
    public void fetch( final int pZoom, final int pX, final int pY) {
        String key = getTileDef(pZoom,pX,pY);
        _fetch(key);
    }

	/**
	 * Root shared by all stores, given by FileUtils for PATH_MAPSCACHE.
	 */
	protected static File getCacheDir() {
        File result = null;
        result = FileUtils.externalPath(PATH_MAPSCACHE);
        return result;
    }

	/**
	 * Web Mercator tile numbers: x splits longitude into 2^zoom columns, y maps latitude through
	 * the Mercator projection into 2^zoom rows from the north. At lat 0, lon 0, zoom 1: x =
	 * floor(180 / 360 * 2) = 1, and log(tan 0 + 1 / cos 0) = log 1 = 0 gives y = floor(1 / 2 * 2)
	 * = 1.
	 */
	public static int[] latLon2ContainingTileNumber(final double pLat, final double pLon, final int pZoom) {
		int[] result = new int[2];

		result[0] = (int)(Math.floor( (pLon + 180) / 360 * (1 << pZoom) ));
		result[1] = (int)(Math.floor( (1 - Math.log(Math.tan(Math.toRadians(pLat)) + 1 / Math.cos(Math.toRadians(pLat))) / Math.PI) /2 * (1 << pZoom)));

		return result;
	}


	/**
	 * Evicts oldest entries only while the size is above mTiles, then adds, so the cache holds at
	 * most mTiles + 1: with mTiles 34 and 35 entries, one goes and the new tile makes 35 again.
	 */
	public void put( String pKey, Bitmap pTile ) {
        // keyList and the cache change together, under the cache's lock as in clear().
        synchronized (tileCache) {
            // A tile that a replaced store was still loading is not shown.
            if (mInstance != this)
                return;

            // make sure the cache stays small
            int size = tileCache.size();
            while (size > mTiles) {
                try {
                    String rm = keyList.get( 0 );
                    Bitmap del = tileCache.get(rm);
                    // Evicted tiles are recycled at once to free their pixel memory; the shared
                    // placeholder is spared.
                    if ((del != null) && (del != DUMMYBITMAP)) {
                        del.recycle();
                    }
                    tileCache.remove( rm );
                    keyList.remove(0);
                    size = keyList.size();
                }
                catch( Exception e ) {
                    Log.e( getClass().getName(), "put " + e.getMessage(), e );
                }
            }
            keyList.add( pKey );
        tileCache.put( pKey, pTile );
        }
	}

	/**
	 * Zoom 5, x 17, y 10 gives "/5/17/10.png", used as memory key, as file path under mCacheDir
	 * and as the URL suffix.
	 */
	protected String getTileDef( final int pZoom, final int pX, final int pY) {
		return "/" + pZoom + "/" + pX + "/" + pY + ".png";
	}
	protected String getSupportUrl(final String pTileDef) {
		return SUPPORT_URL + pTileDef;
	}

	public int offsetX() { return 0; }
	public int offsetY() { return 0; }

	/**
	 * Recycles every cached tile but the placeholder, so a bitmap still held by a caller must not
	 * be drawn afterwards.
	 */
	public void clear() {
        // The loader thread puts tiles meanwhile; a synchronized map is iterated under its lock.
        synchronized (tileCache) {
        Collection<Bitmap> tiles = tileCache.values();
        for (Bitmap tile : tiles) {
            // do not burn the dummy bitmap
            if (tile != DUMMYBITMAP)
                tile.recycle();
        }
        tileCache.clear();
        keyList.clear();
        }
	}

	/**
	 * Saved as JPEG at quality 90 whatever the key's extension; BitmapFactory decodes by content,
	 * so getFromFile reads it back. Failures are swallowed and the tile is simply absent on disk.
	 */
	protected void dumpPicture(final File pFile, final Bitmap pBitmap) {
		try {
			FileOutputStream fOut = new FileOutputStream(pFile);
			pBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.close();
		}
		catch( Exception e) {
			// ignore ...
		}
	}


	/**
	 * Longitude of the tile's west edge; x 1 at zoom 1 gives 1 / 2 * 360 - 180 = 0.
	 */
	protected double tile2lon(final int pX, final int pZ) {
		return pX / Math.pow(2.0, pZ) * 360.0 - 180;
	}

	/**
	 * Latitude of the tile's north edge, atan(sinh(n)) inverting the Mercator y; row 0 gives n = π
	 * and about 85.05 degrees.
	 */
	protected double tile2lat(final int pY, final int pZ) {
		double n = Math.PI - (2 * Math.PI * pY) / Math.pow( 2.0, pZ);
		return 180 / Math.PI * Math.atan( 0.5 * (Math.exp(n) - Math.exp(-n)) );
	}

	/**
	 * Subclasses lower this, e.g. TransportCache returns 15.
	 */
	public int getMaxZoom() {
        return 25;
    }

	public int getMaxLevels() {
        return 4;
    }

    /**
     * Skips tiles already on disk. Unlike getFromNet it never puts the tile into the memory cache.
     */
    protected void _fetch(final String pKey) {
        // prepare a file path to fetch the image, get it from the web and dump it to a file
        File dumpfile = new File(mCacheDir + pKey);
        if (!dumpfile.exists()) {
            // only fetch if not in cache
            int lastslash = pKey.lastIndexOf("/");
            String imgdir = pKey.substring(0,lastslash);
            String filename = pKey.substring(lastslash + 1);
            Bitmap bm = null;
            InputStream is = null;
            String urlstr = getSupportUrl(pKey);

            try {
                URL xurl = null;
                try {
                    xurl = new URL( urlstr );
                    URLConnection conn = xurl.openConnection();
                    conn.setRequestProperty("accept", "text/html, application/xml;q=0.9, image/png, image/jpeg");
                    is = conn.getInputStream();

                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Gives the decoder a 16 KB scratch buffer instead of letting it allocate its
                    // own.
                    opt.inTempStorage = new byte[BITMAPSIZE];

                    bm = BitmapFactory.decodeStream( is, null, opt );
                    if (bm != null) {
                        if (mScale > 1) {
                            Bitmap obm = bm;
                            // Filtering is off, so pixels are simply repeated: a 256-pixel tile at
                            // mScale 2 becomes 512 pixels; the unscaled bitmap is recycled at
                            // once.
                            bm = Bitmap.createScaledBitmap(bm, bm.getWidth() * mScale, bm.getHeight() * mScale, false);
                            obm.recycle();
                        }
                    // and store in cache for lazy future
                        File xdir = new File(mCacheDir, imgdir);
                        xdir.mkdirs();
                        File xfile = new File(xdir, filename);
                        dumpPicture(xfile, bm);

                    }
                }
                catch (Exception e) {
                    Log.e(getClass().getName(), "Problems reading image from web: " + urlstr , e);
                }
                catch (Throwable e) {
                    if (bm != null)
                        bm.recycle();
                    Log.e(getClass().getName(), "No mem: " + urlstr , e);
                    clear();
                }
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch( IOException e ) {
                        Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

	/**
	 * Used by the loader: a decoded tile goes into memory first, then to disk. Any failure, out of
	 * memory included, is logged and frees the bitmap but leaves the cache as it is.
	 */
	protected void getFromNet(final String pSupportUrl, final String pKey) {
		// prepare a file path to fetch the image, get it from the web and dump it to a file
		int lastslash = pKey.lastIndexOf("/");
		String imgdir = pKey.substring(0,lastslash);
		String filename = pKey.substring(lastslash + 1);
		Bitmap bm = null;
        InputStream is = null;

		try {
			try {
				URL xurl = new URL( pSupportUrl );
				is = xurl.openStream();
	            bm = BitmapFactory.decodeStream( is );
                if (bm != null) {
                    if (mScale > 1) {
                        Bitmap obm = bm;
                        bm = Bitmap.createScaledBitmap(bm, bm.getWidth() * mScale, bm.getHeight() * mScale, false);
                        obm.recycle();
                    }
                    put(pKey, bm);
                // and store in cache for lazy future
                    File xdir = new File(mCacheDir, imgdir);
                    xdir.mkdirs();
                    File xfile = new File(xdir, filename);
                    dumpPicture(xfile, bm);
                }
			}
			catch (Throwable e) {
                if (bm != null)
                    bm.recycle();
				Log.e(getClass().getName(), "Problems reading image from web: " + pSupportUrl);
			}
		}
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch( IOException e ) {
                    Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                }
            }
        }
	}
	
	/**
	 * True only when the file decoded and was put into the cache; false sends the loader to the
	 * network.
	 */
	protected boolean getFromFile(final String pKey) {
		File thisFile = new File(mCacheDir + pKey);
		boolean found = false;
		if (thisFile.exists()) {
			Bitmap bm = null;
			try {
				// handling of limited memory
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inTempStorage = new byte[BITMAPSIZE];
				bm = BitmapFactory.decodeFile(thisFile.getAbsolutePath(), opt);
				// A file that does not decode is deleted, or marked for deletion at exit, so the
				// next request downloads it afresh.
				if (bm == null) {
					Log.e(getClass().getName(), "Problems reading image from disk: " + thisFile);
					// unrecognized image format ... delete
					boolean rc = thisFile.delete();
					if (!rc)
						thisFile.deleteOnExit();
				}
				else {
					put( pKey, bm );
					found = true;
				}
			}
			catch (Throwable e) {
				Log.e(getClass().getName(), "Problems reading image from file: " + thisFile, e);
				if (bm != null)
                    bm.recycle();
			}
		}
		return found;
	}
	
	/**
	 * Columns and rows are rounded to whole 256-pixel tiles, then 4 spares per axis and 7 more are
	 * added: 480 x 800 gives (2 + 4) * (3 + 4) + 7 = 49.
	 */
	public static void setDisplay( final Point pSize ) {
            // just count the amount of tiles in portrait for big display ... should be okay !!
            // also consider the bitmap cache ... we need some elements more than necessary image tiles
            mTiles = ((pSize.x + 128) / 256) + 4;
            mTiles *= ((pSize.y + 128) / 256) + 4;
            mTiles += 7;
	}
	
	@Override
	public void finalize() {
		// A replaced store's tiles went in getInstance; the shared cache now holds its successor's.
		if (mInstance == this)
			clear();
	}

	/**
	 * Static, so it applies to every store, and only to tiles decoded afterwards.
	 */
	public static void setScale(int pScale) {
		mScale = pScale;
	}
}
