/*
 * Loads the shutter and beep sounds into one SoundPool and plays them by their raw resource id,
 * mapped to the id the pool returned. initSounds must run before playSound, because the pool is
 * created there.
 */
package com.talrira.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Plays the app's short sounds from one SoundPool, loaded when the activity starts.
 */
public class SoundManager {
	static SoundPool mSoundPool;
	// Raw resource id to the id that the pool gave the loaded sound
	static HashMap<Integer, Integer> mSounds = new HashMap<Integer, Integer>();
	static float mMusicVolume = 1.0f;

	static void initSounds(Context context) {
		// Up to 4 sounds can play at once.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSounds.put(R.raw.shutter, mSoundPool.load(context, R.raw.shutter, 1));
		mSounds.put(R.raw.beep, mSoundPool.load(context, R.raw.beep, 1));
	}

	/**
	 * rate is the playback speed (1.0 as recorded), volume from 0 to 1.
	 */
	public static void playSound(int resId, float rate, float volume) {
		// A resId that initSounds did not load gives null from the map, and unboxing that null
		// throws NullPointerException.
		mSoundPool.play(mSounds.get(resId), volume, volume, 1, 0, rate);
	}

	public static void setMusicVolume(float volume) {
		mMusicVolume = volume;
	}
}
