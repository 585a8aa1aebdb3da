/*
 * Drags a letter tile and drops it into a free slot or back to a free home column, keeping the
 * activity's tiles and placed lists matched to where each tile sits. ACTION_DOWN takes the tile
 * out of both lists, ACTION_MOVE follows the finger, and ACTION_UP or ACTION_CANCEL snaps it into
 * place with a 170 ms animation. All touches are ignored once the word is solved.
 */
package com.garvolia.words;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class TileTouchListener implements View.OnTouchListener
{
	final Main activity;

	TileTouchListener(Main activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View v, final MotionEvent event)
	{
		if (!activity.solved)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					{
						// Raw screen coordinates are used because the view's own coordinates shift
						// as it moves.
						activity.touchOffsetX = v.getX() - event.getRawX();
						activity.touchOffsetY = v.getY() - event.getRawY();

						// Freeing the tile's spot first lets it be dropped back where it came
						// from.
						int index = activity.tiles.indexOf(v);

						if (index != -1) activity.tiles.set(index,null);

						index = activity.placed.indexOf(v);

						if (index != -1) activity.placed.set(index,null);

						// Draws the dragged tile above every other tile.
						v.bringToFront();
					}

					break;

				case MotionEvent.ACTION_MOVE:
					v.setX(event.getRawX() + activity.touchOffsetX);
					v.setY(event.getRawY() + activity.touchOffsetY);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					{
						// central area of the tile, used to find an overlapping free slot
						Rect rect = new Rect((int)(v.getX() + (activity.tileSize / 2) - (activity.tileSize / 4)),(int)(v.getY() + (activity.tileSize / 2) - (activity.tileSize / 4)),(int)(v.getX() + (activity.tileSize / 2) + (activity.tileSize / 4)),(int)(v.getY() + (activity.tileSize / 2) + (activity.tileSize / 4)));

						View target = null;

						for (int i = 0; i < activity.slots.size(); i++)
						{
							// The first free slot, left to right, whose central half-size square
							// overlaps the tile's wins; with tileSize 200 the squares are 100
							// pixels wide, so the centers must be less than 100 pixels apart on
							// both axes.
							if (activity.placed.get(i) == null && rect.intersect(new Rect((int)(activity.slots.get(i).getX() + (activity.tileSize / 2) - (activity.tileSize / 4)),(int)(activity.slots.get(i).getY() + (activity.tileSize / 2) - (activity.tileSize / 4)),(int)(activity.slots.get(i).getX() + (activity.tileSize / 2) + (activity.tileSize / 4)),(int)(activity.slots.get(i).getY() + (activity.tileSize / 2) + (activity.tileSize / 4)))))
							{
								target = activity.slots.get(i);
								activity.placed.set(i,v);
								break;
							}
						}

						List<Animator> animators = new ArrayList<>();

						if (target == null)
						{
							// A missed drop goes to the first empty home column, which need not be
							// the one the tile started in.
							for (int i = 0; i < activity.tiles.size(); i++)
							{
								if (activity.tiles.get(i) == null)
								{
									activity.tiles.set(i, v);
									animators.add(ObjectAnimator.ofFloat(v,"x",activity.homePositions.get(i).x));
									animators.add(ObjectAnimator.ofFloat(v,"y",activity.homePositions.get(i).y));
									break;
								}
							}
						}

						else
						{
							animators.add(ObjectAnimator.ofFloat(v,"x",target.getX()));
							animators.add(ObjectAnimator.ofFloat(v,"y",target.getY()));
						}

						// Only the newest animation is tracked, so back and onDestroy cancel this
						// one.
						activity.animatorSet = new AnimatorSet();
						activity.animatorSet.playTogether(animators);
						activity.animatorSet.setDuration(170);

						// Only a drop into a slot can complete the word, so only that drop checks
						// for a win when the snap ends.
						if (target != null) activity.animatorSet.addListener(new WinCheckListener(this));

						activity.animatorSet.start();

						if (activity.soundOn) activity.soundPool.play(activity.moveSoundId,0.5f,0.5f,0,0,1f);
					}

					break;
			}
		}

		return false;
	}
}
