/*
 * Stores integer settings in a Properties file: the constructor creates the parent directory and
 * loads the file, getInt and putInt work on memory only, and commit writes everything back to the
 * same file.
 */
package no.ob.common.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AndroidProps extends Properties
{
	private static final long serialVersionUID = -6714405506477997757L;
	private File mFile;

	public AndroidProps(File file)
	{
		mFile = file;
		try
		{
			File dir = file.getParentFile();
			if (!dir.exists())
				dir.mkdirs();
			// On first use the file does not exist yet, so loading throws, is logged, and leaves
			// the object empty.
			try (FileInputStream is = new FileInputStream(file)) {
				load(is);
			}
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "load " + e.getMessage());
		}
	}
	
	public int getInt(String key, int dflt)
	{
		try
		{
			// A missing key or a non-numeric value makes parseInt throw, so dflt is returned.
			dflt = Integer.parseInt(getProperty(key));
		}
		catch(Exception e){}
		return dflt;
	}
	
	public void putInt(String key, int value)
	{
		setProperty(key, value + "");
	}
	
	public void commit()
	{
		try
		{
			try (FileOutputStream os = new FileOutputStream(mFile)) {
				store(os, null);
			}
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "commit: " + e.getMessage());
		}
	}
}
