/*
 * Keeps an SQLite database with a Track table of time-keyed integer positions and a Groups table
 * of names with an integer Pub value, built on the DbTool helper. getInstance hands out one shared
 * instance. onCreate stores the database it is given in mDb, and addGroup, deleteGroup and
 * deleteTracks write through that handle. Reads go through the inherited query method, either to
 * fill a list adapter with group names or to fetch one group's Pub value.
 */
package no.ob.map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.ArrayAdapter;

import no.ob.common.util.DbTool;

public class MapAgent extends DbTool
{
	protected static final int DATABASE_VERSION = 6;
	private static final String DBNAME = "map.db";
	/**
	 * Time is the primary key, so two rows cannot share a time; IF NOT EXISTS lets onCreate and
	 * onUpgrade run the same statement on a database that already has the table.
	 */
	private static final String TRACK_TABLE = "CREATE TABLE IF NOT EXISTS Track (Time INTEGER PRIMARY KEY, Latitude INTEGER NOT NULL, " + "Longitude INTEGER NOT NULL, Altitude INTEGER NOT NULL)";
	/**
	 * Name is the primary key, so each group name can be stored only once.
	 */
	private static final String GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS Groups (Name VARCHAR(15) PRIMARY KEY, Pub INTEGER)";

	private static MapAgent mInstance = null;


	//******************************************************************************
	public MapAgent(Context context)
	{
		super(context, DBNAME, null, DATABASE_VERSION);
	}


	//******************************************************************************
	public static MapAgent getInstance(Context context)
	{
		// Only the first caller's context is used; later calls return the existing instance and
		// ignore their context.
		if (mInstance == null)
		{
			mInstance = new MapAgent(context);
		}
		return mInstance;
	}


	//******************************************************************************
	public ArrayAdapter<String> fillGroup(Context context)
	{
		// One adapter row per group, using the listrow layout, in the order the query returns
		// them.
		ArrayAdapter<String> ad = new ArrayAdapter<String>(context, R.layout.listrow);
		Cursor rs = query("SELECT Name FROM Groups");
		while (rs.moveToNext())
		{
			ad.add(rs.getString(0));
		}
		rs.close();
		return(ad);
	}


	//******************************************************************************
	public void onCreate(SQLiteDatabase db)
	{
		mDb = db;
		db.execSQL(TRACK_TABLE);
		db.execSQL(GROUPS_TABLE);
	}


	//******************************************************************************
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(getClass().getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// Both statements only create tables that are absent, so rows already in Track and Groups
		// are left as they are.
		db.execSQL(TRACK_TABLE);
		db.execSQL(GROUPS_TABLE);
	}


	//******************************************************************************
	public void finalize()
	{
		mDb.close();
	}


	//******************************************************************************
	public void addGroup(String name, int mode, boolean mine)
	{
		// The mine flag is folded into the stored value by adding 100, e.g. mode 1 for one's own
		// group is stored as 101 and getGroupStatus returns 101.
		if (mine == true)
		{
			mode = mode + 100;
		}
		// Adding a name that is already present breaks the primary key, and execSQL then throws an
		// SQLException.
		mDb.execSQL("INSERT INTO Groups (Name, Pub) VALUES (?, ?)", new Object[] { name, mode });
	}


	//******************************************************************************
	public void deleteGroup(String name)
	{
		mDb.execSQL("DELETE FROM Groups WHERE Name = ?", new Object[] { name });
	}


	//******************************************************************************
	public int getGroupStatus(String name)
	{
		// Stays 0 when no group has this name, the same value as a group stored with Pub 0.
		int pub = 0;
		// Quotes are doubled so the name stays a single SQL literal
		Cursor rs = query("SELECT Pub FROM Groups WHERE Name='" + String.valueOf(name).replace("'", "''") + "'");
		if (rs.moveToFirst() == true)
		{
			pub = rs.getInt(0);
		}
		rs.close();
		return(pub);
	}


	//******************************************************************************
	public void deleteTracks()
	{
		// Empties Track only; Groups is untouched.
		mDb.execSQL("DELETE FROM Track");
	}
}
