/*
 * Drives the word game's Main activity under Robolectric: it launches it as the launcher would,
 * then plays by dispatching touch events on the game panel's tiles and advancing the main looper's
 * clock so that drops, fades and next-word steps run. The helpers build on each other: touch sends
 * one event, drag sends down, move and up, dragTo adds a 300 ms idle, fill places a whole word and
 * solve adds a 5000 ms idle. Progress is read back from the default shared preferences, where
 * "word" and "admob" hold ints and -1 means the key was never written. Tests that must stop
 * mid-fade skip the last idle and step tasks with runUntilSolved.
 */
package com.garvolia.words;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	/**
	 * Set by launch and kept so tests can drive pause and resume directly.
	 */
	private ActivityController<Main> controller;
	private Main activity;

	/** Starts Main from the launcher intent, as the home screen does. */
	private void launch()
	{
		Context app = RuntimeEnvironment.getApplication();
		// setup() moves the activity through create, start and resume, so views and ads exist
		// before any assertion.
		controller = Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		activity = controller.get();
	}

	private void savePrefs(String key, int value)
	{
		// commit() writes synchronously, so a launch right after sees the value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, value).commit();
	}

	private int pref(String key)
	{
		// The -1 default tells an unwritten key apart from a saved 0.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(key, -1);
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private void play()
	{
		activity.findViewById(R.id.btnStart).performClick();
	}

	private void idle(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(View tile, int action, float x, float y)
	{
		// Down time and meta state are 0; the coordinates are passed through exactly as the caller
		// gives them.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		tile.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Drags a tile to (x, y) and drops it there; the drop is left to run. */
	private void drag(View tile, float x, float y)
	{
		// Down at the tile's current position, then a single move and the release at the target,
		// so there is no gradual path.
		touch(tile, MotionEvent.ACTION_DOWN, tile.getX(), tile.getY());
		touch(tile, MotionEvent.ACTION_MOVE, x, y);
		touch(tile, MotionEvent.ACTION_UP, x, y);
	}

	private void dragTo(View tile, float x, float y)
	{
		drag(tile, x, y);
		// Advancing the clock lets the work posted by the drop finish before callers read
		// positions.
		idle(300);
	}

	private void dragTo(View tile, View slot)
	{
		dragTo(tile, slot.getX(), slot.getY());
	}

	/** The game panel's tiles (tagged with their letters) or its slots (untagged). */
	private List<View> children(boolean tiles)
	{
		List<View> children = new ArrayList<>();
		ViewGroup game = activity.findViewById(R.id.game);
		// Tiles carry a letter tag and slots carry none, so the equality keeps one kind; the list
		// follows the panel's child order.
		for (int i = 0; i < game.getChildCount(); i++) if ((game.getChildAt(i).getTag() != null) == tiles) children.add(game.getChildAt(i));
		return children;
	}

	private List<View> tiles()
	{
		return children(true);
	}

	private List<View> slots()
	{
		return children(false);
	}

	/** A tile with the letter that is not yet in a slot. */
	private View tile(String letter)
	{
		// Skipping tiles already in activity.placed makes repeated letters resolve to distinct
		// tiles, e.g. a second "t" picks the other tile once the first is placed.
		for (View tile : tiles()) if (letter.equals(tile.getTag()) && !activity.placed.contains(tile)) return tile;
		throw new AssertionError("no free tile " + letter);
	}

	/** Drops the tiles in the given order of letters into the slots, left to right; the last drop is left to run. */
	private void fill(List<String> letters)
	{
		List<View> slots = slots();
		// Every letter but the last is dropped and settled; the last drop gets no idle so the
		// caller decides how far to run, solve by 5000 ms and runUntilSolved task by task.
		for (int i = 0; i < letters.size() - 1; i++) dragTo(tile(letters.get(i)), slots.get(i));
		View last = slots.get(letters.size() - 1);
		drag(tile(letters.get(letters.size() - 1)), last.getX(), last.getY());
	}

	/** Solves the current word and lets the fade and the next step run. */
	private void solve()
	{
		fill(activity.letters);
		idle(5000);
	}

	/** Runs tasks after the last drop until the word counts as solved, before the fade ends. */
	private void runUntilSolved(int word)
	{
		// Capped at 50 tasks so a word that never counts fails the assertion instead of looping.
		for (int i = 0; i < 50 && pref("word") != word; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(word, pref("word"));
	}

	private int movePlays()
	{
		int count = 0;
		// Robolectric keeps played sounds in a private field, read here by reflection.
		List<ShadowSoundPool.Playback> plays = ReflectionHelpers.getField(shadowOf(activity.soundPool), "playedSounds");
		// Only plays at left volume 0.5 are counted as move sounds.
		for (ShadowSoundPool.Playback play : plays) if (play.leftVolume == 0.5f) count++;
		return count;
	}

	private void pressBack()
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void start()
	{
		launch();

		assertEquals(activity.getString(R.string.intro), text(R.id.txtIntro));
		// The total of 10 is the length of the word list.
		assertEquals("0/10 completed", text(R.id.txtCompleted));
		assertEquals("Play", text(R.id.btnStart));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.game).getVisibility());
		assertTrue(((ViewGroup)activity.findViewById(R.id.admob)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void savedProgressShowsAndFallsBackToZeroBeyondTheList()
	{
		savePrefs("word", 3);
		launch();
		assertEquals("3/10 completed", text(R.id.txtCompleted));

		// A saved index equal to the list length (10 of 10) is shown as 0.
		savePrefs("word", 10);
		launch();
		assertEquals("0/10 completed", text(R.id.txtCompleted));
	}

	/** Assets without a readable word list. */
	@Implements(AssetManager.class)
	public static class NoWordList extends ShadowArscAssetManager14
	{
		@Implementation
		protected static long nativeOpenAsset(long ptr, String fileName, int accessMode) throws FileNotFoundException
		{
			// Only the word list fails to open; every other asset goes through the normal native
			// path.
			if (fileName.equals("words.txt")) throw new FileNotFoundException(fileName);
			return ShadowArscAssetManager14.nativeOpenAsset(ptr, fileName, accessMode);
		}
	}

	/**
	 * With the word list unreadable, launch shows the config error toast and removes Play.
	 */
	@Test
	@Config(shadows = NoWordList.class)
	public void anUnreadableWordListShowsTheErrorAndHidesPlay()
	{
		launch();
		assertEquals(activity.getString(R.string.error_config), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.btnStart).getVisibility());
	}

	@Test
	public void playLaysOutTheWordAsSlotsAboveShuffledTiles()
	{
		launch();
		play();

		assertEquals(View.GONE, activity.findViewById(R.id.main).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.game).getVisibility());
		List<View> slots = slots();
		List<View> tiles = tiles();
		assertEquals(4, slots.size());
		assertEquals(4, tiles.size());
		List<String> tags = new ArrayList<>();
		for (int i = 0; i < tiles.size(); i++)
		{
			tags.add((String)tiles.get(i).getTag());
			// Tile i sits in slot i's column within half a pixel, and at or below the slot's
			// bottom edge.
			assertEquals(slots.get(i).getX(), tiles.get(i).getX(), 0.5f);
			assertTrue(slots.get(i).getY() + slots.get(i).getLayoutParams().height <= tiles.get(i).getY());
		}
		Collections.sort(tags);
		// Sorting removes the shuffle, leaving the first word's letters.
		assertEquals(Arrays.asList("a", "r", "s", "t"), tags);
	}

	@Test
	public void dragLandsInAFreeSlotOrGoesToTheFirstFreeHomeColumn()
	{
		launch();
		play();
		List<View> slots = slots();
		List<View> tiles = tiles();
		// Tile 2's starting position is where a rejected tile should land.
		float homeX = tiles.get(2).getX();
		float homeY = tiles.get(2).getY();

		dragTo(tiles.get(2), slots.get(0));
		assertEquals(slots.get(0).getX(), tiles.get(2).getX(), 0.5f);
		assertEquals(slots.get(0).getY(), tiles.get(2).getY(), 0.5f);
		// The successful drop played exactly one move sound.
		assertEquals(1, movePlays());

		// Slot 0 is taken: the tile goes to home column 2, the first free one, not back to 3.
		dragTo(tiles.get(3), slots.get(0));
		assertEquals(homeX, tiles.get(3).getX(), 0.5f);
		assertEquals(homeY, tiles.get(3).getY(), 0.5f);

		// Picked up and dropped on its own slot, the placed tile lands there again.
		dragTo(tiles.get(2), slots.get(0));
		assertEquals(slots.get(0).getY(), tiles.get(2).getY(), 0.5f);
	}

	@Test
	public void solvingSavesProgressBlocksTouchesAndLaysOutTheNextWord()
	{
		launch();
		play();
		fill(activity.letters);
		runUntilSolved(1);

		assertEquals("Well done!", ShadowToast.getTextOfLatestToast());
		View tile = tiles().get(0);
		float x = tile.getX();
		// Once the word is solved, touches are ignored: a 40 px move leaves x exactly unchanged.
		touch(tile, MotionEvent.ACTION_DOWN, x, tile.getY());
		touch(tile, MotionEvent.ACTION_MOVE, x + 40, tile.getY());
		assertEquals(x, tile.getX(), 0f);

		// After the fade, the next word's letters are laid out as new tile views.
		idle(5000);
		assertEquals(4, tiles().size());
		assertEquals(Arrays.asList("n", "o", "t", "e"), activity.letters);
		assertFalse(tiles().contains(tile));
	}

	@Test
	public void aWrongOrderLeavesTheBoardPlayable()
	{
		launch();
		play();
		float homeY = tiles().get(0).getY();
		List<String> reversed = new ArrayList<>(activity.letters);
		Collections.reverse(reversed);
		fill(reversed);
		idle(5000);

		// A wrong order saves nothing, so the key stays unwritten.
		assertEquals(-1, pref("word"));
		View first = activity.placed.get(0);
		// (0, 0) is not a slot, so the placed tile returns home to the row recorded before
		// filling.
		dragTo(first, 0, 0);
		assertEquals(homeY, first.getY(), 0.5f);
	}

	@Test
	public void solvingTheLastWordShowsAgainAndRestartsProgress()
	{
		// Index 9 is the tenth and last word, so one solve finishes the list.
		savePrefs("word", 9);
		launch();
		play();
		solve();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.main).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.game).getVisibility());
		assertEquals("All words done!", text(R.id.txtCompleted));
		assertEquals("Again", text(R.id.btnStart));
		// Progress restarts at 0 rather than staying at 10.
		assertEquals(0, pref("word"));
	}

	@Test
	public void backFromTheGameCancelsTheFadeAndShowsTheMenuThenFinishes()
	{
		launch();
		play();
		fill(activity.letters);
		runUntilSolved(1);
		View tile = tiles().get(0);

		// Back during the fade returns to the menu at once: progress 1 is kept, the solved word's
		// tile is not replaced and no interstitial count is written.
		pressBack();
		idle(5000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.game).getVisibility());
		assertEquals("1/10 completed", text(R.id.txtCompleted));
		assertEquals("Play", text(R.id.btnStart));
		assertTrue(tiles().contains(tile));
		assertEquals(-1, pref("admob"));

		// Back from the menu finishes the activity.
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void everyFifthSolvedWordShowsTheInterstitialAndItsCloseReloadsOnline()
	{
		ConnectivityManager connectivity = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no network at launch, no banner is added and the interstitial stays unloaded.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		launch();
		assertEquals(0, ((ViewGroup)activity.findViewById(R.id.admob)).getChildCount());
		assertFalse(activity.interstitialAd.a());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		play();
		solve();
		// The first solve online starts the counter at 1 and loads an ad.
		assertEquals(1, pref("admob"));
		assertTrue(activity.interstitialAd.a());

		// The fifth solve wraps the counter to 0; showing the ad closes it, and the close loads
		// another while online.
		for (int i = 0; i < 4; i++) solve();
		assertEquals(0, pref("admob"));
		assertTrue(activity.interstitialAd.a());

		for (int i = 0; i < 4; i++) solve();
		// The tenth solve runs offline: the ad is shown and closed, but nothing reloads, so a()
		// stays false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		solve();
		assertEquals(0, pref("admob"));
		assertFalse(activity.interstitialAd.a());
	}

	@Test
	public void pauseSilencesAndResumeRestoresSoundAndFocusHidesTheSystemUi()
	{
		launch();
		play();
		// The music player is private to Main, so it is read by reflection.
		MediaPlayer music = ReflectionHelpers.getField(activity, "music");

		controller.pause();
		// Pausing mutes the music and the move sound, so the drag below counts no play.
		assertEquals(0f, shadowOf(music).getLeftVolume(), 0f);
		dragTo(tiles().get(0), slots().get(0));
		assertEquals(0, movePlays());

		controller.resume();
		// Resuming restores music to 0.3 and move sounds come back.
		assertEquals(0.3f, shadowOf(music).getLeftVolume(), 0f);
		dragTo(tiles().get(1), slots().get(1));
		assertEquals(1, movePlays());

		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		// Both a focus gain and a visibility change on the root view reapply the same flag value
		// after it is cleared.
		assertEquals(5894, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		activity.findViewById(R.id.root).dispatchSystemUiVisibilityChanged(0);
		assertEquals(5894, decor.getSystemUiVisibility());
	}
}
