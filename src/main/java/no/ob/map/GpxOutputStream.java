/*
 * Writes a GPX 1.0 document in the order it is called. The constructor emits the XML header, the
 * opening gpx element and the creation time. init then adds metadata with bounds, writeTrk,
 * writeRte and writeWpt append track, route and waypoint elements, and close ends gpx and closes
 * the wrapped stream. Each element comes from put, which writes an optional opening tag, value and
 * closing tag, then a newline. Nothing checks that the caller keeps elements balanced.
 */
package no.ob.map;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import no.ob.common.map.ObGeoPoint;
import no.ob.common.map.ObOverlayItem;

public class GpxOutputStream extends OutputStream {
	private BufferedOutputStream mOut;
	private SimpleDateFormat mFormatter;
	
	public GpxOutputStream(OutputStream outStream) throws IOException {
		Date date = new Date();
	    mFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    // times are written with a 'Z' suffix, so format them in UTC
	    mFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	    // Output reaches outStream only when the buffer fills or on close.
	    mOut = new BufferedOutputStream(outStream);
        mOut.write("<?xml version='1.0'?>\n".getBytes());
        mOut.write("<gpx version='1.0' creator='ExpertGPS 1.1 - http://www.topografix.com'\n xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'\n xmlns='http://www.topografix.com/GPX/1/0'\n xsi:schemaLocation='http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd'>\n".getBytes());
        put("time", mFormatter.format(date) + "Z", "time");
		
	}
	
	public void init(String description, String author, String copyright, String link, 
			double lng, double lat, int zoom) throws IOException {
		// Free text is escaped, and so is the link, which is the href attribute.
		put("metadata", null, null);
		put("desc", escape(description), "desc");
		put("author", escape(author), "author");
		put("copyright", escape(copyright), "copyright");
		// The attribute is part of the tag text, so the closing tag names link alone.
		put("link href='" + escape(link) +  "'", null, "link");
		writeBounds(lng, lat, zoom);
		put(null, null, "metadata");		
	}
	
	// Escapes XML special characters in free text; null stays null.
	private static String escape(String s) {
		if (s == null) {
			return null;
		}
		// & is replaced first so the ampersands of later entities are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	/**
	 * put(x, null, null) opens a container, put(null, null, x) closes it and put(x, v, x) writes a
	 * whole element; pre may carry attributes, which post leaves out.
	 */
	private void put(String pre, String value, String post) throws IOException {
		if (pre != null) {
			mOut.write(("<" + pre + ">").getBytes());
		}
		if (value != null) {
			mOut.write(value.getBytes());			
		}
		if (post != null) {
			mOut.write(("</" + post + ">").getBytes());			
		}
		mOut.write("\n".getBytes());
	}
	
	public void writeBounds(double lng, double lat, int zoom) throws IOException {
		// The half-width in degrees is 360 / 2^zoom: zoom 3 gives 45, so lat 10, lng 20 spans lat
		// -35 to 55 and lon -25 to 65.
		float cover = 360.0f / (1 << zoom);
        mOut.write((
        		"<bounds" +
        		" minlat='" + (lat - cover) + "'" + 
        		" minlon='" + (lng - cover) + "'" +
        		" maxlat='" + (lat + cover) + "'" +
        		" maxlon='" + (lng + cover) + "'/>\n").getBytes());
	}
	
	public void writeTrk(List<TrackPoint> points) throws IOException {
		put("trk", null, null);
		put("trkseg", null, null);
		put("name", "track", "name");
		put("number", "1", "number");
		put("extensions", null, null);
		put("line xmlns='http://www.topografix.com/GPX/gpx_style/0/2'", null, null);
		put("color", "9900ff", "color");
		put(null, null, "line");
		put(null, null, "extensions");
		int i = 0;
		for (TrackPoint pt : points) {
			// Microdegrees over 1000000.0 give degrees, e.g. 59913900 becomes 59.9139.
			put("trkpt lat='" + pt.getLatitudeE6()/1000000.0 + "'" + 
     		        " " + "lon='" + pt.getLongitudeE6()/1000000.0 + "'", null, null);
			put("ele", pt.getAltitude() + ".0", "ele");
			// getTime is treated as milliseconds and written in UTC with a Z suffix.
			put("time", mFormatter.format(new Date(pt.getTime())) + "Z", "time");
			put("name", "PT" + (i++), "name");
			put(null, null, "trkpt");
		}
		put(null, null, "trkseg");
		put(null, null, "trk");		
	}
	
	public void writeRte(Vector<ObOverlayItem> points) throws IOException {
        put("rte", null, null);
        put("name", "route", "name");
        put("number", "1", "number");
        writeWpt(points, "rtept");
        put(null, null, "rte");
	}

	@Override
	public void close() throws IOException {
		// Closing the buffered stream flushes it and closes outStream too.
		put(null, null, "gpx");
		mOut.close();
	}
	
	@Override
	public void write(int oneByte) throws IOException {
		mOut.write(oneByte);
	}
	
	public void writeWpt(List<ObOverlayItem> points) throws IOException {
		writeWpt(points, "wpt");
	}

	/**
	 * One element named tag for each point: wpt for waypoints, rtept for the points of a route.
	 */
	private void writeWpt(List<ObOverlayItem> points, String tag) throws IOException {
        for (ObOverlayItem item : points) {
        	final ObGeoPoint pt = item.getPoint();
            put(tag + " lat='" + pt.getLatitudeE6()/1000000.0 + "'" + 
     		        " " + "lon='" + pt.getLongitudeE6()/1000000.0 + "'", null, null);
			// Elevation is always 0.0; a null title leaves the name element empty.
			put("ele", "0.0", "ele");
	        put("name", escape(item.getTitle()), "name");
            put(null, null, tag);        	
        }
	}
}
