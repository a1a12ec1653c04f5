// Plain stand-in for the StartApp ad SDK (not rebuilt here): only the members AppWallActivity calls.
package com.startapp.android.publish;

import android.app.Activity;

/** The object that the app wall's page reaches as "startappwall"; it keeps its delegate. */
public class AppWallJsInterface {

	/** Gives the interface the activity that shows the wall. */
	public interface AppWallDelegateAdapter {
		Activity getActivity();
	}

	private final AppWallDelegateAdapter delegate;

	public AppWallJsInterface(AppWallDelegateAdapter delegate) {
		this.delegate = delegate;
	}
}
