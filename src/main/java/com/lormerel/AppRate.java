/*
 * Decides, on each launch, whether to show a rate-the-app dialog, keeping its launch count,
 * first-launch time and opt-out flags in private shared preferences. Callers chain the setup
 * methods and then call init once per launch. Without setupDialog, init only counts the launch and
 * never prompts. Without setupPromptRules, both thresholds stay 0, so the first launch that
 * reaches the checks prompts at once.
 */
package com.lormerel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days, unless
 * the user declined, already rated, or the app has crashed.
 */
public final class AppRate implements DialogInterface.OnClickListener {

	private static final String PREFS_NAME = "apprate_prefs";
	private static final String PREF_LAUNCH_COUNT = "pref_launch_count";
	private static final String PREF_FIRST_LAUNCH = "pref_first_launch";
	private static final String PREF_DONT_SHOW_AGAIN = "pref_dont_show_again";
	private static final String PREF_APP_HAS_CRASHED = "pref_app_has_crashed";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final Activity activity;
	private final SharedPreferences prefs;
	private long minLaunches;
	private long minDays;
	private AlertDialog.Builder dialogBuilder;

	public AppRate(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public AppRate setupPromptRules() {
		minLaunches = 5;
		minDays = 3;
		return this;
	}

	public AppRate setupCrashCheck() {
		// The previous default handler is passed to the new one, so it wraps whatever handler was
		// installed before.
		Thread.setDefaultUncaughtExceptionHandler(
				new CrashHandler(Thread.getDefaultUncaughtExceptionHandler(), activity));
		return this;
	}

	public AppRate setupDialog() {
		dialogBuilder = new AlertDialog.Builder(activity)
				.setTitle("Rate " + activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
				.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", this)
				.setNeutralButton("Later", this)
				.setNegativeButton("No thanks", this);
		return this;
	}

	/**
	 * Counts this launch, then shows the dialog when the rules hold.
	 */
	public void init() {
		long launches = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		// The stored value wins once it exists, so the current time is saved only on the very
		// first launch and the day count runs from there.
		long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, System.currentTimeMillis());
		// The count is saved before the opt-out checks, so launches are still counted after the
		// user declines or rates.
		prefs.edit().putLong(PREF_LAUNCH_COUNT, launches).putLong(PREF_FIRST_LAUNCH, firstLaunch).commit();

		if (dialogBuilder == null || prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)
				|| prefs.getBoolean(PREF_APP_HAS_CRASHED, false)) {
			return;
		}
		// With the default rules, a fifth launch three days after the first launch prompts, and a
		// fifth launch two days after it does not.
		if (launches >= minLaunches && System.currentTimeMillis() - firstLaunch >= minDays * DAY_MILLIS) {
			dialogBuilder.show();
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// The market scheme targets this package's own store page.
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + activity.getPackageName())));
		}
		// Rate and No thanks end the prompts; Later leaves them for a later launch.
		if (which != DialogInterface.BUTTON_NEUTRAL) {
			prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
		}
		dialog.dismiss();
	}
}
