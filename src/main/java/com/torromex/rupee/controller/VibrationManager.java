/*
 * Gives a short vibration of random length when vibration is enabled in the SoundPlayer settings.
 * It uses VibrationEffect on API 26+ and the older millisecond call below that.
 */
package com.torromex.rupee.controller;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.torromex.sound.SoundPlayer;

import java.util.Random;

public class VibrationManager {
	private final static String LOG_TAG = VibrationManager.class.getSimpleName();

	private Vibrator vibrator;
	/**
	 * Durations in milliseconds; vibrate draws an index from 0 to 5.
	 */
	private int[] timers = new int[]{30, 110, 5, 40, 55, 75, 95};
	private Random randomiser = new Random();

	public VibrationManager(Context context){
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void vibrate() {
		if(!SoundPlayer.getPlayer().isVibrationEnabled()) {
			return;
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (vibrator != null) {
					vibrator.vibrate(VibrationEffect.createOneShot(timers[randomiser.nextInt(6)], VibrationEffect.DEFAULT_AMPLITUDE));
				}
			} else {
				if (vibrator != null) {
					vibrator.vibrate(timers[randomiser.nextInt(6)]);
				}
			}
		} catch (NullPointerException ex) {
			// A NullPointerException from the vibrator is logged instead of thrown.
			Log.e(LOG_TAG, "can not vibrate, reason is:" +ex.getLocalizedMessage());
		}
	}
}
