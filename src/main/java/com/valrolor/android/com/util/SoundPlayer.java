/*
 * Plays one of two bundled sounds by index, building a new MediaPlayer on each call and releasing
 * it when playback ends.
 */
package com.valrolor.android.com.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.valrolor.android.activity.R;

/**
 * 播放提示音
 */
public class SoundPlayer {

	/** The sounds by number: 0 shaking, 1 tx (提醒). */
	private static final int[] SOUNDS = { R.raw.shaking, R.raw.tx };
	private Context context;

	public SoundPlayer(Context context) {
		this.context = context;
	}

	public void playSound(int index) {
		// An index other than 0 or 1 throws ArrayIndexOutOfBoundsException.
		MediaPlayer player = MediaPlayer.create(context, SOUNDS[index]);
		// create returns null when the sound cannot be prepared; then nothing plays.
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releasing on completion frees each player after it finishes, since no reference
				// is kept elsewhere.
				mp.release();
			}
		});
		player.start();
	}
}
