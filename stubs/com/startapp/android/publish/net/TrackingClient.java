// Plain stand-in for the StartApp ad SDK (not rebuilt here): only the members AppWallActivity calls.
package com.startapp.android.publish.net;

import android.content.Context;

import com.startapp.android.publish.util.SdkException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sends a tracking GET request. */
public final class TrackingClient {

	public static void sendTracking(Context context, String url) throws SdkException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new SdkException("Tracking failed with HTTP " + code, null);
			}
		} catch (IOException e) {
			throw new SdkException("Tracking failed: " + url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
