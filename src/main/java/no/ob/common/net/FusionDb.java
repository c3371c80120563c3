package no.ob.common.net;

import android.app.Activity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;

import no.ob.common.util.NetUtils;

public class FusionDb {
	protected String mToken = null;

	private String mExec;

	private String mReq;

	public FusionDb(String base) {
		mExec = base + "/exec.php";
		mReq = base + "/req.php";
	}

	public void authorize(Activity activity) throws IOException {
	}

	public static long now() {
        Calendar cal = Calendar.getInstance();
        return cal.getTimeInMillis();
	}
	
	/**
	 * query returns a JSON string which needs to be converted into records
	 * 
	 * @param sql the statement to run
	 * @param args the values of its ? parameters, in order
	 * @return the raw response
	 * @throws Exception if the response reports an error
	 */
	public String queryString(String sql, Object... args) throws Exception {
		String s = URLEncoder.encode(sql) + params(args);
		String response = NetUtils.get(mReq + "?sql=" + s);
		checkError(response);
		return response;
	}

	/**
	 * query returns a true record set
	 *
	 */
	public GoogleResultSet query(String sql, Object... args) throws Exception {
		String response = queryString(sql, args);
		return new GoogleResultSetJson(response);
	}
	
	public void exec(String sql, Object... args) throws Exception {
		String response = NetUtils.post(mExec, "sql=" + URLEncoder.encode(sql) + params(args));
		checkError(response);
	}

	/**
	 * The values of the statement's ? parameters go as form fields p, in order, so that the
	 * server binds them and they never become part of the SQL.
	 */
	private static String params(Object[] args) {
		String s = "";
		for (Object arg : args)
			s += "&p=" + URLEncoder.encode(String.valueOf(arg));
		return s;
	}

	private void checkError(String response) throws Exception {
		int idx = response.indexOf("error");
		if (idx > 0 && idx < 15) {
			int end = response.indexOf('}', idx);
			// The message follows error":" and ends before its closing quote.
			String txt = response.substring(idx + 8, end - 1);
			txt = txt.replaceAll("&#39;", "'");
			throw new Exception(txt);
		}
	}

	public void logout() {
	}

}
