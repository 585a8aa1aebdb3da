// Stand-in for the ad library's banner view (the ad service is not rebuilt): a plain bar of the
// banner's height that shows once an ad is loaded; only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View
{
	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId) {}

	public void setAdSize(AdSize adSize)
	{
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(adSize.heightDp * getResources().getDisplayMetrics().density)));
	}

	public void setAdListener(AdListener listener) {}

	public void loadAd(AdRequest request)
	{
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Destroys the banner; the stand-in holds nothing to release.
	 */
	public void d() {}
}
