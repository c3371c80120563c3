/*
 * Appends timestamped lines to a log file on shared external storage, or does nothing when built
 * with on set to false. Each log call writes the current time, a tab, the text and CRLF straight
 * to the file stream. flush and close act on that stream, and after close every call does nothing.
 */
package no.ob.common.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObLogger
{
	private FileOutputStream mLog = null;
	private SimpleDateFormat mDateformat;
	
	public ObLogger(String path, boolean on) throws IOException
	{
		if (on)
		{
			SimpleDateFormat dformat = new SimpleDateFormat("ddMMyyHHmmss");
			// path is a prefix: the file name gets a ddMMyyHHmmss stamp and .log appended, is
			// resolved under the public storage root and opened for append.
			File file = Environment.getExternalStoragePublicDirectory(path + dformat.format(new Date()) + ".log");
			mLog = new FileOutputStream(file, true);
			mDateformat = new SimpleDateFormat("dd-MM HH.mm.ss.SSS");
		}
	}
	
	@Override
	public void finalize()
	{
		if (mLog != null)
			close();
	}
	
	public void dateformat(String format)
	{
		mDateformat = new SimpleDateFormat(format);
	}
	
	public void log(String logged)
	{
		if (mLog != null)
		{
			try
			{
				// Text is encoded with the platform default charset; a write failure is logged and
				// the line is lost.
				String s = mDateformat.format(new Date()) + ":\t" + logged + "\r\n";
				mLog.write(s.getBytes());
			}
			catch(Exception e)
			{
				Log.i(getClass().getName(), "log: " + e.getMessage(), e);
			}
		}
	}
	
	public void close()
	{
		if (mLog != null)
		{
			try
			{
				mLog.close();
				mLog = null;
			}
			catch(IOException e)
			{
				Log.i(getClass().getName(), "close: " + e.getMessage(), e);
			}
		}
	}
	
	public void flush()
	{
		if (mLog != null)
		{
			try
			{
				mLog.flush();
			}
			catch(IOException e)
			{
				Log.e(getClass().getName(), "close: " + e.getMessage(), e);
			}
		}
	}
}
