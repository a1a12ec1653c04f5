package com.landeza.voicemorpher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the tests feed the app through Robolectric's shadows: the card, the microphone, sound. */
final class Device {

	/** One card for all tests, since AppPaths keeps the path it first reads. */
	static final File CARD = new File("target/sdcard").getAbsoluteFile();
	static final File APP_DIR = new File(CARD, "VoiceChangerPro");

	/** An empty mounted card with the given free space. */
	static void mountCard(int freeMb) {
		deleteTree(CARD);
		CARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(CARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int blocks = freeMb * (1048576 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(CARD, blocks, blocks, blocks);
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/** The microphone gives these bytes once, then nothing. */
	static void feedMicrophone(final byte[] pcm) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int position;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				int count = Math.min(size, pcm.length - position);
				if (count <= 0) {
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return 0;
				}
				System.arraycopy(pcm, position, buffer, offset, count);
				position += count;
				return count;
			}
		});
	}

	/** A sine tone as 16-bit little-endian mono PCM at 22050 Hz, the recorder's format. */
	static byte[] tone(double hz, double seconds, double amplitude) {
		int count = (int) (22050 * seconds);
		ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++) {
			bytes.putShort((short) (amplitude * 32767 * Math.sin(2 * Math.PI * hz * i / 22050)));
		}
		return bytes.array();
	}

	/** The samples of a 16-bit mono WAV file. */
	static short[] wavSamples(File wav) throws IOException {
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		int chunk = 12;
		while (bytes.getInt(chunk) != 0x61746164) { // "data"
			chunk += 8 + bytes.getInt(chunk + 4);
		}
		short[] samples = new short[bytes.getInt(chunk + 4) / 2];
		bytes.position(chunk + 8);
		bytes.asShortBuffer().get(samples);
		return samples;
	}

	/** Frequency from the rising zero crossings of the samples at the given rate. */
	static double frequency(short[] samples, int rate) {
		int crossings = 0;
		for (int i = 1; i < samples.length; i++) {
			if (samples[i - 1] < 0 && samples[i] >= 0) {
				crossings++;
			}
		}
		return crossings * (double) rate / samples.length;
	}

	/** Presses a dialog button; its listener runs through the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
