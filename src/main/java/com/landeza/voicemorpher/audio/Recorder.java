/*
 * Captures the microphone into a raw PCM file on a worker thread. startRecording opens the file
 * and the AudioRecord, sets the volatile flag and starts the thread, which writes every positive
 * read to the file until the flag is cleared. stopRecording clears it, waits for the thread, then
 * stops and releases the recorder and closes the file, so it relies on the fields startRecording
 * set.
 */
package com.landeza.voicemorpher.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as 16-bit signed little-endian mono PCM at 22050 Hz into a file with no
 * header, on a thread of its own.
 */
public final class Recorder {

	private static final int RATE = 22050;

	private final String path;
	private AudioRecord audioRecord;
	private FileOutputStream out;
	private Thread thread;
	private volatile boolean recording;

	public Recorder(String path, Context context) {
		this.path = path;
	}

	public void startRecording() throws IOException {
		final int bufferSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 4096);
		out = new FileOutputStream(path);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		audioRecord.startRecording();
		recording = true;
		thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[bufferSize];
				try {
					while (recording) {
						int read = audioRecord.read(buffer, 0, buffer.length);
						if (read > 0) {
							out.write(buffer, 0, read);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	public void stopRecording() throws IOException {
		recording = false;
		try {
			// Joining first lets the worker finish its last read and write before the recorder is
			// released and the stream closed.
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.stop();
		audioRecord.release();
		out.close();
	}
}
