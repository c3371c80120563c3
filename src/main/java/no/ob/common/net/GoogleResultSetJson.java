/*
 * Parses a JSON object whose "rows" array holds arrays of cells, storing every cell as a string; a
 * parse failure is logged and keeps the rows read so far.
 */
package no.ob.common.net;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleResultSetJson extends GoogleResultSet {

	public GoogleResultSetJson(String response) {
		super(response);
        try {
			JSONObject json = new JSONObject(response);
			JSONArray rows = json.getJSONArray("rows");
	        for (int i = 0; i < rows.length(); i++) {
	            ArrayList<String> al = new ArrayList<String>();
	            JSONArray r = rows.getJSONArray(i);
	            // Set per row, so the column count reflects the last row read.
	            mColumnLength = r.length();
	            for (int j = 0; j < r.length(); j++) {
	                al.add(r.getString(j));
	            }
	            mRows.add(al);
	        }
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), e.getMessage() + ": " + response);
		}

	}

}
