// Plain stand-in for the StartApp ad SDK (not rebuilt here): only the members AppWallActivity calls.
package com.startapp.android.publish.util;

/** A failure inside the SDK. */
public class SdkException extends Exception {
	public SdkException(String message, Throwable cause) {
		super(message, cause);
	}
}
