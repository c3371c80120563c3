/*
 * Wraps one SQLite database, opened for writing in the constructor, and offers thin helpers over
 * it: raw SQL, inserts and updates built from parallel name and value arrays, cursor date parsing,
 * file copies to and from a backup directory, and CSV import and export of whole tables.
 * Subclasses supply onCreate and onUpgrade. CSV import first probes the table's column count. It
 * then either checks the heading against that count, or creates the table from the heading and the
 * first data row, typing each column from that row's values.
 */
package no.ob.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.regex.Pattern;

public abstract class DbTool extends SQLiteOpenHelper
{
	private static final int BUFFER = 4096;
	
	/**
	 * This field is static, so it holds the context of the latest DbTool built and is shared by
	 * every instance.
	 */
	protected static Context mContext;
	protected SQLiteDatabase mDb = null;
	
	public DbTool(Context context, String filename, SQLiteDatabase.CursorFactory cursorFactory, int databaseVersion)
	{
		// The cursorFactory argument is not passed on; null selects the default cursor.
		super(context, filename, null, databaseVersion);
		mContext = context;
		// Opening here can call onCreate or onUpgrade before the subclass constructor body and
		// field initialisers have run, so those methods can't rely on subclass fields.
		mDb = getWritableDatabase();
	}
	
	public static Context getContext()
	{
		return mContext;
	}
	
	@Override public void finalize()
	{
		if (mDb != null)
			mDb.close();
		mDb = null;
	}
	
	@Override
	public abstract void onCreate(SQLiteDatabase db);

	@Override
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public void sqlExec(String sql) 
	{
		mDb.execSQL(sql);
	}
	
	public void sqlExec(String sql, Object ...objs)
	{
		mDb.execSQL(sql, objs);
	}

	/**
	 * Every Throwable is swallowed without a log, including one from malformed SQL.
	 */
	public void execIgnore(String sql)
	{
		try 
		{
			mDb.execSQL(sql);
		} 
		catch (Throwable e) {}
	}

	public Cursor query(String sql) 
	{
		return mDb.rawQuery(sql, null);
	}

	public long insrt(String table, String[] names, Object ...values)
	{
		return mDb.insert(table, null, createValues(names, values));
	}
	
	/**
	 * Names and values pair by position, so values needs at least as many entries as names. A
	 * value of an unlisted type, such as Boolean or Short, reaches the Integer cast and throws
	 * ClassCastException; null passes that cast and is stored as NULL.
	 */
	private ContentValues createValues(String[] names, Object ...values)
	{
		ContentValues cv = new ContentValues();
		int i = 0;
		for (String name : names) 
		{
			Object v = values[i++];
			if (v instanceof String)
				cv.put(name, (String) v);
			else if (v instanceof byte[])
				cv.put(name, (byte[]) v);
			else if (v instanceof Long)
				cv.put(name, (Long) v);
			else if (v instanceof Float)
				cv.put(name, (Float) v);
			else if (v instanceof Double)
				cv.put(name, (Double) v);
			else 
				cv.put(name, (Integer) v);
		}
		return cv;
	}
	
	public int delete(String table, String whereClause) 
	{
		return mDb.delete(table, whereClause, null);
	}
	
	public int delete(String table, String whereClause, String[] whereArgs) 
	{
		return mDb.delete(table, whereClause, whereArgs);
	}

	/**
	 * The where clause is used as written, with no bound arguments.
	 */
	public int update(String table, String whereClause, String[] names, Object ...values)
	{
		return mDb.update(table, createValues(names, values), whereClause, null);
	}
	
	public int update(String table, ContentValues values, String whereClause, String ...whereArgs)
	{
		return mDb.update(table, values, whereClause, whereArgs);
	}
	
	/**
	 * Expects text in the java.sql form yyyy-mm-dd hh:mm:ss[.fffffffff]; a null or unparsable
	 * column falls back to the current time instead of throwing.
	 */
	public static Timestamp getTimeStamp(Cursor rs, int index)
	{
		Timestamp timestamp;
		try
		{
			timestamp = Timestamp.valueOf(rs.getString(index));
		}
		catch(Exception e)
		{
			timestamp = new Timestamp(System.currentTimeMillis());
		}
		return timestamp;
	}
    
    /**
     * Unlike getTimeStamp there is no fallback: a null value or text not in yyyy-mm-dd form throws
     * IllegalArgumentException.
     */
    public static Date getDate(Cursor rs, int column)
    {
    	return Date.valueOf(rs.getString(column));
    }

	public boolean backup(File backupDir)
	{
		if (!isSDCardWriteable())
			return false;
		String dbName = mDb.getPath();
		File file = new File(dbName);
		// Only the file name is kept, e.g. /a/b/x.db gives x.db, so the backup sits directly in
		// backupDir under the live database's name.
		int idx = dbName.lastIndexOf('/');
		if (idx > 0)
			dbName = dbName.substring(idx+1);
		if (!backupDir.exists())
			backupDir.mkdirs();
		if (file.exists())
		{
			File fileBackup = new File(backupDir, dbName);
			try 
			{
				fileBackup.createNewFile();
				FileUtils.copyFile(file, fileBackup);
				return true;
			} 
			catch (Exception exception) 
			{
				Log.e(getClass().getName(), exception.getMessage());
			}
		}
		return false;
	}

	public boolean restore(File backupDir) 
	{
		if (!isSDCardReadable())
			return false;
		String dbName = mDb.getPath();
		File file = new File(dbName);
		int idx = dbName.lastIndexOf('/');
		if (idx > 0)
			dbName = dbName.substring(idx+1);
		File fileBackup = new File(backupDir, dbName);
		if (fileBackup.exists()) 
		{
			try 
			{
				FileUtils.copyFile(fileBackup, file);
				return true;
			} 
			catch (Exception exception) 
			{
				Log.e(getClass().getName(), "restore: " + exception.getMessage());
			}
		}
		return false;
	}
	
	/**
	 * Only names ending in .csv are handled, and the table name is the file name without that
	 * suffix: users.csv imports into table users with a comma separator. Other names and any
	 * failure give false, and failures are logged.
	 */
	public boolean importing(File table, boolean heading)
	{
		boolean rc = false;
		String name = table.getName();
		try
		{
			if (name.endsWith(".csv"))
			{
				importCsv(table, name.substring(0, name.length()-4), heading, ",");
				rc = true;
			}
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Importing: " + e.getMessage(), e);
		}
		return rc;
	}
	
	/**
	 * Uses the same naming rule as importing and writes every row of the table to the file.
	 */
	public boolean exporting(File table, boolean heading)
	{
		boolean rc = false;
		String name = table.getName();
		try
		{
			if (name.endsWith(".csv"))
			{
				exportCsv(table, name.substring(0, name.length() - 4), heading);
				rc = true;
			}
		}
		catch(Exception e)
		{
			Log.e(getClass().getName(), "Exporting: " + e.getMessage(), e);
		}
		return rc;
	}
	
	private void exportCsv(File table, String name, boolean heading) throws IOException
	{
		try (FileWriter writer = new FileWriter(table);
			 Cursor rs = mDb.rawQuery("SELECT * from " + quoteIdentifier(name), null))
		{
		// Heading names are joined with ", " and data values with a bare ","; values are written
		// unquoted, and a NULL column appears as the text null.
		int columns = rs.getColumnCount();
		if (heading)
		{
			writer.append(rs.getColumnName(0));
			for (int i=1; i < columns; i++)
				writer.append(", " + rs.getColumnName(i));
			writer.append("\n");
		}
		while (rs.moveToNext()) 
		{
			writer.append(rs.getString(0));
			for (int i=1; i < columns; i++)
				writer.append("," + rs.getString(i));
			writer.append("\n");
		}
		}
	}
	
	/**
	 * After the inner import has closed the reader, the given stream is closed too.
	 */
	public void importCsv(InputStream is, String name, boolean heading, String separator) throws Exception
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(is), BUFFER);
		importCsv(br, name, heading, separator);
		br.close();
		is.close();
	}
	
	private void importCsv(File table, String name, boolean heading, String separator) throws Exception
	{
		BufferedReader br = new BufferedReader(new FileReader(table), BUFFER);
		importCsv(br, name, heading, separator);
		br.close();
	}
	
	private void importCsv(BufferedReader in, String name, boolean heading, String separator) throws Exception
	{
		// A failed probe leaves rs null and columns at 0, and that is what sends a headed file
		// into createTable.
		Cursor rs = null;
		try
		{
			rs = mDb.rawQuery("SELECT * from " + quoteIdentifier(name), null);
		}
		catch (SQLiteException e)
		{
			// No such table yet: the heading makes it below
		}
		int columns = 0;
		if (rs != null)
		{
			columns = rs.getColumnCount();
			rs.close();
		}
		int cnt = 0;
		String line;
		// The separator is plain text, and trailing empty fields are kept, e.g. "a,b," gives 3 values.
		Pattern split = Pattern.compile(separator, Pattern.LITERAL);
		while ((line = in.readLine()) != null)
		{
			String[] s = split.split(line, -1);
			// cnt counts lines read by this loop, so only the first line can be a heading; with
			// heading false, every line, including the first, is inserted.
			if (cnt++ == 0 && heading)
			{
				if (columns != 0)
				{
					// For example, a 3-column table with heading a,b yields 2 values and aborts
					// the whole import before any row is inserted.
					if (columns != s.length)
						throw new Exception("Column mismatch in " + name);
					continue;
				}
				// No table yet: create it from the heading and the first data row, which is then inserted
				String[] s1 = s;
				// If the file holds only a heading, s is still the heading and no table is
				// created, so the insert below fails and is only logged.
				if ((line = in.readLine()) != null)
				{
					s = split.split(line, -1);
					createTable(name, s1, s);
				}
			}
			// One bound argument per value
			String update = "INSERT OR REPLACE INTO " + quoteIdentifier(name) + " VALUES (?";
			for(int i=1; i < s.length; i++)
				update = update + ", ?";
			update = update + ")";
			try
			{
				mDb.execSQL(update, s);
			}
			catch(Exception e)
			{
				Log.e(getClass().getName(), "Import CSV: " + e.getMessage());
			}
		}
		in.close();
	}
	
	private void createTable(String name, String[] columns, String[] s)
	{
		// The column count follows the data row, not the heading. Heading a,b with row 1,x gives a
		// INTEGER and b VARCHAR; a heading shorter than the row throws
		// ArrayIndexOutOfBoundsException, and extra heading names are dropped.
		String update = "CREATE TABLE " + quoteIdentifier(name) + " (" + quoteIdentifier(columns[0]) + " " + getColumnType(s[0]);
		for(int i=1; i < s.length; i++)
			update = update + ", " + quoteIdentifier(columns[i]) + " " + getColumnType(s[i]);
		update = update + ")";
		mDb.execSQL(update);
	}
	
	private static String quoteIdentifier(String identifier)
	{
		// Trims the name, then doubles inner double quotes and wraps the result in quotes, so a
		// name with spaces or quotes stays one identifier, e.g. my "t" becomes "my ""t""".
		return "\"" + identifier.trim().replace("\"", "\"\"") + "\"";
	}
	
	private static final String VARCHAR = "VARCHAR";
	private static final String INTEGER = "INTEGER";
	private static final String BLOB = "BLOB";
	
	/**
	 * The type is picked from the first character: a quote, a letter or nothing gives VARCHAR, a
	 * digit or '-' gives INTEGER, anything else gives BLOB.
	 */
	private String getColumnType(String s)
	{
		// Worked cases: 12 and -3.5 give INTEGER, abc gives VARCHAR, and .5 gives BLOB.
		if (s.isEmpty())
			return VARCHAR;
		char c = s.charAt(0);
		return (c == '\'' || Character.isLetter(c) ? VARCHAR : (c == '-' || Character.isDigit(c) ? INTEGER : BLOB));
	}

	/**
	 * Both checks require exactly MEDIA_MOUNTED, so a read-only mount counts as neither readable
	 * nor writable.
	 */
	private boolean isSDCardReadable() 
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isSDCardWriteable() 
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
