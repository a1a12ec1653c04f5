/*
 * Checks the start screen's entries, the about screen's version, and the rate prompt across
 * repeated launches. Each launchAndGetPrompt opens a fresh Start activity, which counts a launch
 * in the apprate_prefs preferences that the test reads through prefs. backdateFirstLaunch moves
 * the stored first launch back by whole days, so the day rule can be met without waiting. The
 * default uncaught exception handler is saved before every test and restored after it, because a
 * launch replaces it process-wide.
 */
package com.landeza.voicemorpher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

/** The start screen, its rate prompt and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Thread.UncaughtExceptionHandler previousHandler;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprate_prefs", 0);
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	@Test
	public void entriesOpenTheirScreensAndExitFinishes() {
		Start start = Robolectric.setupActivity(Start.class);
		// Each entry's label is checked, then the screen it started; Exit starts nothing and
		// finishes the activity.
		assertEquals("Record", click(start, R.id.tvQuickStart).getText().toString());
		assertEquals(main.class.getName(), nextScreen(start));
		assertEquals("My records", click(start, R.id.tvTournaments).getText().toString());
		assertEquals(Records.class.getName(), nextScreen(start));
		assertEquals("About", click(start, R.id.tvAbout).getText().toString());
		assertEquals(aboutcls.class.getName(), nextScreen(start));
		assertEquals("Exit", click(start, R.id.tvSettings).getText().toString());
		assertTrue(start.isFinishing());
	}

	@Test
	public void aboutShowsTheVersion() {
		aboutcls about = Robolectric.setupActivity(aboutcls.class);
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.txtViews)).getText().toString());
	}

	@Test
	public void promptWaitsForLaunchesAndDaysLaterAsksAgainNoThanksEndsIt() {
		// All five launches fall on the first day, so even the fifth, which meets the launch
		// count, shows no prompt.
		for (int launch = 1; launch <= 5; launch++) {
			assertNull(launchAndGetPrompt());
		}
		// Three days back meets the day rule: launch 6 prompts, Later lets launch 7 prompt again,
		// and No thanks there ends it for launch 8.
		backdateFirstLaunch(3);
		Device.press(launchAndGetPrompt(), DialogInterface.BUTTON_NEUTRAL); // Later
		Device.press(launchAndGetPrompt(), DialogInterface.BUTTON_NEGATIVE); // No thanks
		assertNull(launchAndGetPrompt());
	}

	@Test
	public void rateOpensTheStorePageAndEndsThePrompt() {
		// Four launches then a backdated fifth: the fifth meets both the count of 5 and the 3
		// days, so it prompts.
		for (int launch = 1; launch <= 4; launch++) {
			launchAndGetPrompt();
		}
		backdateFirstLaunch(3);
		AlertDialog prompt = launchAndGetPrompt();
		Device.press(prompt, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Rate must open the store page for this package and set the flag that stops later
		// prompts.
		assertEquals(Uri.parse("market://details?id=com.landeza.voicemorpher"), store.getData());
		assertNull(launchAndGetPrompt());
	}

	@Test
	public void aCrashIsRecordedHandedOnAndKeepsThePromptAway() {
		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		// The recording handler is installed before the launch, so the crash handler that the
		// launch installs wraps it and must pass errors on.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.set(error));
		launchAndGetPrompt();

		RuntimeException crash = new RuntimeException("crash");
		// Calling the current default handler directly must pass the same exception object on and
		// set the crashed flag.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, handedOn.get());
		assertTrue(prefs.getBoolean("pref_app_has_crashed", false));

		for (int launch = 1; launch <= 5; launch++) {
			launchAndGetPrompt();
		}
		// Seven launches and ten days back meet both rules, so only the crash flag keeps the
		// prompt away.
		backdateFirstLaunch(10);
		assertNull(launchAndGetPrompt());
	}

	private static TextView click(Start start, int id) {
		TextView entry = (TextView) start.findViewById(id);
		entry.performClick();
		return entry;
	}

	private static String nextScreen(Start start) {
		return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
	}

	/** Starts the start screen as a new launch; returns the rate prompt it shows, or null. */
	private static AlertDialog launchAndGetPrompt() {
		// Clearing the shadow first keeps a dialog from an earlier launch from being taken for
		// this one's.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(Start.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was built but not shown counts as no prompt.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void backdateFirstLaunch(int days) {
		long first = prefs.getLong("pref_first_launch", 0);
		// Multiplying by 24L keeps the arithmetic in long, so large day counts cannot overflow
		// int.
		prefs.edit().putLong("pref_first_launch", first - days * 24L * 60 * 60 * 1000).commit();
	}
}
