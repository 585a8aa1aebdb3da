// Stand-in for the ad library's full-screen ad (the ad service is not rebuilt). It reaches no
// network: loadAd makes an ad loaded at once, and c() shows it, closes it and tells the listener.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd
{
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId) {}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		loaded = true;
	}

	/**
	 * Whether an ad is loaded and can be shown.
	 */
	public boolean a()
	{
		return loaded;
	}

	/**
	 * Whether an ad is loading; loads here finish at once.
	 */
	public boolean b()
	{
		return false;
	}

	/**
	 * Shows the loaded ad; the stand-in closes it at once.
	 */
	public void c()
	{
		loaded = false;
		if (listener != null) listener.c();
	}
}
