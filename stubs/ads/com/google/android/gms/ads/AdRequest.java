// Stand-in for the ad library's request (the ad service is not rebuilt): only the members the app calls.
package com.google.android.gms.ads;

public final class AdRequest
{
	/**
	 * Test device id that stands for an emulator.
	 */
	public static final String a = "emulator";

	public static final class Builder
	{
		/**
		 * Adds a test device; the stand-in serves every device alike.
		 */
		public Builder b(String device)
		{
			return this;
		}

		/**
		 * Builds the request.
		 */
		public AdRequest a()
		{
			return new AdRequest();
		}
	}
}
