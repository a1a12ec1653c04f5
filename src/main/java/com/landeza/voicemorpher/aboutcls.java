/*
 * Shows the about layout and sets its version text to "Version " plus the installed package's
 * versionName, read from the package manager; if that lookup fails, the text keeps whatever the
 * layout gives it.
 */
package com.landeza.voicemorpher;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The about screen: the app's name, its version and what it does.
 */
public class aboutcls extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.txtViews)).setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
