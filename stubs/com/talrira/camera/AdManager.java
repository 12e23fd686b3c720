/*
 * Stand-in for the outside ad, analytics and sponsor-offer services, which are not part of this
 * project: it shows no ads, logs the pages that would be tracked, and has no offers.
 */
package com.talrira.camera;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class AdManager {
	Context mContext;

	AdManager(Context context) {
		mContext = context;
	}

	public static void trackPageView(String page) {
		Log.i("AdManager", "page view: " + page);
	}

	public void showPontiflexOfferAd() {
		Toast.makeText(mContext, "No offer is available", Toast.LENGTH_SHORT).show();
	}
}
