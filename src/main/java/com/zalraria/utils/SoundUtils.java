/*
 * Plays sound effects and spoken prompts through one shared static SoundPool. init must run before
 * any play call: it loads each raw resource and maps the private constants to the sample IDs the
 * pool returns, and playSound(int) and playSound(int, float) look those IDs up. Calling either
 * lookup before init throws a NullPointerException. The prompt methods check AppConfig's
 * voice-prompt flag, while playSound(int) plays only when the connection type is BLUETOOTH. Each
 * playback starts on its own new thread.
 */
package com.zalraria.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zalraria.common.AppConfig;
import com.zalraria.device.DeviceConnectType;
import com.zalraria.oem.yiqufu.R;

import java.util.HashMap;

public class SoundUtils {

	private static final int SOUND_OPEN = 1;
	private static final int SOUND_CLOSE = 2;
	private static final int SOUND_SUCCESS = 3;
	private static final int SOUND_ERROR = 4;
	private static final int VOICE_CARDREAD1 = 5;
	private static final int VOICE_CARDREAD2 = 6;
	private static final int VOICE_PIN = 7;
	private static final int VOICE_REQUEST = 8;
	private static final int VOICE_SUCCESS2 = 9;
	private static final int VOICE_FAILD = 10;
	private static final int VOICE_REVERSAL = 11;
	private static final int VOICE_SELECT_BLUETOOTH_DEVICE = 12;
	private static final int VOICE_PLUG_IN_AUDIO_DEVICE = 13;
	private static final int VOICE_CANCEL = 14;

	/**
	 * A limit of one stream means starting a sound while another plays stops the earlier one,
	 * since every play call uses priority 0.
	 */
	static SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Values are sample IDs returned by load, not resource IDs, and are null until init has run.
	 */
	static HashMap<Integer, Integer> soundPoolMap;

	public static void cancelVoice() {
		if (AppConfig.getInstance().isVoicePrompt()) {
			playSound(VOICE_CANCEL);
		}
	}

	public static void cardRead1Voice() {
		if (AppConfig.getInstance().isVoicePrompt()) {
			playSound(VOICE_CARDREAD1);
		}
	}

	public static void cardRead2Voice() {
		if (AppConfig.getInstance().isVoicePrompt()) {
			playSound(VOICE_CARDREAD2);
		}
	}

	/**
	 * Skips the voice-prompt check, so only the Bluetooth check in playSound(int) applies.
	 */
	public static void closeSound() {
		playSound(SOUND_CLOSE);
	}

	/**
	 * Plays the spoken failure prompt when voice prompts are on and the plain error tone
	 * otherwise; both go through the Bluetooth check.
	 */
	public static void errorSound() {
		if (AppConfig.getInstance().isVoicePrompt())
			playSound(VOICE_FAILD);
		else
			playSound(SOUND_ERROR);
	}

	public static void faildVoice() {
		if (AppConfig.getInstance().isVoicePrompt()) {
			playSound(VOICE_FAILD);
		}
	}

	/**
	 * load works asynchronously, so a play call made right after init may be silent until its
	 * sample has finished loading.
	 */
	public static void init(Context activity) {
		soundPoolMap = new HashMap<Integer, Integer>();

		soundPoolMap.put(SOUND_OPEN, soundPool.load(activity, R.raw.open, 1));
		soundPoolMap.put(SOUND_CLOSE, soundPool.load(activity, R.raw.close, 1));
		soundPoolMap.put(SOUND_SUCCESS, soundPool.load(activity, R.raw.success, 10));
		soundPoolMap.put(SOUND_ERROR, soundPool.load(activity, R.raw.error, 10));

		soundPoolMap.put(VOICE_CARDREAD1, soundPool.load(activity, R.raw.cardread, 1));
		soundPoolMap.put(VOICE_CARDREAD2, soundPool.load(activity, R.raw.cardread2, 1));
		soundPoolMap.put(VOICE_PIN, soundPool.load(activity, R.raw.pin, 2));
		soundPoolMap.put(VOICE_REQUEST, soundPool.load(activity, R.raw.request, 1));
		soundPoolMap.put(VOICE_SUCCESS2, soundPool.load(activity, R.raw.success2, 10));
		soundPoolMap.put(VOICE_FAILD, soundPool.load(activity, R.raw.faild, 10));

		soundPoolMap.put(VOICE_REVERSAL, soundPool.load(activity, R.raw.reversal, 11));
		soundPoolMap.put(VOICE_SELECT_BLUETOOTH_DEVICE , soundPool.load(activity, R.raw.selectbluetoothdevice, 1));
		soundPoolMap.put(VOICE_PLUG_IN_AUDIO_DEVICE , soundPool.load(activity, R.raw.pluginaudiodevice, 1));

		soundPoolMap.put(VOICE_CANCEL, soundPool.load(activity, R.raw.cancel, 11));

	}

	public static void openSound() {
		playSound(SOUND_OPEN);
	}

	public static void pinVoice() {
		if (AppConfig.getInstance().isVoicePrompt()) {
			playSound(VOICE_PIN);
		}
	}

	/**
	 * Plays at full volume with no wait. For example, errorSound over a non-Bluetooth connection
	 * produces nothing.
	 */
	public static void playSound(int sound) {
		if (AppConfig.getInstance().getDeviceConnectType() == DeviceConnectType.BLUETOOTH)
			playSound(soundPoolMap.get(sound).intValue(), 1, 0);
	}

	/**
	 * Skips the Bluetooth check, and duration is passed on as the left and right volume.
	 */
	public static void playSound(int sound, float duration) {
		playSound(soundPoolMap.get(sound).intValue(), duration, 0);
	}

	public static void playSound(final int sound, final float duration, final int waitTime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				soundPool.play(sound, duration, duration, 0, 0, 1);
				// waitTime is in milliseconds. An interrupt ends the sleep early and is ignored,
				// so the stop call still runs.
				if (waitTime > 0) {
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
					}
					soundPool.stop(sound);
				}
			}
		}).start();

	}

	public static void plugInAudioDeviceVoice() {
		if (AppConfig.getInstance().isVoicePrompt())
			playSound(VOICE_PLUG_IN_AUDIO_DEVICE);
	}

	public static void requstVoice() {
		if (AppConfig.getInstance().isVoicePrompt()) {
			playSound(VOICE_REQUEST);
		}
	}
	public static void reversalVoice() {
		if (AppConfig.getInstance().isVoicePrompt()) {
			playSound(VOICE_REVERSAL);
		}
	}

	public static void selectBluetoothDevceVoice() {
		if (AppConfig.getInstance().isVoicePrompt()) {
			playSound(VOICE_SELECT_BLUETOOTH_DEVICE);
		}
	}

	/**
	 * Chooses between the spoken prompt and the tone in the same way as errorSound.
	 */
	public static void successSound() {
		if (AppConfig.getInstance().isVoicePrompt())
			playSound(VOICE_SUCCESS2);
		else
			playSound(SOUND_SUCCESS);
	}

}
