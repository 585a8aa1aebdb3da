/*
 * Runs a word-spelling puzzle: words come from a comma-separated asset, and each word's letters
 * become shuffled image tiles that the player drags onto a row of empty slots. onCreate sets up
 * ads, background, music, effect sounds, fonts and the word list, and restores the saved word
 * index. The start button's onClick records the menu view's size and calls layoutWord to build the
 * game view. The touch, animation and ad listener classes read and write this activity's
 * package-private fields directly, so layoutWord must fill the tile lists before any tile is
 * touched. Back leaves the game for the menu.
 */
package com.garvolia.words;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Main extends Activity
{
	/**
	 * Shared with the touch and win listeners, which play the move and complete effects through
	 * it.
	 */
	SoundPool soundPool;

	int completeSoundId;

	/**
	 * Set by WinCheckListener once the word is correct, which makes TileTouchListener ignore all
	 * touches; layoutWord clears it for the next word.
	 */
	boolean solved;
	/**
	 * True only between onResume and onPause, so effect sounds are never played while the activity
	 * is paused.
	 */
	boolean soundOn;
	/**
	 * Lowercased entries from words.txt, split on commas and trimmed only where used, so spaces or
	 * line breaks around a comma never become letters.
	 */
	List<String> words;
	/**
	 * slots, homePositions, tiles and placed are index-aligned with letters. slots holds the
	 * target placeholders, and homePositions holds each tile column's home spot. tiles holds the
	 * tile resting in each home column, and placed holds the tile dropped on each slot. Both tiles
	 * and placed use null for empty.
	 */
	List<ImageView> slots = new ArrayList<>();
	List<PointF> homePositions = new ArrayList<>();
	List<View> tiles = new ArrayList<>();
	List<View> placed = new ArrayList<>();
	/**
	 * Letters of the current word in their correct order; WinCheckListener compares each placed
	 * tile's tag with the entry at the same index.
	 */
	List<String> letters;
	private MediaPlayer music;
	private AdView bannerAd;
	InterstitialAd interstitialAd;
	AdRequest adRequest;
	SharedPreferences prefs;

	/**
	 * Index of the word being played, saved under the "word" preference, and also the count of
	 * words solved so far. After the last word is solved it briefly equals words.size(), which
	 * NextWordListener treats as the end of the list.
	 */
	int wordIndex;
	private float screenWidth;
	private float screenHeight;
	/**
	 * Side length in pixels of every slot and tile of the current word.
	 */
	int tileSize;
	/**
	 * Offset from the raw touch point to the dragged tile's corner, captured on ACTION_DOWN so the
	 * tile keeps its place under the finger while it moves.
	 */
	float touchOffsetX;
	float touchOffsetY;
	int moveSoundId;
	/**
	 * The latest drop or fade animation; each drop replaces it, and back or destroy cancel it
	 * after removing its listeners.
	 */
	AnimatorSet animatorSet;
	private AnimatorSet pulse;
	private Bitmap placeholderBitmap;
	/**
	 * Kept so each new toast, and each new layout, can cancel the one still on screen.
	 */
	private Toast toast;

	/**
	 * Cancels any toast still showing first, so rapid messages replace each other instead of
	 * queueing.
	 */
	final void showToast(int stringId) {
		if (toast != null) toast.cancel();
		toast = Toast.makeText(this, getString(stringId), Toast.LENGTH_SHORT);
		((TextView)((LinearLayout)toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
		toast.show();
	}

	/**
	 * Converts layout units to pixels by treating the longer screen side as 540 units, so sizes
	 * scale with the device. On a 1920 by 1080 screen, 5 units give 1920 * 5 / 540, about 17.8
	 * pixels.
	 */
	private float unitsToPx(float units)
	{
		return Math.max(getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels) * units / 540f;
	}

	/**
	 * Decodes an asset downscaled by a power of two: a bounds-only pass reads the size, then scale
	 * doubles while both half-dimensions divided by it still exceed the limits. A 2048 by 2048
	 * image with limits of 300 goes through scale 1, 2 and 4, stops because 1024 / 4 = 256, and
	 * decodes at 512 by 512. Returns null if the asset cannot be read.
	 */
	private Bitmap loadAssetBitmap(String filename, int maxWidth, int maxHeight)
	{
		Bitmap bitmap = null;

		BitmapFactory.Options bfo = new BitmapFactory.Options();

		try
		{
			bfo.inJustDecodeBounds = true;

			InputStream is = getAssets().open(filename);
			BitmapFactory.decodeStream(is,null,bfo);
			is.close();

			int scale = 1;

			if (bfo.outHeight > maxHeight || bfo.outWidth > maxWidth)
			{
				int halfWidth = bfo.outWidth / 2;
				int halfHeight = bfo.outHeight / 2;

				while ((halfHeight / scale) > maxHeight && (halfWidth / scale) > maxWidth)
				{
					scale *= 2;
				}
			}

			bfo.inSampleSize = scale;
			bfo.inJustDecodeBounds = false;

			is = getAssets().open(filename);
			bitmap = BitmapFactory.decodeStream(is,null,bfo);
			is.close();
		}

		catch (IOException ignored) {}

		return bitmap;
	}

	/**
	 * Applies sticky immersive mode only on KitKat and newer; it runs when the window gains focus
	 * and again from UiVisibilityListener whenever the bars come back.
	 */
	final void hideSystemUi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Returns the uppercase hex MD5 of the string's bytes in the default charset, or null if MD5
	 * is unavailable; onCreate passes the hashed device ID to the ad request builder when
	 * admob_test is set.
	 */
	private static String md5(String value)
	{
		String digest = null;

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			byte[] hash = messageDigest.digest(value.getBytes());

			StringBuilder sb = new StringBuilder();

			// OR-ing with 0x100 forces three hex digits so substring(1, 3) keeps a leading zero:
			// byte 0x0A becomes 10a, giving 0a.
			for (byte b : hash) sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));

			digest = sb.toString().toUpperCase(Locale.ENGLISH);
		}

		catch (NoSuchAlgorithmException ignored) {}

		return digest;
	}

	/**
	 * Rebuilds the game view for words.get(wordIndex): it clears the four index-aligned lists,
	 * sizes tiles to fit, places one empty slot per letter in an upper row and one shuffled tile
	 * per letter in a lower row, and gives each tile a TileTouchListener. screenWidth and
	 * screenHeight must already be set by onClick.
	 */
	final void layoutWord()
	{
		if (toast != null) toast.cancel();

		((ViewGroup)findViewById(R.id.game)).removeAllViews();

		slots.clear();
		homePositions.clear();
		tiles.clear();
		placed.clear();

		solved = false;

		// Two rows of tiles must fit the height less a 15-unit margin.
		int maxTileSize = (int)((screenHeight - unitsToPx(15)) / 2);

		// Width left after n + 1 gaps of 5 units, shared by n letters, then capped by maxTileSize.
		// On a 1920 by 1080 area with a 3-letter word, (1920 - 4 * 17.8) / 3 is about 616, but the
		// cap (1080 - 53.3) / 2 gives 513.
		tileSize = (int)((screenWidth - (words.get(wordIndex).trim().length() + 1) * unitsToPx(5)) / words.get(wordIndex).trim().length());

		if (tileSize > maxTileSize) tileSize = maxTileSize;

		// split the word into single characters
		letters = new ArrayList<>(Arrays.asList(words.get(wordIndex).trim().split("(?!^)")));
		// letters keeps the answer order, while this shuffled copy decides which letter each home
		// column gets; the shuffle may leave the word unchanged.
		List<String> shuffledLetters = new ArrayList<>(letters);

		Collections.shuffle(shuffledLetters);

		// Centers n tiles with n - 1 gaps horizontally.
		float left = (screenWidth - (tileSize * letters.size()) - (unitsToPx(5) * (letters.size() - 1))) / 2;
		// Splits the leftover height into three equal gaps: above the slot row, between the rows
		// and below the tile row.
		float top = (screenHeight - (tileSize * 2)) / 3;

		// One bitmap is shared by all slots of a word; the old slot views were already removed
		// above, so the previous bitmap can be recycled.
		if (placeholderBitmap != null) placeholderBitmap.recycle();

		placeholderBitmap = loadAssetBitmap("place.png",tileSize,tileSize);

		for (int i = 0; i < letters.size(); i++)
		{
			ImageView placeholder = new ImageView(this);
			((ViewGroup)findViewById(R.id.game)).addView(placeholder);
			placeholder.setImageBitmap(placeholderBitmap);
			placeholder.getLayoutParams().width = placeholder.getLayoutParams().height = tileSize;
			placeholder.setX(left + (tileSize * i) + (i * unitsToPx(5)));
			placeholder.setY(top);

			slots.add(placeholder);
		}

		// Moves down past the slot row and a second gap to reach the tile row.
		top += top + tileSize;

		for (int i = 0; i < letters.size(); i++)
		{
			ImageView iv = new ImageView(this);
			((ViewGroup)findViewById(R.id.game)).addView(iv);
			// TileTouchListener returns false, so the tile's own clickable touch handling consumes
			// ACTION_DOWN, and that keeps the move and up events arriving at the listener.
			iv.setClickable(true);
			iv.setImageBitmap(loadAssetBitmap("img_" + shuffledLetters.get(i) + ".png",tileSize,tileSize));
			iv.getLayoutParams().width = iv.getLayoutParams().height = tileSize;
			iv.setX(left + (tileSize * i) + (i * unitsToPx(5)));
			iv.setY(top);
			// The tag carries the letter that WinCheckListener checks against letters.
			iv.setTag(shuffledLetters.get(i));

			// Home spot of this column, where a drop that misses every free slot can send a tile
			// back.
			homePositions.add(new PointF(iv.getX(),iv.getY()));
			tiles.add(iv);
			// One null per slot keeps placed the same length as slots from the start.
			placed.add(null);

			iv.setOnTouchListener(new TileTouchListener(this));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Ads are set up only when show_admob is true; otherwise interstitialAd stays null, which
		// onDestroy and NextWordListener check before using it.
		if (getResources().getBoolean(R.bool.show_admob))
		{
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			if (getResources().getBoolean(R.bool.admob_test)) adRequestBuilder.b(AdRequest.a).b(md5(android.provider.Settings.Secure.getString(getContentResolver(),android.provider.Settings.Secure.ANDROID_ID)));

			adRequest = adRequestBuilder.a();

			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.adMob_interstitial));
			interstitialAd.setAdListener(new AdReloadListener(this));

			// Without an active network no banner is made and nothing is loaded yet; the
			// interstitial object still exists, so NextWordListener can load it later.
			if (((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null)
			{
				bannerAd = new AdView(this);
				bannerAd.setAdUnitId(getString(R.string.adMob_banner));
				bannerAd.setAdSize(AdSize.g);
				((ViewGroup)findViewById(R.id.admob)).addView(bannerAd);
				bannerAd.loadAd(adRequest);
				interstitialAd.loadAd(adRequest);
			}
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		((ImageView)findViewById(R.id.bg)).setImageBitmap(loadAssetBitmap("bg.jpg",metrics.widthPixels,metrics.heightPixels));

		music = new MediaPlayer();

		try
		{
			AssetFileDescriptor file = getAssets().openFd("sndBg.mp3");
			music.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());
			file.close();
			music.setAudioStreamType(AudioManager.STREAM_MUSIC);
			music.setLooping(true);
			// Starts muted; onResume raises the volume and onPause mutes it again. Any failure
			// here leaves the player silent but not null.
			music.setVolume(0f,0f);
			music.prepare();
			music.start();
		}

		catch (Exception ignored) {}

		// At most three effect streams play at once.
		soundPool = new SoundPool(3,AudioManager.STREAM_MUSIC,0);

		try
		{
			completeSoundId = soundPool.load(getAssets().openFd("sndComplete.mp3"),1);
			moveSoundId = soundPool.load(getAssets().openFd("sndMove.mp3"),1);
		}

		catch (IOException ignored) {}

		findViewById(R.id.root).setOnSystemUiVisibilityChangeListener(new UiVisibilityListener(this));

		try
		{
			InputStream is = getAssets().open("words.txt");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			// Lowercasing means tile images are looked up as img_ followed by a lowercase letter.
			String wordList = new String(buffer).toLowerCase();
			words = new ArrayList<>(Arrays.asList(wordList.split(",")));

			// Restores progress, and a saved index past the end restarts at 0: with 10 words, a
			// saved 12 becomes 0.
			wordIndex = prefs.getInt("word", 0);
			if (wordIndex > words.size() - 1) wordIndex = 0;
		}

		catch (IOException e)
		{
			showToast(R.string.error_config);
			// Without a word list there is nothing to play, so the list stays empty and the start
			// button is hidden.
			words = new ArrayList<>();
			findViewById(R.id.btnStart).setVisibility(View.GONE);
		}

		Typeface cooper = Typeface.createFromAsset(getAssets(),"CooperBlack.otf");
		((Button)findViewById(R.id.btnStart)).setTypeface(cooper);
		((TextView)findViewById(R.id.txtCompleted)).setTypeface(cooper);
		((Button)findViewById(R.id.btnStart)).setTextSize(TypedValue.COMPLEX_UNIT_PX,unitsToPx(40));
		((TextView)findViewById(R.id.txtCompleted)).setTextSize(TypedValue.COMPLEX_UNIT_PX,unitsToPx(30));

		Typeface bank = Typeface.createFromAsset(getAssets(),"BankGothic.ttf");
		((TextView)findViewById(R.id.txtIntro)).setTypeface(bank);
		((TextView)findViewById(R.id.txtIntro)).setTextSize(TypedValue.COMPLEX_UNIT_PX,unitsToPx(22));

		((TextView)findViewById(R.id.txtCompleted)).setText(wordIndex + "/" + words.size() + getString(R.string.completed));

		// Pulses the start button between full size and 95 percent every 500 ms, reversing forever
		// until onDestroy cancels it.
		ObjectAnimator growX = ObjectAnimator.ofFloat(findViewById(R.id.btnStart),"scaleX",0.95f);
		growX.setRepeatCount(ValueAnimator.INFINITE);
		growX.setRepeatMode(ValueAnimator.REVERSE);
		ObjectAnimator growY = ObjectAnimator.ofFloat(findViewById(R.id.btnStart),"scaleY",0.95f);
		growY.setRepeatCount(ValueAnimator.INFINITE);
		growY.setRepeatMode(ValueAnimator.REVERSE);
		List<Animator> animatorList = new ArrayList<>();
		animatorList.add(growX);
		animatorList.add(growY);
		pulse = new AnimatorSet();
		pulse.playTogether(animatorList);
		pulse.setDuration(500);
		pulse.start();
	}

	@Override
	protected void onDestroy()
	{
		music.release();
		soundPool.release();
		pulse.cancel();

		// Listeners are removed before cancel because cancelling an AnimatorSet also fires
		// onAnimationEnd, which would run WinCheckListener or NextWordListener on a destroyed
		// activity.
		if (animatorSet != null)
		{
			animatorSet.removeAllListeners();
			animatorSet.cancel();
		}

		if (bannerAd != null)
		{
			bannerAd.setAdListener(null);
			bannerAd.destroyDrawingCache();
			bannerAd.d();
			bannerAd = null;
		}

		if (interstitialAd != null)
		{
			interstitialAd.setAdListener(null);
			interstitialAd = null;
		}

		adRequest = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Effects stop and the music is muted while paused, but the player keeps running at its
		// current position.
		soundOn = false;
		music.setVolume(0f,0f);

		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) hideSystemUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		soundOn = true;

		if (soundOn) music.setVolume(0.3f,0.3f);
	}

	/**
	 * During play, back returns to the menu instead of closing the activity; layoutWord reshuffles
	 * the current word when play starts again.
	 */
	@Override
	public void onBackPressed()
	{
		if (findViewById(R.id.game).getVisibility() == View.VISIBLE)
		{
			if (toast != null) toast.cancel();

			// Listeners come off first so cancelling a solved word's fade does not trigger
			// NextWordListener; wordIndex has already advanced in that case.
			if (animatorSet != null)
			{
				animatorSet.removeAllListeners();
				animatorSet.cancel();
			}
			((TextView)findViewById(R.id.txtCompleted)).setText(wordIndex + "/" + words.size() + getString(R.string.completed));
			((Button)findViewById(R.id.btnStart)).setText(R.string.btn_play);
			findViewById(R.id.game).setVisibility(View.GONE);
			findViewById(R.id.main).setVisibility(View.VISIBLE);
		}

		else super.onBackPressed();
	}

	/**
	 * Only the start button is handled. The menu view's size is read before it is hidden, and
	 * layoutWord positions every slot and tile within that size.
	 */
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btnStart:
				screenWidth = findViewById(R.id.main).getWidth();
				screenHeight = findViewById(R.id.main).getHeight();
				findViewById(R.id.main).setVisibility(View.GONE);
				findViewById(R.id.game).setVisibility(View.VISIBLE);
				layoutWord();
				break;
		}
	}
}
