/*
 * Plays registered sound assets from a singleton that holds one MediaPlayer per track number.
 * playMusic looks the name up in SACSoundAssets, so files must be registered there first. onPause
 * pauses only the players that are playing and remembers them, so onResume restarts just those.
 * release frees each player and drops the singleton, so the next getInstance starts with no
 * tracks.
 */
package com.ralnevan.android.shellappsdk.shana;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * サウンド再生
 * SACSoundAssets に登録された音をトラック番号ごとに MediaPlayer で再生し、
 * アプリの一時停止・再開・終了に合わせて止める。
 */
public class SACSound {
	private static SACSound sInstance;

	private final Context mContext;
	private final SparseArray<MediaPlayer> mMusics = new SparseArray<MediaPlayer>();
	// onPause で止めたもの。onResume で再開する
	private final List<MediaPlayer> mPaused = new ArrayList<MediaPlayer>();

	private SACSound(Context context) {
		mContext = context;
	}

	public static synchronized SACSound getInstance(Context context) {
		if (sInstance == null) {
			// Keeps the application context, not the caller's, so the singleton does not hold on
			// to an activity.
			sInstance = new SACSound(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * トラック no で name の音を再生する。同じトラックの音は止めて差し替える
	 */
	public void playMusic(int no, String name, boolean loop) {
		// Frees the track's old player first, so a name that is unregistered or fails to load
		// leaves the track empty.
		stopMusic(no);
		String path = SACSoundAssets.getInstance(mContext).getPath(name);
		if (path == null) {
			Logger.Log(Logger.LOG_LEVEL_WARN, "sound not registered: " + name);
			return;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = mContext.getAssets().openFd(path);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setLooping(loop);
			player.prepare();
			player.start();
			mMusics.put(no, player);
		} catch (Exception e) {
			e.printStackTrace();
			player.release();
		}
	}

	public void stopMusic(int no) {
		MediaPlayer player = mMusics.get(no);
		if (player != null) {
			mMusics.remove(no);
			// Also taken off the paused list, so onResume never starts a released player.
			mPaused.remove(player);
			player.stop();
			player.release();
		}
	}

	public void onPause() {
		for (int i = 0; i < mMusics.size(); i++) {
			MediaPlayer player = mMusics.valueAt(i);
			if (player.isPlaying()) {
				player.pause();
				mPaused.add(player);
			}
		}
	}

	public void onResume() {
		for (MediaPlayer player : mPaused) {
			player.start();
		}
		mPaused.clear();
	}

	public static synchronized void release() {
		if (sInstance != null) {
			for (int i = 0; i < sInstance.mMusics.size(); i++) {
				sInstance.mMusics.valueAt(i).release();
			}
			sInstance = null;
		}
	}
}
