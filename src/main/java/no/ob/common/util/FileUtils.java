/*
 * Static file helpers for Android: stream and file copying, app asset access, external and
 * app-private path resolution, name splitting at the last dot, whole-file text writing and
 * reading, and extension-to-MIME mapping. Every copy goes through the same 1 KB read-write loop.
 * copyStream closes both streams when it is done, while rawCopyStream leaves them open for the
 * caller. readText builds on copyStream through readBytes, so reading a stream also closes it.
 */
package no.ob.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    public static void copyFile(String sourceFile, String destinationFile) throws IOException 
    {
    	// The destination is truncated, not appended to. Both files are closed on failure too.
    	try (InputStream source = new FileInputStream(sourceFile);
    	     OutputStream destination = new FileOutputStream(destinationFile)) {
            copyStream(source, destination);
    	}
    }

	public static void copyFile(File sourceFile, File destinationFile) throws IOException 
    {
    	try (InputStream source = new FileInputStream(sourceFile);
    	     OutputStream destination = new FileOutputStream(destinationFile)) {
            copyStream(source, destination);
    	}
    }

	/**
	 * Copies until read reports no more bytes, then closes both streams, so callers must not use
	 * either one afterwards.
	 */
	public static void copyStream(InputStream source, OutputStream destination) throws IOException
	{
    	int len;
        byte[] buf = new byte[1024];
        while ((len = source.read(buf)) > 0)
            destination.write(buf, 0, len);
        source.close();
        destination.close();
	}

	/**
	 * The loop is the same, but neither stream is closed, so the caller can keep writing to the
	 * destination or reading the source.
	 */
	public static void rawCopyStream(InputStream source, OutputStream destination) throws IOException
	{
    	int len;
        byte[] buf = new byte[1024];
        while ((len = source.read(buf)) > 0)
            destination.write(buf, 0, len);
	}

	/**
	 * dir must be an existing directory. File.delete removes only files and empty subdirectories,
	 * and its false result is ignored.
	 */
	public static void deleteAllFiles(File dir){
 
		File[] files = dir.listFiles();
		 
		for (File file : files)
			file.delete();
	}

    /**
     * Resolves against the shared public external storage root, e.g. with
     * Environment.DIRECTORY_PICTURES as path.
     */
    public static File externalPath(String path)
    {
    	return Environment.getExternalStoragePublicDirectory(path);
    }

    public static File dataPath(Context context, String path)
    {
        return new File(context.getFilesDir(), path);
    }

    public static InputStream assetPath(Context context, String path) throws IOException
    {
        return context.getAssets().open(path);
    }

    public static String[] assetList(Context context, String path) throws IOException
    {
        return context.getAssets().list(path);
    }

    /**
     * Drops the directory and the last extension, e.g. /a/b/x.tar.gz gives x.tar. A name with only
     * a leading dot, such as .rc, is kept whole because idx must be above 0.
     */
    public static String getBaseFile(String path)
    {
    	File f = new File(path);
    	String s = f.getName();
    	int idx = s.lastIndexOf('.');
        if (idx > 0)
        	return s.substring(0, idx);
        return s;
    }

    /**
     * Keeps the absolute directory and cuts at the last dot in the whole path, e.g. /a/x.txt gives
     * /a/x, while /a.b/c gives /a.
     */
    public static String getBasePath(String path)
    {
    	File f = new File(path);
    	String s = f.getAbsolutePath();
    	int idx = s.lastIndexOf('.');
        if (idx > 0)
        	return s.substring(0, idx);
        return s;
    }

    /**
     * Returns the text after the last dot without the dot, e.g. x.tar.gz gives gz. With no dot, or
     * only a leading one, it returns an empty string.
     */
    public static String getExtention(String path)
    {
    	int idx = path.lastIndexOf('.');
        if (idx > 0)
        	return path.substring(idx+1);
        return "";
    }

	public static void makeTextFile(File infoFile, String text) throws IOException
	{
		// Overwrites the file with the text encoded in the platform default charset, which on
		// Android is UTF-8.
		try (FileOutputStream inf = new FileOutputStream(infoFile)) {
			inf.write(text.getBytes());
		}
	}

	public static String readText(InputStream is) throws IOException 
	{
		// The whole stream is read into memory and closed before being decoded as UTF-8.
		return new String(readBytes(is), "UTF-8");
	}
	
	/**
	 * Reads to the end of the stream and closes it.
	 */
	private static byte[] readBytes(InputStream is) throws IOException 
	{
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    copyStream(is, buffer);
	    return buffer.toByteArray();
	}
	
    /**
     * Unlike getBaseFile, the directory part is kept: dir/x.txt gives dir/x.
     */
    public static String stripExt(String filename)
    {
        int idx = filename.lastIndexOf('.');
        if (idx > 0) 
            return filename.substring(0, idx);
       	return filename;
    }
    
    /**
     * Returns a mime type -
     * @param fname name of viewable file or url (to find mime from extension type).
     * @param file if true the extension is used to find the mime type, otherwise "text/plain" is returned.
     */
	public static String getMime(String fname, boolean file)
	{
		String f = fname.toLowerCase();
		return (file ?
		        (f.endsWith(".pdf") ? "application/pdf" : 
				(f.endsWith(".doc") ? "application/msword" : 
				(f.endsWith(".docx") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : 
				(f.endsWith(".tar") ? "application/gtar" : 
				(f.endsWith(".gz") ? "application/x-gzip" : 
				(f.endsWith(".bz2") ? "application/x-bzip2" : 
				(f.endsWith(".zip") ? "application/zip" : 
				(f.endsWith(".js") ? "application/x-javascript" : 
				((f.endsWith(".crt") | f.endsWith(".cer") | f.endsWith(".der") | f.endsWith(".pem")) ? "application/x-x509-ca-cert" : 
				(f.endsWith(".bin")  ? "application/octet-stream" : 
				(f.endsWith(".ps") ? "application/postscript" : 
				(f.endsWith(".xls") ? "application/vnd.ms-excel" : 
				(f.endsWith(".xlsx") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : 
				(f.endsWith(".ppsx") ? "application/vnd.openxmlformats-officedocument.presentationml.slideshow" : 
				(f.endsWith(".xlsx") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : 
				(f.endsWith(".jpg") | f.endsWith(".png") | f.endsWith(".gif") | f.endsWith(".jpeg") | f.endsWith(".bmp") | f.endsWith(".ico") ? "image/*" : 
				(f.endsWith(".mkv") ? "video/mkv" : 
				(f.endsWith(".mp4") ? "video/mp4" : 
				(f.endsWith(".webm") ? "video/webm" : 
				(f.endsWith(".avi") | f.endsWith(".mpg") | f.endsWith(".flv") | f.endsWith(".mov") | f.endsWith(".mkv") ? "video/*" : 
				(f.endsWith(".mp3") ? "audio/mpeg" : 
				(f.endsWith(".ogg") ? "audio/ogg" : 
				(f.endsWith(".wav") ? "audio/vnd.wave" : 
				(f.endsWith(".weba") | f.endsWith(".au") | f.endsWith(".aif") | f.endsWith(".wma") | f.endsWith(".aiff") ? "audio/*" : 
				(f.endsWith(".htm") | f.endsWith(".html") ? "text/html" : 
				(f.endsWith(".pps") | f.endsWith(".ppt") ? "application/vnd.ms-powerpoint" : 
				(f.endsWith(".p7m") ? "application/pkcs7-mime" : 
				(f.endsWith(".p7s") ? "application/pkcs7-signature" : 
				(f.endsWith(".pgp") ? "application/pgp-signature" : 
				(f.endsWith(".xml") ? "application/xml" : 
				(f.endsWith(".epub") ? "application/epub+zip" : 
				(f.endsWith(".apk") ? "application/vnd.android.package-archive" : 
				(f.endsWith(".exe") ? "application/octet-stream" : 
				(f.endsWith(".gtar") ? "application/x-gtar" : 
				(f.endsWith(".mid") | f.endsWith(".midi") ? "audio/midi" : 
				(f.endsWith(".qt") ? "video/quicktime" : 
				(f.endsWith(".sh") ? "application/x-sh" : 
				(f.endsWith(".tif") | f.endsWith(".tiff") ? "image/tiff" : 
				(f.endsWith(".bin") ? "application/octet-stream" : 
				(f.endsWith(".json") ? "application/json" : "text/*"))))))))))))))))))))))))))))))))))))))))
		: 
		"text/plain");
	}
}
