/*
 * Runs when a solved word's tiles have finished fading: it either lays out the next word or, after
 * the last word, returns to the menu with the index reset to 0 and saved. When ads are set up, it
 * then counts solved words in the "admob" preference and, depending on a() and b() of the
 * interstitial, calls c() or starts a new load.
 */
package com.garvolia.words;

import android.animation.Animator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

final class NextWordListener implements Animator.AnimatorListener
{
	private Main activity;

	NextWordListener(Main activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onAnimationStart(Animator animation) {}

	@Override
	public final void onAnimationRepeat(Animator animation) {}

	@Override
	public final void onAnimationCancel(Animator animation) {}

	@Override
	public final void onAnimationEnd(Animator animation)
	{
		// WinCheckListener has already advanced wordIndex, so equality means the last word was
		// just solved; with 10 words, solving index 9 gives 10.
		if (activity.wordIndex == activity.words.size())
		{
			((TextView)activity.findViewById(R.id.txtCompleted)).setText(activity.getString(R.string.all_done));
			((Button)activity.findViewById(R.id.btnStart)).setText(R.string.btn_again);
			activity.findViewById(R.id.game).setVisibility(View.GONE);
			activity.findViewById(R.id.main).setVisibility(View.VISIBLE);

			activity.wordIndex = 0;

			activity.prefs.edit().putInt("word",activity.wordIndex).commit();
		}

		else activity.layoutWord();

		if (activity.interstitialAd != null)
		{
			// count solved words; the interstitial is shown every 5th one
			activity.prefs.edit().putInt("admob",(!activity.prefs.contains("admob")) ? 1 : (activity.prefs.getInt("admob", 0) + 1)).commit();

			if (activity.interstitialAd.a())
			{
				if (activity.prefs.getInt("admob", 0) >= 5)
				{
					activity.prefs.edit().putInt("admob", 0).commit();
					activity.interstitialAd.c();
				}
			}

			else if (!activity.interstitialAd.b() && ((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null) activity.interstitialAd.loadAd(activity.adRequest);
		}
	}
}
