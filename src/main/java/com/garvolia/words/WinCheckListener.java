/*
 * Checks for a solved word after a tile snaps into a slot: every slot must hold a tile whose tag
 * equals the letter at that index. On success it advances and saves wordIndex, blocks further
 * drags, plays the complete sound and fades the placed tiles, then NextWordListener takes over.
 */
package com.garvolia.words;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

final class WinCheckListener implements Animator.AnimatorListener
{
	private TileTouchListener dragListener;

	WinCheckListener(TileTouchListener dragListener)
	{
		this.dragListener = dragListener;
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
		Main activity = dragListener.activity;

		// Any empty slot means the word is not finished yet.
		if (activity.placed.indexOf(null) == -1)
		{
			for (int i = 0; i < activity.placed.size(); i++)
			{
				// A single mismatch leaves the tiles where they are for the player to rearrange.
				if (!String.valueOf(activity.placed.get(i).getTag()).equals(activity.letters.get(i))) return;
			}

			activity.wordIndex++;

			activity.solved = true;

			activity.prefs.edit().putInt("word",activity.wordIndex).commit();

			activity.showToast(R.string.done);

			activity.animatorSet.removeAllListeners();

			if (activity.soundOn) activity.soundPool.play(activity.completeSoundId,0.8f,0.8f,0,0,1f);

			List<Animator> animators = new ArrayList<>();

			for (int i = 0; i < activity.placed.size(); i++)
			{
				animators.add(ObjectAnimator.ofFloat(activity.placed.get(i),"alpha",0f));
			}

			activity.animatorSet = new AnimatorSet();
			// Tiles fade one after another, 200 ms each after a 1.5 s delay, so a 4-letter word
			// finishes in 2.3 s.
			activity.animatorSet.playSequentially(animators);
			activity.animatorSet.setStartDelay(1500);
			activity.animatorSet.setDuration(200);

			activity.animatorSet.addListener(new NextWordListener(activity));

			activity.animatorSet.start();
		}
	}
}
