/*
 * Plays PCM blocks as they arrive. addData copies each block into a blocking queue, but only while
 * playback runs. AudioPlayStart builds a streaming 8 kHz mono 16-bit AudioTrack and starts a
 * thread that drains the queue into it. AudioPlayStop clears the flag, joins that thread, then
 * releases the track. The volatile _playing flag is the only signal the writer thread sees.
 */
package com.fendavex.audioutils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the camera's audio: the blocks given to addData (8 kHz 16-bit mono PCM) are queued and a
 * thread writes them to an AudioTrack while playing.
 */
public class AudioPlayer {
	private final LinkedBlockingQueue<byte[]> _buffer = new LinkedBlockingQueue<byte[]>();
	private AudioTrack _track = null;
	private Thread _thread = null;
	private volatile boolean _playing = false;

	/** Queues a copy of the block's head.length bytes. */
	public void addData(CustomBufferData data) {
		// Blocks given while stopped are dropped. The copy means later reuse of data.data by the
		// caller cannot change audio already queued.
		if (_playing)
			_buffer.offer(Arrays.copyOf(data.data, data.head.length));
	}

	public synchronized boolean AudioPlayStart() {
		if (_playing)
			return true;
		int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200) * 2, AudioTrack.MODE_STREAM);
		if (_track.getState() != AudioTrack.STATE_INITIALIZED) {
			_track.release();
			_track = null;
			return false;
		}
		// Clearing here drops any block queued before this start.
		_buffer.clear();
		_track.play();
		_playing = true;
		_thread = new Thread() {
			public void run() {
				while (_playing) {
					try {
						// The 100 ms timeout lets the loop see _playing turn false even when no
						// audio arrives.
						byte[] pcm = _buffer.poll(100, TimeUnit.MILLISECONDS);
						if (pcm != null)
							_track.write(pcm, 0, pcm.length);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		_thread.start();
		return true;
	}

	public synchronized void AudioPlayStop() {
		if (!_playing)
			return;
		_playing = false;
		try {
			// Joining first keeps the writer thread from writing to a track that has been stopped
			// and released.
			_thread.join();
		} catch (InterruptedException e) {
		}
		_track.stop();
		_track.release();
		_track = null;
		_buffer.clear();
	}

	public boolean isAudioPlaying() {
		return _playing;
	}
}
