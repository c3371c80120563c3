/*
 * Stand-in for the StartApp ad SDK, which can't be had here. It holds the one call that the code
 * makes and shows no ads: ad services are not rebuilt.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {
	public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
		Log.i("StartAppSDK", "stand-in: no ads for " + appId);
	}
}
