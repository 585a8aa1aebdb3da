/*
 * Reloads the activity's interstitial ad with its shared ad request whenever c() runs and the
 * device reports an active network connection.
 */
package com.garvolia.words;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.ads.AdListener;

final class AdReloadListener extends AdListener
{
	private Main activity;

	AdReloadListener(Main activity)
	{
		this.activity = activity;
	}

	@Override
	public final void c()
	{
		if (((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) activity.interstitialAd.loadAd(activity.adRequest);
	}
}
