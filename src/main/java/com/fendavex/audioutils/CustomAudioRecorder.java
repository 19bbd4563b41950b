/*
 * Captures microphone audio on its own thread. StartRecord creates the AudioRecord once, starts
 * it, and loops reading fixed-size frames to the callback until StopRecord clears the volatile
 * flag and joins the thread. The AudioRecord is kept across stop and start, and only releaseRecord
 * frees it.
 */
package com.fendavex.audioutils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone (8 kHz 16-bit mono) while started and hands each frame of 160 bytes to
 * the AudioRecordResult from its record thread.
 */
public class CustomAudioRecorder {
	public interface AudioRecordResult {
		void AudioRecordData(byte[] data, int len);
	}

	private static final int FRAME_SIZE = 160;
	private final AudioRecordResult _result;
	private AudioRecord _record = null;
	private Thread _thread = null;
	private volatile boolean _recording = false;

	public CustomAudioRecorder(Context context, AudioRecordResult result) {
		_result = result;
	}

	public synchronized void StartRecord() {
		if (_recording)
			return;
		if (_record == null) {
			int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 3200) * 2);
		}
		// If the AudioRecord did not initialise, StartRecord returns with recording still off and
		// no thread.
		if (_record.getState() != AudioRecord.STATE_INITIALIZED)
			return;
		_record.startRecording();
		_recording = true;
		_thread = new Thread() {
			public void run() {
				while (_recording) {
					// A fresh array is made per frame because the callback may keep it; 160 bytes
					// is 80 samples, or 10 ms at 8 kHz.
					byte[] data = new byte[FRAME_SIZE];
					int len = _record.read(data, 0, FRAME_SIZE);
					// len is what read returned, which may be below 160 or a negative error code;
					// it is passed on unchanged.
					_result.AudioRecordData(data, len);
				}
			}
		};
		_thread.start();
	}

	public synchronized void StopRecord() {
		if (!_recording)
			return;
		_recording = false;
		try {
			// Joining before stop keeps the loop from reading a stopped record.
			_thread.join();
		} catch (InterruptedException e) {
		}
		_record.stop();
	}

	public synchronized void releaseRecord() {
		// Stopping first ends the read thread before the record is freed.
		StopRecord();
		if (_record != null)
			_record.release();
		_record = null;
	}
}
