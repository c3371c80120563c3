/*
 * Draws navigation legs on the map as stroked lines and keeps each leg's instruction points, which
 * it announces as position updates arrive. advance appends a new NavRoute to mNavRoutes and makes
 * it current, and the add and addNavigation methods then fill that current leg. locationChanged
 * asks findNavPoint for the nearest instruction point across all legs and compares it with
 * mRouteIdx, the last matched index, to announce "back" or the next instruction by toast and, if
 * enabled, speech. save and restore write and read all legs through two private files, path points
 * in one and instruction items in the other, in the same leg order.
 */
package no.ob.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import no.ob.common.map.IProjection;
import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObMapView;
import no.ob.common.map.ObOverlay;
import no.ob.common.map.ObOverlayItem;

public class NavigationOverlay extends ObOverlay implements TextToSpeech.OnInitListener
{
	private static final String PATHFILE = "path";
	private static final String NAVIGATEFILE = "nav";
	/**
	 * Legs in order; draw, findNavPoint, getRouteHtml and save all walk this list.
	 */
	public Vector<NavRoute> mNavRoutes = new Vector<NavRoute>(); 
	private Path mPath;
	private int mColor;
	/**
	 * Index of the last matched instruction point within its leg; -1 means nothing matched yet,
	 * and clear sets it back.
	 */
	private int mRouteIdx = -1;
	private Paint mPaint;
	private TextToSpeech mTts = null;
	/**
	 * Leg holding the last matched point, set by findNavPoint and read by locationChanged for the
	 * snippet to announce.
	 */
	private NavRoute mNavRoute;
	/**
	 * Leg that the add methods, setDistance and the size methods act on. It starts as a leg
	 * outside mNavRoutes, so advance must be called first for added points to be drawn, searched
	 * and saved.
	 */
	private NavRoute mCurrentRoute;


	//**************************************************************************
	public NavigationOverlay(Context context, int color)
	{
		super(context);
		mTts = new TextToSpeech(context, this);
		mNavRoute = mCurrentRoute = new NavRoute();
		mColor = color;
		mPaint = new Paint();
		mPaint.setDither(true);
		mPaint.setColor(mColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// Stroke width follows the map scale factor, e.g. scale 2 gives a 4 px line.
		mPaint.setStrokeWidth(ObMapView.getScale() * 2);
		mPath = new Path();
	}


	//**************************************************************************
	public NavigationOverlay(Context context)
	{
		this(context, 0xffff00ff);
	}


	//**************************************************************************
	@Override
	public void draw(Canvas canvas, IProjection pj, boolean shadow)
	{
		// The path is rebuilt on every draw; each leg begins with moveTo, so separate legs are not
		// joined by a line.
		mPath.reset();
		try
		{
			for (NavRoute nr: mNavRoutes)
			{
				boolean first = true;
				for (ObGeoPoint gp: nr.mPaths)
				{
					Point p = pj.toPixels(gp);
					if (first == true)
					{
						mPath.moveTo(p.x, p.y);
					}
					else
					{
						mPath.lineTo(p.x, p.y);
					}
					first = false;
				}
			}
			canvas.drawPath(mPath, mPaint);
		}
		catch (Exception e)
		{
			// An exception anywhere in the loop skips drawing for this frame and is only logged.
			Log.e(getClass().getName(), "draw: " + e.getMessage());
		}
	}


	//**************************************************************************
	public void addNavigation(double lat, double lon, String name, String desc, int id)
	{
		// Degrees become integer microdegrees, truncated by the cast, e.g. 59.9 gives 59900000.
		// Unlike the other overload, this one does not add the point to the drawn path.
		ObGeoPoint gp = new ObGeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
		ObOverlayItem item = new ObOverlayItem(gp, name, desc);
		mCurrentRoute.mNavigate.add(item);
	}


	//**************************************************************************
	public void addNavigation(ObOverlayItem item)
	{
		mCurrentRoute.mNavigate.add(item);
		mCurrentRoute.mPaths.add(item.getPoint());
	}


	//**************************************************************************
	public void add(List<ObGeoPoint> pts)
	{
		mCurrentRoute.mPaths.addAll(pts);
	}


	//**************************************************************************
	public void clear()
	{
		for (NavRoute nr: mNavRoutes)
		{
			nr.mPaths.clear();
			nr.mNavigate.clear();
		}
		mNavRoutes.clear();
		// With -1 the next locationChanged searches from the first point again.
		mRouteIdx = -1;
	}


	//**************************************************************************
	public int size()
	{
		// Counts path points of the current leg only, the same as pathSize.
		return(mCurrentRoute.mPaths.size());
	}


	//**************************************************************************
	public void store(String name, OutputStream fos) throws IOException
	{
	}


	//**************************************************************************
	public void terminate()
	{
		if (mTts != null)
		{
			mTts.shutdown();
		}
		mTts = null;
	}


	//**************************************************************************
	private void indicate(String text)
	{
		// Nothing is shown or spoken unless mMark is set.
		if (mMark == true)
		{
			// Snippets may hold HTML, which is reduced to plain text for the toast and the speech.
			text = Html.fromHtml(text).toString();
			Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
			if (ObMap.mSpeakOn == true)
			{
				say(text);
			}
		}
	}


	//**************************************************************************
	private int findNavPoint(int minIdx, double minDist, ObGeoPoint pos)
	{
		// Scans every leg from index minIdx and keeps the point with the smallest squared distance
		// to pos; on ties the earlier leg and index win because the test is strict. Returns that
		// index within its leg, or -1 when no point qualifies, and on a match records the leg in
		// mNavRoute.
		int nm = -1;
		NavRoute nr = mCurrentRoute;
		NavRoute best = nr;
		double min = Double.MAX_VALUE;
		for (int r = 0; r < mNavRoutes.size(); r++)
		{
			nr = mNavRoutes.get(r);
			List<ObOverlayItem> nav = Collections.synchronizedList(nr.mNavigate);
			for (int i = minIdx; i < nav.size(); i++)
			{
				ObGeoPoint center = nav.get(i).getPoint();
				double dist = pos.squareDistance(center);
				// A minDist of zero or less means no distance limit.
				if (minDist > 0)
				{
					if (dist > minDist)
					{
						continue;
					}
				}
				if (dist < min)
				{
					min = dist;
					nm = i;
					best = nr;
				}
			}
		}
		if (nm >= 0)
		{
			mNavRoute = best;
		}
		return(nm);
	}


	//******************************************************************************
	public void onInit(int status)
	{
		String lan = getContext().getResources().getString(R.string.lang);
		Locale loc = new Locale(lan);
		// mTts may already be null if terminate ran before the engine finished starting.
		if (mTts != null && loc != null)
		{
			mTts.setLanguage(loc);
		}
	}


	//******************************************************************************
	public String getRouteHtml()
	{
		String s = "<html><meta charset='utf-8'><body>";
		for (int i = 0; i < mNavRoutes.size(); i++)
		{
			NavRoute nr = mNavRoutes.get(i);
			s += "Leg " + (i + 1) + ":<br>";
			// The distance paragraph appears only for legs that were given one through
			// setDistance.
			if (nr.mDistance != null)
			{
				s += "<p>" + nr.mDistance + "</p>";
			}
			List<ObOverlayItem> nav = Collections.synchronizedList(nr.mNavigate);
			for (ObOverlayItem ni: nav)
			{
				String tid = ni.getPoint().toLocationString();
				String txt = ni.getSnippet();
				s += String.format("<p>(%s) %s</p>", tid, txt);
			}
		}
		s += "</body></html>";
		return(s);
	}


	//**************************************************************************
	protected void restore() throws IOException
	{
		// The file is opened before clear, so a missing or unreadable file throws and leaves the
		// routes in memory as they were.
		ObjectInputStream fis = new ObjectInputStream(new BufferedInputStream(mContext.openFileInput(PATHFILE)));
		clear();
		// Layout: a leg count, then for each leg a point count followed by that many points.
		int n = fis.readInt();
		for (int i = 0; i < n; i++)
		{
			mCurrentRoute = new NavRoute();
			mNavRoutes.add(mCurrentRoute);
			int m = fis.readInt();
			for (int j = 0; j < m; j++)
			{
				try
				{
					// A point whose class cannot be found is logged and skipped, and reading goes
					// on with the next one.
					mCurrentRoute.mPaths.add((ObGeoPoint)fis.readObject());
				}
				catch (ClassNotFoundException e)
				{
					Log.e(getClass().getName(), e.getMessage(), e);
				}
			}
		}
		fis.close();
		fis = new ObjectInputStream(new BufferedInputStream(mContext.openFileInput(NAVIGATEFILE)));
		n = fis.readInt();
		for (int i = 0; i < n; i++)
		{
			// Leg i of this file fills leg i built from the path file, so both files must hold the
			// same number of legs; afterwards the last leg is current.
			mCurrentRoute = mNavRoutes.get(i);
			mCurrentRoute.mNavigate.clear();
			int m = fis.readInt();
			for (int j = 0; j < m; j++)
			{
				try
				{
					mCurrentRoute.mNavigate.add((ObOverlayItem)fis.readObject());
				}
				catch (ClassNotFoundException e)
				{
					Log.e(getClass().getName(), e.getMessage(), e);
				}
			}
		}
		fis.close();
	}


	//**************************************************************************
	protected void save()
	{
		try
		{
			// Written in the same layout restore reads: leg count, then per leg a count and that
			// many objects; MODE_PRIVATE replaces any earlier file.
			FileOutputStream fos = mContext.openFileOutput(PATHFILE, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
			int n = mNavRoutes.size();
			oos.writeInt(n);
			for (NavRoute nr: mNavRoutes)
			{
				int m = nr.mPaths.size();
				oos.writeInt(m);
				for (ObGeoPoint gp: nr.mPaths)
				{
					oos.writeObject(gp);
				}
			}
			oos.close();
			fos = mContext.openFileOutput(NAVIGATEFILE, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(new BufferedOutputStream(fos));
			// The same leg count is written again so restore can pair the two files leg by leg.
			oos.writeInt(n);
			for (NavRoute nr: mNavRoutes)
			{
				int m = nr.mNavigate.size();
				oos.writeInt(m);
				for (ObOverlayItem ni: nr.mNavigate)
				{
					oos.writeObject(ni);
				}
			}
			oos.close();
		}
		catch (Exception e)
		{
			// A failure partway leaves whatever was written so far, for instance a complete path
			// file beside a partial or old navigation file.
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}


	//**************************************************************************
	public void orientationChanged(float value)
	{

	}


	//**************************************************************************
	public void locationChanged(ObGeoPoint point)
	{
		if (point != null)
		{
			int nm = -1;
			// Until the fourth point is matched, every point within a squared distance of 810000
			// (900 in squareDistance units) is searched; after that the search starts three points
			// back from the last match and the limit tightens to 490000 (700).
			if (mRouteIdx < 3)
			{
				nm = findNavPoint(0, 810000, point);
			}
			else
			{
				nm = findNavPoint(mRouteIdx - 3, 490000, point);
			}
			if (nm >= 0)
			{
				// A lower index than before announces "back"; a higher one announces the following
				// point's snippet, e.g. matching index 4 announces item 5, or the item itself when
				// it is the last. An equal index announces nothing.
				if (nm < mRouteIdx)
				{
					indicate("back");
				}
				else if (nm > mRouteIdx)
				{
					if (nm + 1 < mNavRoute.mNavigate.size())
					{
						indicate(mNavRoute.mNavigate.get(nm + 1).getSnippet());
					}
					else
					{
						indicate(mNavRoute.mNavigate.get(nm).getSnippet());
					}
				}
				mRouteIdx = nm;
			}
		}
	}


	//**************************************************************************
	public void say(String msg)
	{
		// A message that arrives while speech is playing is dropped, not queued.
		if (mTts != null && mTts.isSpeaking() == false)
		{
			mTts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
		}
	}


	//**************************************************************************
	public void remove()
	{
		// Empties the legs in memory and deletes both saved files.
		clear();
		getContext().deleteFile(PATHFILE);
		getContext().deleteFile(NAVIGATEFILE);
	}


	//**************************************************************************
	public class NavRoute
	{
		/**
		 * Optional text shown for this leg in getRouteHtml.
		 */
		private String mDistance = null;
		/**
		 * mPaths is the drawn line of the leg; mNavigate holds its instruction points.
		 */
		public Vector<ObGeoPoint> mPaths;
		public Vector<ObOverlayItem> mNavigate;


		//**************************************************************************
		public NavRoute()
		{
			mPaths = new Vector<ObGeoPoint>(); 
			mNavigate = new Vector<ObOverlayItem>();
		}
	}


	//**************************************************************************
	public void setDistance(String distance)
	{
		mCurrentRoute.mDistance = distance;
	}


	//**************************************************************************
	public int navigateSize()
	{
		return(mCurrentRoute.mNavigate.size());
	}


	//**************************************************************************
	public int pathSize()
	{
		return(mCurrentRoute.mPaths.size());
	}



	//**************************************************************************
	public void advance()
	{
		// Later calls to the add methods and setDistance go to this new leg.
		mCurrentRoute = new NavRoute();
		mNavRoutes.add(mCurrentRoute);
	}


	//**************************************************************************
	public void previous()
	{
		Log.e("XX", mNavRoutes.size() + " - " + mCurrentRoute.mDistance);
		// The emptied leg stays in mNavRoutes, so it still appears as an empty leg in getRouteHtml
		// and in saved files.
		mCurrentRoute.mPaths.clear();
		mCurrentRoute.mNavigate.clear();
	}
}
