/*
 * Turns an HTML string into a SpannableString via Html.fromHtml, using a custom image getter and
 * tag handler that share static state across all instances. The static setters must run before
 * construction for their settings to apply; setMetrics in particular must come first, because
 * sizing a downloaded image reads mMetrics and mContext. The image getter loads cid references
 * from a picture directory, file URLs, http URLs, paths relative to a base URL, or plain file
 * paths. The tag handler records the body bgcolor, drops style contents, renders table cells as
 * tabs and rows as newlines, and wraps ul content in bullet spans.
 */
package no.ob.common.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Stack;

import org.xml.sax.XMLReader;

public class HtmlStr extends SpannableString {
	protected static float mDensity;
	protected static int mw;
	protected static File mPictureDir = null;
	private static String mBaseUrl = null;
	/**
	 * Start offsets of open style tags; each close pops one and deletes the text appended since.
	 */
	protected static Stack<Integer> mStack = new Stack<Integer>();
	/**
	 * Pending BulletSpan objects for open ul tags, popped by applySpan when the list closes.
	 */
	protected static Stack<Object> mFormatStack = new Stack<Object>();
	/**
	 * Set when a td closes and cleared when a tr opens. A closing tr appends a newline only if a
	 * cell closed since, so a row with no cells adds no line break.
	 */
	protected static boolean mTr;
	/**
	 * Connect and read timeouts in milliseconds for image downloads, 5000 by default, changed with
	 * timeouts.
	 */
	protected static int mConnTime = 5000;
	protected static int mReadTime = 5000;
	private static Context mContext;
	private static DisplayMetrics mMetrics;
	/**
	 * Scratch rectangle shared by every setBounds call.
	 */
	protected static Rect mRect = new Rect();
	/**
	 * Set from the body bgcolor. Only setPictureDir resets it (to opaque white); otherwise it
	 * keeps its value from one document to the next.
	 */
	protected static int mBgColor;

	/**
	 * Parsing happens inside the super call, so the image getter and tag handler see the static
	 * settings as they stand at construction.
	 */
	public HtmlStr(String html) {
		super(Html.fromHtml(html, mImgGetter, mTagHandler));
	}

	/**
	 * Returns null when a source fails to load; any Throwable is logged rather than thrown.
	 */
	private static Html.ImageGetter mImgGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String src) {
			Drawable d = null;
			boolean sizeSet = false;
			try {
				// The text after "cid:" is matched as a file-name prefix in mPictureDir. If no
				// file matches, FileInputStream gets null, lands in the catch and the result is
				// null.
				if (src.startsWith("cid:")) {
					/*
					 * E-mail image e.g. cid:fafa5b7c2fd76c2ec6f7ed546e9aecc772
					 */

					File pictFile = findPictureFile(src.substring(4));
					FileInputStream fis = new FileInputStream(pictFile);
					d = Drawable.createFromStream(fis, src.substring(5));
					fis.close();
				} else if (src.startsWith("file:")) {
					/*
					 * File Url
					 */
					File f = new File(src.substring(6));
					d = Drawable.createFromPath(f.getAbsolutePath());
				} else if (src.startsWith("http")) {
					/*
					 * Http Url
					 */
					URL url = new URL(src);
					URLConnection c = url.openConnection();
					c.setConnectTimeout(mConnTime);
					c.setReadTimeout(mReadTime);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// A sample size of 2 decodes at half width and half height; setBounds can then
					// scale the image back up by as much as 2.
					opt.inSampleSize = 2;
					InputStream is = c.getInputStream();
					Bitmap bmp = BitmapFactory.decodeStream(is,
							null, opt);
					is.close();
					if (bmp != null) {
						d = new BitmapDrawable(mContext.getResources(), bmp);
						// setBounds dereferences mMetrics, so setMetrics must have been called
						// before any remote image loads.
						setBounds(d, bmp.getWidth(), bmp.getHeight());
						sizeSet = true;
					}
				} else if (mBaseUrl != null) {
					/*
					 * Relative internet url e.g. images/picture.jpg - base url
					 * set with setBaseUrl
					 */
					URL url = new URL(mBaseUrl + src);
					// mBaseUrl is prefixed verbatim, so it needs its own trailing slash for a
					// source such as images/picture.jpg.
					URLConnection c = url.openConnection();
					c.setConnectTimeout(mConnTime);
					c.setReadTimeout(mReadTime);
					InputStream is = c.getInputStream();
					Bitmap bmp = BitmapFactory.decodeStream(is);
					is.close();
					if (bmp != null) {
						d = new BitmapDrawable(mContext.getResources(), bmp);
						setBounds(d, bmp.getWidth(), bmp.getHeight());
						sizeSet = true;
					}
				} else {
					/*
					 * Plain file path
					 */
					d = Drawable.createFromPath(src);
				}
				// Drawables that setBounds did not size get their intrinsic size times the display
				// density, or times 1 if setMetrics was never called.
				if (!sizeSet && d != null) {
					float density = 1;
					if (mMetrics != null) {
						density = mMetrics.density;
					}
					d.setBounds(0, 0,
							(int) (d.getIntrinsicWidth() * density),
							(int) (d.getIntrinsicHeight() * density));
				}
			} catch (Throwable t) {
				Log.e("ImageGetter", t.getMessage(), t);
			}
			return d;
		}

		// Keeps the drawable's current top-left and multiplies the bitmap size by density and then
		// by scale 2. If that would exceed the screen's height (landscape) or width (portrait),
		// scale becomes (dimension - 100) / size. Example in portrait: widthPixels 1080, density
		// 2, bitmap width 400 gives w 800; 1600 > 1080, so scale = 980 / 800 = 1.225. The right
		// edge lands at left + 980, and the height is scaled by the same 1.225.
		private void setBounds(Drawable d, float w, float h) {
			d.copyBounds(mRect);
			w *= mMetrics.density;
			h *= mMetrics.density;
			float scale = 2;
			if (mMetrics.widthPixels > mMetrics.heightPixels) {
				if (h * scale > mMetrics.heightPixels) {
					scale = (mMetrics.heightPixels - 100) / h;
				}
			} else if (w * scale > mMetrics.widthPixels) {
				scale = (mMetrics.widthPixels - 100) / w;
			}
			mRect.bottom = (int) (mRect.top + h * scale);
			mRect.right = (int) (mRect.left + w * scale);
			d.setBounds(mRect);
		}
	};

	private static Html.TagHandler mTagHandler = new Html.TagHandler() {
		// A single BulletSpan object with a 2-pixel gap serves both as the pending span on
		// mFormatStack and as a zero-length SPAN_MARK_MARK marker at the current end.
		private void processBullet(boolean opening, Editable output) {
			int len = output.length();
			Object obj = new BulletSpan(2);
			mFormatStack.add(obj);
			output.setSpan(obj, len, len, Spannable.SPAN_MARK_MARK);
		}

		// Pops the pending span, finds the latest marker of the same class, and reads its start.
		// Because the popped object is that marker, the later setSpan moves it to cover start
		// through len; an empty list leaves it removed.
		private void applySpan(Editable output, int len, int flag) {
			Object obj = mFormatStack.pop();
			Object mark = getLast(output, obj.getClass());
			int where = output.getSpanStart(mark);

			output.removeSpan(mark);

			if (where != len) {
				output.setSpan(obj, where, len, flag);
			}
		}

		// Scans the spans from the end of the getSpans result and returns the last one still
		// flagged SPAN_MARK_MARK, or null if there is none.
		private Object getLast(Editable text, Class<?> kind) {
			Object[] objs = text.getSpans(0, text.length(), kind);

			if (objs.length == 0) {
				return null;
			} else {
				for (int i = objs.length; i > 0; i--) {
					if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
						return objs[i - 1];
					}
				}
				return null;
			}
		}

		public void handleTag(boolean opening, String tag, Editable output,
				XMLReader xmlReader) {
			Hashtable<String, String> attrib = null;
			String style;
			try {
				int len = output.length();
				// A bad bgcolor or a failed attribute read is swallowed, so the previous color
				// stays.
				if (tag.equalsIgnoreCase("body")) {
					if (opening) {
						try {
							attrib = getAttribute(xmlReader);
							if (attrib.containsKey("bgcolor")) {
								mBgColor = Color.parseColor(attrib.get("bgcolor"));
							}
						} catch (Exception e) {
						}
					}
				} else if (tag.equalsIgnoreCase("style")) {
					if (opening) {
						// Recording the start here lets the close delete everything appended
						// inside the style element, so CSS text never shows.
						mStack.push(len);
					} else {
						int j = mStack.pop();
						output.delete(j, len);
					}
				} else if (tag.equalsIgnoreCase("td")) {
					if (opening) {
						// Each cell opens with a tab, so cells in a row come out tab-separated.
						output.append('\t');
					} else {
						mTr = true;
					}
				} else if (tag.equalsIgnoreCase("tr")) {
					if (opening) {
						mTr = false;
					} else {
						if (mTr) {
							output.append("\n");
						}
					}
				} else if (tag.startsWith("ul")) {
					// Matched with case-sensitive startsWith, unlike the other tags. A closing tag
					// applies a span only when one is pending, so an unmatched close is ignored.
					if (opening) {
						processBullet(opening, output);
					} else {
						if (!mFormatStack.isEmpty()) {
							applySpan(output, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				} else {
					// For any other tag, a style attribute is only logged; it does not change the
					// output.
					try {
						attrib = getAttribute(xmlReader);
						if (attrib != null && attrib.containsKey("style")) {
							style = attrib.get("style");
							if (style != null) {
								Log.i("STYLE", style);
							}
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				Log.e("TAG", e.getMessage());
			}
		}

		// Reads the current element's attributes through reflection on the reader's declared
		// fields theNewElement, theAtts, data and length, and throws if any of them is absent.
		// data holds five strings per attribute, with the name at offset 1 and the value at offset
		// 4. For example, attribute index 2 uses data[11] and data[14]. Both are trimmed, and a
		// repeated name keeps its last value.
		private Hashtable<String, String> getAttribute(Object doc)
				throws NoSuchFieldException, IllegalAccessException,
				IllegalArgumentException {
			Hashtable<String, String> ret = new Hashtable<String, String>();

			Field elementF = doc.getClass().getDeclaredField("theNewElement");
			elementF.setAccessible(true);
			Object element = elementF.get(doc);
			Field attsF = element.getClass().getDeclaredField("theAtts");
			attsF.setAccessible(true);
			Object atts = attsF.get(element);
			Field dataF = atts.getClass().getDeclaredField("data");
			dataF.setAccessible(true);
			String[] data = (String[]) dataF.get(atts);
			Field lengthF = atts.getClass().getDeclaredField("length");
			lengthF.setAccessible(true);
			int len = (Integer) lengthF.get(atts);
			String key;
			for (int i = 0; i < len; i++) {
				key = data[(i * 5) + 1].trim();
				ret.put(key, data[(i * 5) + 4].trim());
			}
			return ret;
		}
	};

	/**
	 * Sets the directory searched for cid: images and resets the background to opaque white. Call
	 * it before each document so an old bgcolor does not carry over.
	 */
	public static void setPictureDir(File dir) {
		mBgColor = 0xffffffff;
		mPictureDir = dir;
	}

	/**
	 * Keeps the text after the last '/' when that slash is not at index 0; for example, "a/b/img1"
	 * becomes "img1" and matches "img1.png". Returns the first listed file whose name starts with
	 * that text, or null if none does. mPictureDir must already be set.
	 */
	public static File findPictureFile(final String ref) {
		int idx = ref.lastIndexOf('/');
		final String fileName = idx > 0 ? ref.substring(idx + 1) : ref;
		File[] files = mPictureDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(fileName);
			}
		});
		return files.length > 0 ? files[0] : null;
	}

	/**
	 * Prefix for relative image sources. While it is null, such sources are read as plain file
	 * paths instead.
	 */
	public static void setBaseUrl(String url) {
		mBaseUrl = url;
	}

	/**
	 * Stores the context for BitmapDrawable resources and the display metrics used to size images.
	 */
	public static void setMetrics(Context context) {
		mContext = context;
		mMetrics = context.getResources().getDisplayMetrics();
	}

	public static int getBgColor() {
		return mBgColor;
	}

	/**
	 * Both values are in milliseconds and apply to later image downloads.
	 */
	public static void timeouts(int connTimeout, int readTimeout) {
		mConnTime = connTimeout;
		mReadTime = readTimeout;
	}
}
