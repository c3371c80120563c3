package no.ob.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls that answer the response body as text. A status of 400 or above throws
 * IOException.
 */
public class NetUtils
{
	public static String get(String url) throws IOException
	{
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	/**
	 * The body is sent as it is given, as a form (application/x-www-form-urlencoded).
	 */
	public static String post(String url, String body) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		return read(conn);
	}

	private static String read(HttpURLConnection conn) throws IOException
	{
		try
		{
			int status = conn.getResponseCode();
			if (status >= 400)
				throw new IOException("HTTP " + status + " " + conn.getURL());
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileUtils.copyStream(is, bos);
			return bos.toString("UTF-8");
		}
		finally
		{
			conn.disconnect();
		}
	}
}
