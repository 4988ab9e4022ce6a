/*
 * Plays audio at a speed fixed at construction while keeping MediaPlayer's interface. Below API
 * 23, a speed other than 1.0 routes every overridden call to a SoundStreamAudioPlayer run on its
 * own thread. From API 23 on, the plain MediaPlayer path is used and applySpeed sets
 * PlaybackParams after prepare. Calls are expected in this order: setDataSource, which builds the
 * SoundStreamAudioPlayer, then setCompletionListener, prepare and start. The completion listener
 * is a static field, so each new instance clears it and every instance reports to the last one
 * set.
 */
package com.zenlator.audio;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import com.smp.soundtouchandroid.OnProgressChangedListener;
import com.smp.soundtouchandroid.SoundStreamAudioPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * When usesTempo is true, playback goes through the SoundStreamAudioPlayer on its own thread;
 * otherwise every call falls through to MediaPlayer.
 */
public class TempoMediaPlayer extends MediaPlayer {
	/**
	 * Multiplier passed to the SoundStreamAudioPlayer or to PlaybackParams, and also used to scale
	 * seek targets.
	 */
	private float speed = 1.0f;
	public boolean usesTempo = false;
	private SoundStreamAudioPlayer soundTouchPlayer;
	/**
	 * Set while the SoundStreamAudioPlayer has a thread; start creates one only when this is null.
	 */
	private Thread playThread;

	public static interface TempoCompletionListener {
		public void onComplete(TempoMediaPlayer mediaPlayer);
	}

	public TempoMediaPlayer(float s) {
		super();
		this.speed = s;
		// Writes the static field, which clears the listener for every instance.
		this.completionListener = null;
		if (s != 1.0f)
			usesTempo = true;

		// On API 23 and above usesTempo is always false, so the SoundStreamAudioPlayer is used only
		// below 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// playback speed is handled by PlaybackParams on API 23 and above
			usesTempo = false;
		}

	}

	public void applySpeed(float s) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// True for any speed other than 1.0, so normal speed leaves PlaybackParams untouched.
			if (s > 1.0f || s < 1.0f) {
				PlaybackParams myPlayBackParams = new PlaybackParams();
				myPlayBackParams.setSpeed(s);
				super.setPlaybackParams(myPlayBackParams);
				usesTempo = false;
			}
		}

	}

	public static TempoCompletionListener completionListener;

	public void setCompletionListener(TempoCompletionListener listener) {
		this.completionListener = listener;

		// The SoundStreamAudioPlayer must exist before this branch runs; setDataSource calls this
		// again once it has been created.
		if (usesTempo) {
			soundTouchPlayer.setOnProgressChangedListener(new OnProgressChangedListener() {
				@Override
				public void onExceptionThrown(String message) {

				}

				@Override
				public void onProgressChanged(int track, double percent, long position) {

				}

				@SuppressWarnings("static-access")
				@Override
				public void onTrackEnd(int track) {
					completionListener.onComplete(TempoMediaPlayer.this);
				}
			});
		} else {
			super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@SuppressWarnings("static-access")
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					completionListener.onComplete(TempoMediaPlayer.this);
				}
			});
		}
	}

	@Override
	public int getCurrentPosition() {

		if (usesTempo) {
			if (soundTouchPlayer == null) {
				return 0;

			} else {
				// Divides by 1000 to turn the SoundStreamAudioPlayer's value into milliseconds, e.g.
				// 5000000 gives 5000.
				int s = (int) (soundTouchPlayer.getPlayedDuration() / 1000);
				Log.i("s", s + "");
				return s;
			}
		} else {

			int s = super.getCurrentPosition();
			Log.i("s", s + "");
			return s;
		}
	}

	/**
	 * On the tempo path this needs setDataSource to have run first, and it divides by 1000 as
	 * getCurrentPosition does.
	 */
	@Override
	public int getDuration() {
		if (usesTempo) {

			int dur = (int) (soundTouchPlayer.getDuration() / 1000);
			Log.i("duration", dur + "");

			return dur;

		} else {
			Log.i("duration", super.getDuration() + "");

			return super.getDuration();
		}
	}

	@Override
	public boolean isPlaying() {
		if (usesTempo) {
			if (soundTouchPlayer == null) {
				return false;

			} else {
				// Any state other than paused counts as playing.
				return !soundTouchPlayer.isPaused();
			}
		} else {
			return super.isPlaying();
		}
	}

	@Override
	public void pause() {
		if (usesTempo) {
			if (soundTouchPlayer.isPlaying()) {
				soundTouchPlayer.pause();
			}
			Log.i("play_state:", "Pause");
		} else
			super.pause();
	}

	@Override
	public void prepare() throws IOException {
		// With usesTempo the SoundStreamAudioPlayer is built in setDataSource, so there is nothing to
		// prepare.
		if (!usesTempo) {
			super.prepare();
			// Speed is applied here, after super.prepare, on every prepare call.
			applySpeed(speed);
		}
	}

	@Override
	public void reset() {
		if (!usesTempo) {
			super.reset();
		} else {
			// Stops the SoundStreamAudioPlayer and drops the thread reference so the next start
			// makes a new thread; the player object itself is kept.
			if (soundTouchPlayer != null)
				soundTouchPlayer.stop();
			if (playThread != null) {
				playThread = null;
			}
		}
	}

	@Override
	public void seekTo(int msec) {
		if (usesTempo) {
			// Converts milliseconds to the player's unit and scales by speed; for example, 2000 at
			// speed 1.5 gives 3000000.
			soundTouchPlayer.seekTo((int) (msec * 1000 * speed));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Scaled by speed; for example, 2000 at speed 1.5 seeks to 3000.
				super.seekTo((int) (msec * speed));
			} else {
				super.seekTo(msec);
			}
		}
	}

	@Override
	public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		if (usesTempo) {
			soundTouchPlayer = new SoundStreamAudioPlayer(0, fd, offset, length, speed, 0.0f);

			// Registers the stored listener here because setCompletionListener needs the
			// SoundStreamAudioPlayer on the tempo path.
			if (completionListener != null)
				setCompletionListener(completionListener);
		} else {
			super.setDataSource(fd, offset, length);
		}
	}

	@Override
	public void setDataSource(String path) throws IOException {

		if (usesTempo) {
			soundTouchPlayer = new SoundStreamAudioPlayer(0, path, speed, 0.0f);

			if (completionListener != null)
				setCompletionListener(completionListener);
		} else {
			super.setDataSource(path);
		}
	}

	@Override
	public void start() {
		if (usesTempo) {
			try {
				// Only the first start after setDataSource or stop makes a thread; later starts
				// just resume the player.
				if (playThread == null) {
					playThread = new Thread(soundTouchPlayer);
					playThread.start();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			soundTouchPlayer.start();
			Log.i("play_state:", "Play");
		} else
			super.start();
	}

	@Override
	public void stop() {
		if (!usesTempo) {
			super.stop();
		} else {
			soundTouchPlayer.stop();
			// Cleared so that the next start creates a fresh thread.
			playThread = null;
			Log.i("play_state:", "Stop");
		}
	}
}
