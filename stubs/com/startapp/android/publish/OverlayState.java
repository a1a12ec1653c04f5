// Plain stand-in for the StartApp ad SDK (not rebuilt here): only the members AppWallActivity calls.
package com.startapp.android.publish;

/** Whether the SDK's overlay has been dismissed. */
public final class OverlayState {
	public static boolean dismissed = false;
}
