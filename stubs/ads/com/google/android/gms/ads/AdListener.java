// Stand-in for the ad library's listener (the ad service is not rebuilt): only the member the app calls.
package com.google.android.gms.ads;

public abstract class AdListener
{
	/**
	 * Called when a shown ad is closed.
	 */
	public void c() {}
}
