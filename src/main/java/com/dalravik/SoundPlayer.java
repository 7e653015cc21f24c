/*
 * Plays music through a single MediaPlayer slot and short effects through a SoundPool. init()
 * stores the context, sets the resource base and effect range, and starts a SoundLoader thread
 * that fills soundPool and soundIds. play() opens raw resource resourceBase + index and replaces
 * the current player unless that track is already playing. pause() stops the music and blocks
 * further play() calls; resume() clears the block and restarts the last track through the forced
 * path.
 */
package com.dalravik;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.dalrevan.ChiKuneDoLite.dbzq.m.R;

import java.util.Map;

public final class SoundPlayer {
	Context context;
	
	private final int playerCount = 20;

	private final int maxStreams = 100;

	private final int maxSounds = 100;

	private MediaPlayer[] players = new MediaPlayer[playerCount];

	SoundPool soundPool;

	Map<Integer, Integer> soundIds;

	private int currentIndex;

	private byte[] playerFlags = new byte[playerCount];

	/**
	 * Its length limits play() to indexes 0 through 39, and an entry below zero disables that
	 * index.
	 */
	private int[] soundAvailable = new int[40];
	
	public void init(Context context) {
		this.paused = false;
		this.context = context;
		resourceBase = R.raw.m00;

		// Effects use keys 16 through 32: seventeen sounds loaded from resourceBase + 16 onward.
		idOffset = 16;
		soundCount = 17;
		

		new SoundLoader(this).start();
	}
	
	private boolean looping;
	private boolean paused = false;
	private boolean enabled = true;
	private int playMode = 1;
	
	int idOffset = 0;
	int soundCount = 0;
	int resourceBase;
	
	
	public final void setEnabled(boolean enabled) {
		this.enabled = (enabled);
	}
	
	public final void loadSound(int resId, int index) {
		this.soundIds.put(index, soundPool.load(this.context, resId, 1));
	}

	public final void play(int index, boolean looping) {
		playInternal(index, looping, false);
	}

	private void playInternal(int index, boolean looping, boolean force) {

		if (paused)
			return;

		if (!enabled || index < 0 || index >= soundAvailable.length
				|| soundAvailable[index] < 0)
			return;

		try {
			this.looping = looping;
			// when forced, the existing player is restarted instead of being replaced
			boolean reusePlayer = force;
			boolean found = false;
			// A track that is already playing is left running unless forced, so repeated play
			// calls do not restart it.
			if (!force && currentIndex == index && players[0] != null
					&& players[0].isPlaying()) {
				found = true;
			}

			// With no player there is nothing to restart, so even a forced call builds a new one.
			if (players[0] == null) {
				found = false;
				reusePlayer = false;
			}

			if (found == false) {
				if (!reusePlayer) {
					if (players[0] != null) {
						players[0].stop();
						players[0].release();
					}
					players[0] = null;
					players[0] = new MediaPlayer();
					AssetFileDescriptor resorce = null;

					if (players[0] == null)
						return;
					resorce = this.context.getResources().openRawResourceFd(resourceBase + index);
					if (resorce != null) {
						players[0].setDataSource(resorce.getFileDescriptor(),
								resorce.getStartOffset(), resorce.getLength());
						players[0].prepare();
						if (looping)
							players[0].setLooping(true);

						players[0].start();
						if (resorce != null) {
							resorce.close();
						}
					} else {
						return;
					}
				} else {
					// A stopped MediaPlayer must be prepared again before start, so the forced
					// path prepares the existing player.
					players[0].prepare();
					if (looping)
						players[0].setLooping(true);
					players[0].start();
				}

				// Set only after a successful start, so a failure keeps the previous index for
				// resume.
				currentIndex = index;
			}
		} catch (Exception e) {
			// Any failure releases and drops the player, so the next call builds a fresh one.
			if (players[0] != null)
				players[0].release();
			players[0] = null;
			e.printStackTrace();
		}
	}

	public final void stopAll() {
		if (!enabled)
			return;

		try {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					// An exception from any stop ends the loop silently, leaving the later players
					// untouched.
					players[i].stop();
				}
			}
		} catch (Exception e) {
		}
	}

	public final void pause() {
		if (!enabled)
			return;

		// Set before the null check so play() is blocked even when no music exists yet.
		this.paused = true;

		if (players[0] == null)
			return;
		players[0].stop();

	}

	public final void resume() {
		if (!enabled)
			return;

		this.paused = false;
		try {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].prepare();
					players[i].start();
					players[i].stop();
				}
			}
		} catch (Exception e) {
		}
		

		// force=true restarts the existing player with the saved index and looping flag instead of
		// skipping it as already playing.
		this.playInternal(this.currentIndex, this.looping, true);
	}

	public final void playEffect(int index) {
		if (!enabled)
			return;
		
		if (this.soundPool == null || this.soundIds == null)
			return;
		
		// An index not loaded (yet) plays nothing.
		Integer soundId = soundIds.get(index);
		if (soundId != null)
			soundPool.play(soundId, 0.99f, 0.99f, 1, 0, 1.0f);
	}
}
