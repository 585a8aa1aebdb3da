// Stand-in for the ad library's ad size (the ad service is not rebuilt): only the member the app calls.
package com.google.android.gms.ads;

public final class AdSize
{
	/**
	 * A phone banner, 50 dp high; the stand-in fills the width.
	 */
	public static final AdSize g = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp)
	{
		this.heightDp = heightDp;
	}
}
