/*
 * Drives the record screen under Robolectric and checks the files it leaves on a freshly mounted
 * card. The flow tests go through recordTake, which feeds the fake microphone a generated tone and
 * waits on the take file, and waitForPlayback, which polls the latest alert dialog's title. The
 * effect tests call the static applyEffect and applyVocoderEffect directly on raw files and
 * measure the WAV output with Device's sample reader and zero-crossing frequency estimate.
 */
package com.landeza.voicemorpher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The record screen: opening it, recording, the effects, playback and saving. */
@RunWith(RobolectricTestRunner.class)
public class RecordScreenTest {

	/**
	 * The file the recorder fills during a take; recordTake waits until its length equals the
	 * bytes fed to the microphone.
	 */
	private static final File TAKE = new File(Device.APP_DIR, "record_temp.raw");
	/**
	 * Carrier WAVs that opening the screen must copy byte for byte from the raw resources into
	 * AppPaths.rawDir.
	 */
	private static final String[] CARRIERS = { "carrier", "pulse_carrier", "square", "noiseb", "carrier22" };

	@Before
	public void setUp() throws Exception {
		Device.mountCard(100);
		// Every media source gets a 1000 ms duration and no preparation delay, so any file the app
		// hands the player can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void openingMakesFoldersExtractsCarriersAndWritesConfigOnce() throws Exception {
		Robolectric.setupActivity(main.class);
		for (String carrier : CARRIERS) {
			assertArrayEquals(carrier, Files.readAllBytes(Paths.get("src/main/res/raw", carrier + ".wav")),
					Files.readAllBytes(Paths.get(AppPaths.rawDir, carrier + ".wav")));
		}
		File config = new File(Device.APP_DIR, "config.dat");
		assertTrue(config.exists());

		// Overwriting config with a marker and opening again shows that a second opening leaves an
		// existing config untouched.
		Files.write(config.toPath(), "kept".getBytes());
		Robolectric.setupActivity(main.class);
		assertEquals("kept", new String(Files.readAllBytes(config.toPath())));
	}

	@Test
	public void aSlowSetupServerDoesNotHoldUpTheScreen() throws Exception {
		// Port 0 picks a free loopback port; a backlog of one is enough for the single request.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		AtomicReference<String> request = new AtomicReference<>();
		CountDownLatch screenOpen = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		// The server keeps the first request line, then holds its answer until the screen has
		// opened or five seconds pass, so a setup that waited for the answer would block
		// setupActivity.
		Thread slowServer = new Thread(() -> {
			try (Socket client = server.accept()) {
				request.set(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
				screenOpen.await(5, TimeUnit.SECONDS);
				answered.set(true);
				client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
			} catch (Exception e) {
				request.set(e.toString());
			}
		});
		slowServer.start();
		ProxySelector previous = ProxySelector.getDefault();
		// The setup host is reached through this slow server.
		ProxySelector.setDefault(ProxySelector.of((InetSocketAddress) server.getLocalSocketAddress()));
		try {
			Robolectric.setupActivity(main.class);
			// The screen finished opening while the server was still holding its answer.
			assertFalse(answered.get());
			screenOpen.countDown();
			slowServer.join();
			// Because the request went through a proxy, the request line carries the full URL,
			// including the app name as the soft parameter.
			assertEquals("GET http://www.voiceapps.example/setup.php?soft=VoiceChangerPro HTTP/1.1", request.get());
		} finally {
			// The proxy selector is process-wide, so it is put back even when an assertion fails,
			// keeping later tests off the closed server.
			ProxySelector.setDefault(previous);
			server.close();
		}
	}

	@Test
	public void unmountedCardOnlyWarns() {
		// The card from setUp exists but is reported unmounted; opening must only warn with a
		// toast and create no app folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Robolectric.setupActivity(main.class);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Warning"));
		assertFalse(Device.APP_DIR.exists());
	}

	@Test
	public void lowSpaceRefusesToRecord() throws Exception {
		// Remounting with 5 MB replaces setUp's 100 MB card; the record tap is refused with the
		// low-space message and no take file appears.
		Device.mountCard(5);
		main activity = Robolectric.setupActivity(main.class);
		activity.findViewById(R.id.boutonRecord).performClick();
		assertEquals(activity.getString(R.string.spaceBlowRecord), ShadowToast.getTextOfLatestToast());
		assertFalse(TAKE.exists());
	}

	@Test
	public void recordedTakeGetsTheChosenEffectAndPlays() throws Exception {
		// One second at 220 Hz and half amplitude gives 22050 samples, 44100 bytes.
		byte[] voice = Device.tone(220, 1, 0.5);
		main activity = recordTake(voice);
		// The recorder stores the microphone's bytes unchanged, with no header.
		assertArrayEquals(voice, Files.readAllBytes(TAKE.toPath()));

		AlertDialog effects = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.chooseEffect), shadowOf(effects).getTitle());
		shadowOf(effects).clickOnItem(4); // pitch +7
		waitForPlayback();

		// A pitch-only effect writes exactly one result, named with the _effect.wav suffix.
		File[] results = Device.APP_DIR.listFiles((dir, name) -> name.endsWith("_effect.wav"));
		assertEquals(1, results.length);
		// 220 × 2^(7/12) is about 329.6 Hz; the zero-crossing estimate must land within 8 Hz of
		// it.
		assertEquals(220 * Math.pow(2, 7 / 12.0), Device.frequency(Device.wavSamples(results[0]), 22050), 8);
	}

	@Test
	public void changeEffectKeepsTheTakeAndNewRecordDiscardsIt() throws Exception {
		main activity = recordTake(Device.tone(220, 1, 0.5));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // robot: pitch, then vocoder
		AlertDialog playing = waitForPlayback();
		// The robot result is the only .wav in the folder and, unlike the pitch effects, lacks the
		// _effect suffix.
		File[] results = Device.APP_DIR.listFiles((dir, name) -> name.endsWith(".wav"));
		assertEquals(1, results.length);
		assertFalse(results[0].getName().endsWith("_effect.wav"));

		Device.press(playing, DialogInterface.BUTTON_NEUTRAL); // Change Effect
		// Changing the effect deletes the result but keeps the raw take, then reopens the list of
		// 11 effects.
		assertFalse(results[0].exists());
		assertTrue(TAKE.exists());
		AlertDialog effects = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(11, shadowOf(effects).getItems().length);

		shadowOf(effects).clickOnItem(3); // fast
		Device.press(waitForPlayback(), DialogInterface.BUTTON_POSITIVE); // New Record
		// New Record deletes the take and every .wav, and the chrono text is back to 00:20.
		assertFalse(TAKE.exists());
		assertEquals(0, Device.APP_DIR.listFiles((dir, name) -> name.endsWith(".wav")).length);
		assertEquals("00:20", ((TextView) activity.findViewById(R.id.txtChrono)).getText().toString());
	}

	@Test
	public void saveRefusesAnEmptyNameThenKeepsTheTakeUnderTheTypedName() throws Exception {
		recordTake(Device.tone(220, 1, 0.5));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6); // deep
		AlertDialog playing = waitForPlayback();
		File effect = Device.APP_DIR.listFiles((dir, name) -> name.endsWith("_effect.wav"))[0];

		Device.press(playing, DialogInterface.BUTTON_NEGATIVE); // Save
		Dialog save = ShadowDialog.getLatestDialog();
		// With the field still empty, Save keeps the dialog open and the file in place, and shows
		// the name prompt.
		save.findViewById(R.id.bSave).performClick();
		assertTrue(save.isShowing());
		assertTrue(effect.exists());
		assertEquals("Please type a name", ShadowToast.getTextOfLatestToast());

		((EditText) save.findViewById(R.id.tbName)).setText("my voice");
		// Once a name is typed, the effect file is moved: gone from its old path, present as
		// appDir plus "my voice.wav".
		save.findViewById(R.id.bSave).performClick();
		assertFalse(save.isShowing());
		assertFalse(effect.exists());
		assertTrue(new File(AppPaths.appDir + "my voice.wav").exists());
	}

	@Test
	public void pitchOfTwelveSemitonesDoublesTheFrequency() throws Exception {
		File in = raw("tone.raw", Device.tone(440, 1, 0.5));
		File out = new File(Device.CARD, "out.wav");
		// Tempo 0 and pitch 12: twelve semitones is one octave, so 440 Hz must come out within 10
		// Hz of 880 Hz.
		main.applyEffect(in.getPath(), out.getPath(), 0, 12, 0);
		assertEquals(880, Device.frequency(Device.wavSamples(out), 22050), 10);
	}

	@Test
	public void tempoChangeShortensOrLengthensByItsShare() throws Exception {
		File in = raw("tone.raw", Device.tone(440, 2, 0.5));
		File out = new File(Device.CARD, "out.wav");
		// A two-second input holds 44100 samples; tempo +100 halves it to about 22050 and tempo
		// -50 doubles it to about 88200, each within 5 percent.
		main.applyEffect(in.getPath(), out.getPath(), 100, 0, 0);
		assertEquals(22050, Device.wavSamples(out).length, 22050 * 0.05);
		main.applyEffect(in.getPath(), out.getPath(), -50, 0, 0);
		assertEquals(88200, Device.wavSamples(out).length, 88200 * 0.05);
	}

	@Test
	public void vocoderIsSilentForASilentVoiceAndSoundsForAVoicedOne() throws Exception {
		String carrier = "src/main/res/raw/carrier.wav";
		File voice = new File(Device.CARD, "voice.wav");
		File out = new File(Device.CARD, "out.wav");

		// 44100 zero bytes are one second of silence; applyEffect with no change turns them into a
		// WAV voice for the vocoder.
		main.applyEffect(raw("silence.raw", new byte[44100]).getPath(), voice.getPath(), 0, 0, 0);
		main.applyVocoderEffect(voice.getPath(), carrier, out.getPath());
		short[] silent = Device.wavSamples(out);
		// The vocoder output has as many samples as the voice, and for silence every one of them
		// must be zero.
		assertEquals(Device.wavSamples(voice).length, silent.length);
		for (short sample : silent) {
			assertEquals(0, sample);
		}

		main.applyEffect(raw("tone.raw", Device.tone(220, 1, 0.5)).getPath(), voice.getPath(), 0, 0, 0);
		main.applyVocoderEffect(voice.getPath(), carrier, out.getPath());
		short[] voiced = Device.wavSamples(out);
		assertEquals(Device.wavSamples(voice).length, voiced.length);
		double energy = 0;
		for (short sample : voiced) {
			energy += (double) sample * sample;
		}
		// A root mean square above 1000 shows the voiced output is clearly audible, not merely
		// nonzero.
		assertTrue(Math.sqrt(energy / voiced.length) > 1000);
	}

	/**
	 * Writes headerless PCM onto the card for the effect calls to read.
	 */
	private static File raw(String name, byte[] pcm) throws Exception {
		File file = new File(Device.CARD, name);
		Files.write(file.toPath(), pcm);
		return file;
	}

	/** Taps record, lets the microphone give the voice, then taps again: the effect list opens. */
	private static main recordTake(byte[] voice) throws Exception {
		main activity = Robolectric.setupActivity(main.class);
		Device.feedMicrophone(voice);
		View button = activity.findViewById(R.id.boutonRecord);
		button.performClick();
		// The fake microphone gives its bytes once and then nothing, so the length settles at the
		// voice's size; the second tap stops recording and opens the effect list.
		Device.waitFor(() -> TAKE.length() == voice.length);
		button.performClick();
		return activity;
	}

	private static AlertDialog waitForPlayback() throws Exception {
		// Runs the main looper until the latest alert dialog's title reads Playing..., then
		// returns that dialog so its buttons can be pressed.
		Device.waitFor(() -> "Playing...".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
