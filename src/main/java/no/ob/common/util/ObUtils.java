package no.ob.common.util;

import android.content.Context;
import android.provider.Settings;

public class ObUtils
{
	/**
	 * This device's identity: its Android id.
	 */
	public static String getIdentity(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
