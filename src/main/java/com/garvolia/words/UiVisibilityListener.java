/*
 * Re-applies the activity's immersive flags whenever the system bars' visibility changes, so bars
 * that reappear are hidden again.
 */
package com.garvolia.words;

import android.view.View;

final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener
{
	private Main activity;

	UiVisibilityListener(Main activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onSystemUiVisibilityChange(int visibility)
	{
		activity.hideSystemUi();
	}
}
