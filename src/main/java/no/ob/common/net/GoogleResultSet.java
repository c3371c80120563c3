/*
 * A cursor over rows of string cells that subclasses fill (this constructor ignores its content);
 * mCurrent starts at -1, so next() or first() must move onto a row before any getter.
 */
package no.ob.common.net;

import java.sql.Timestamp;
import java.util.ArrayList;

public class GoogleResultSet {
    protected ArrayList<String> mMeta = new ArrayList<String>();
    protected ArrayList<ArrayList<String>> mRows = new ArrayList<ArrayList<String>>();
    protected int mCurrent = -1;
    protected int mColumnLength = 0;

    public GoogleResultSet(String content) {
    	
    }

    public void first() {
        mCurrent = 0;
    }

    public void last() {
        mCurrent = mRows.size() - 1;
    }

    /**
     * Stops at the last row: on failure the index steps back, so mCurrent stays on a valid row
     * rather than past the end.
     */
    public boolean next() {
        mCurrent += 1;
        boolean ret = mCurrent < mRows.size();
        if (ret == false) mCurrent -= 1;
        return ret;
    }

    public boolean previous() {
        mCurrent -= 1;
        boolean ret = mCurrent >= 0;
        if (ret == false) mCurrent += 1;
        return ret;
    }

    /**
     * Empty, non-numeric or out-of-range cells yield 0 instead of throwing; getDouble and
     * getTimestamp (null) do the same, while getString throws.
     */
    public int getInt(int col) {
    		int ret = 0;
    		try {
    			ret = Integer.parseInt(mRows.get(mCurrent).get(col));
    		} catch (Exception ex) {}
        return ret;
    }

    public double getDouble(int col) {
		double ret = 0;
		try {
			ret = Double.parseDouble(mRows.get(mCurrent).get(col));
		} catch (Exception ex) {}
	    return ret;
	}

    public String getString(int col) {
        return mRows.get(mCurrent).get(col);
    }

	public Timestamp getTimestamp(int col) {
		Timestamp ret = null;
		try {
			long id = Long.parseLong(mRows.get(mCurrent).get(col));
	        ret = new Timestamp(id);
		} catch (Exception ex) {}
        return ret;
	}

	public void close() {
		mMeta.clear();
		mRows.clear();
		mCurrent = -1;
	}

	public int getColumnCount() {
		return mColumnLength;
	}

}
