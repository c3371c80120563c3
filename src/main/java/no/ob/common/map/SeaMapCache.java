package no.ob.common.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SeaMapCache extends StreetMapCache {
	private static final String SUPPORT_URL = "http://tiles.openseamap.org/seamark";
	private int mZoom;

	public SeaMapCache(File dir)
	{
		super (new File(dir.getAbsolutePath()+"/opensea"));
	}

	@Override
	public int getMaxZoom()
	{
		return 18;
	}

	@Override
	protected String getSupportUrl(String tileDef)
	{
		return SUPPORT_URL+tileDef;
	}

	/**
	 * Get "/zoom/X/Y.png" definition for this tile
	 * 
	 * @return definition of tile
	 */
	@Override
	protected String getTileDef(int zoom,
			int xtile,
			int ytile)
	{
		// getFromNet reads mZoom, so getTileDef must run first for the same tile.
		mZoom = zoom;
		return "/" + zoom + "/" + xtile + "/" + ytile+".png";
	}

	/**
	 * Get tile from Net (if any) and store it
	 * 
	 * Use StreetMap as background and overlay the sea marks on it
	 */
	@Override
	protected void getFromNet(String supportUrl, String tileDef)
	{
		// This is the street map URL for the same tile; supportUrl is the seamark one.
		String streetUrl = super.getSupportUrl(tileDef);	// StreetMaps URL 
		// For "/12/2170/1200.png", folder is "/12/2170" and img is "1200.png".
		int split = tileDef.lastIndexOf("/");
		String folder = tileDef.substring(0,split);
		String img = tileDef.substring(split+1);
		
		Bitmap bmp=null;
		try {
			bmp = getStreamMap(true, streetUrl);	// street map
			// Sea marks are overlaid only above zoom 8; lower zooms store the street tile alone.
			if (mZoom > 8) {
				Bitmap sea=null;
				Bitmap res=null;

				try {
					sea = getStreamMap(false, supportUrl);
					// Overlay sea
					res = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.RGB_565);
					Canvas c = new Canvas(res);
					Paint paint = new Paint();
					c.drawBitmap(bmp, 0, 0, paint);
					c.drawBitmap(sea, 0, 0, paint);
					// Recycled only now: when the sea marks fail, the street tile is kept alone.
					bmp.recycle();
					bmp = res;
				}
				catch (Throwable t) {
					if (res != null)
						res.recycle();
				}
				if (sea != null)
					sea.recycle();
			}

			if (bmp != null) {
				// Nearest-neighbour scale by an integer factor, e.g. 256 pixels at mScale 2
				// becomes 512.
				if (mScale > 1) {
					Bitmap res = Bitmap.createScaledBitmap(bmp, bmp.getWidth()*mScale,
							bmp.getHeight()*mScale, false);
					bmp.recycle();
					bmp = res;
				}

				put(tileDef, bmp);	// Store in memorycache
				// The flash cache path mirrors tileDef under mCacheDir.
				File f = new File(mCacheDir, folder);
				f.mkdirs();
				f = new File(f, img);	// Store in flashcache
				dumpPicture(f, bmp);
			}
		}
		catch (Throwable t) {
			if (bmp != null)
				bmp.recycle();
		}
	}

	protected Bitmap getStreamMap(boolean street, String mapUrl)
		throws IOException
	{
		// Try to get tile from server
		URL osmFetchUrl = new URL(mapUrl);
		HttpURLConnection connection = (HttpURLConnection) osmFetchUrl.openConnection();

		connection.setDoInput(true);
		connection.connect();
		InputStream tileInputStream = connection.getInputStream();
		// 16 KB scratch buffer handed to the decoder. decodeStream returns null for data it cannot
		// decode.
		byte[] byteArrayForBitmap = new byte[16 * 1024];
		Bitmap tmpTileBitmap;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inTempStorage = byteArrayForBitmap;
		tmpTileBitmap = BitmapFactory.decodeStream(tileInputStream, null, opt);
		tileInputStream.close();
		return tmpTileBitmap;
	}
}
