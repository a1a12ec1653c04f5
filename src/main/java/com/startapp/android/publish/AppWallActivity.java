/*
 * Shows a page stored in the app's files directory in a title-less WebView with a JavaScript
 * bridge named "startappwall", and pins the screen orientation that is current when the activity
 * is created. onCreate reads the overlay flag and fixes the orientation. onResume does the rest:
 * it sends optional tracking off the main thread, checks that the requested file stays inside the
 * files directory, rebuilds the WebView and, for overlay launches, listens briefly for a dismiss
 * broadcast. The inner WebViewClient decides for each link whether to hand it to another app and
 * close the wall, or load it in place behind a progress dialog. onDestroy unregisters the receiver
 * and destroys the WebView.
 */
package com.startapp.android.publish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

import com.startapp.android.publish.net.TrackingClient;
import com.startapp.android.publish.util.Logger;
import com.startapp.android.publish.util.SdkException;

@SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
public class AppWallActivity extends Activity {
	private WebView webView;
	// Absolute path from getFilesDir(), set in onCreate. Both the path check and the page URL in
	// onResume build on it, so they rely on onCreate having run first.
	private String filesDirPath;
	// Created on the first in-place link load and kept for later loads, because dismiss() does not
	// clear the field.
	private ProgressDialog progressDialog = null;
	private String localUrl = null;
	boolean overlayShowing = false;
	// When false, every link is handed to an outside app and none loads inside the wall.
	private boolean smartRedirect = true;
	// Read from the "overlay" extra in onCreate. onResume uses it to decide whether to set up the
	// dismiss receiver and the delayed overlay broadcast.
	private boolean isOverlay = false;
	
	// Non-null only while registered. onResume, the delayed runnable and onDestroy each unregister
	// it and then null it, so it is not unregistered twice.
	DismissActivityReceiver dismissReceiver = null;
	public static class DismissActivityReceiver extends BroadcastReceiver {
		/**
		 * Stays null until setActivity is called, and onReceive then only logs.
		 */
		private Activity activity = null;
		public final void setActivity(final Activity activity) { 
			this.activity = activity; 
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Logger.log(2, "DismissActivityBroadcastReceiver::onReceive - action = [" + intent.getAction() + "]", null);
			if (this.activity != null) {
				this.activity.finish();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.log(2, "AppWallActivity::onConfigurationChanged orientation - [" + newConfig.orientation + "]", null);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.log(2, "AppWallActivity::onCreate", null);
		Intent intent = getIntent();
		this.isOverlay = intent.getBooleanExtra("overlay", false);
		// finish() does not return early, so the rest of onCreate still runs for an
		// already-dismissed overlay.
		if (this.isOverlay && OverlayState.dismissed) {
			finish();
		}
		
		this.filesDirPath = getFilesDir().getAbsolutePath();
		// requestWindowFeature must precede setting content. That is satisfied because
		// setContentView happens only later, in onResume.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final int configOrientation = this.getResources().getConfiguration().orientation;
		// Display.getOrientation gives the display rotation, one of the Surface.ROTATION_* values,
		// not a portrait or landscape flag.
		final int rotation = this.getWindowManager().getDefaultDisplay().getOrientation();
		boolean lowerThanGB = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
		int orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		int orientation2 = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		// Reverse orientations are not available before Gingerbread
		if (lowerThanGB) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			orientation2 = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		
		// Example: at rotation 270 with a landscape configuration, REVERSE_LANDSCAPE is requested,
		// or plain LANDSCAPE below API 9. Rotation 0 or 90 maps to the plain orientation. Any
		// other configuration value leaves the orientation unrequested.
		switch (rotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_90:
			if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		case Surface.ROTATION_180:
		case Surface.ROTATION_270:
			if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {
				this.setRequestedOrientation(orientation);
			} else if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.setRequestedOrientation(orientation2);
			}
			break;
		default:
			break;
		}
    }
	
	@Override
	protected void onDestroy() {
		Logger.log(2, "AppWallActivity::onDestroy", null);
		if (dismissReceiver != null) {
			// If unregistering throws, the exception is caught and logged so that the WebView is
			// still destroyed and super.onDestroy still runs.
			try {
				unregisterReceiver(dismissReceiver);
			} catch (Exception e) {
				Logger.log(6, "AppWallActivity::onDestroy - [" + e.getClass() + "]", null);
			}
		}
		dismissReceiver = null;
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Logger.log(2, "AppWallActivity::onPause", null);
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		Logger.log(2, "AppWallActivity::onRestart", null);
		super.onRestart();
	}
	
	// Returns true when fileUrl resolves under the files directory, checked both as given and
	// after Uri.decode. For example, "%2e%2e/x" canonicalizes as a literal folder name inside the
	// directory, but its decoded form "../x" lands outside and fails.
	private boolean isInsideFilesDir(String fileUrl) {
		if (fileUrl == null) {
			// A missing extra passes the check.
			return true;
		}
		try {
			// The trailing separator makes the prefix match whole directory names. A sibling such
			// as ".../files2/a" does not start with ".../files/".
			String base = new File(this.filesDirPath).getCanonicalPath() + File.separator;
			return new File(this.filesDirPath, fileUrl).getCanonicalPath().startsWith(base)
					&& new File(this.filesDirPath, Uri.decode(fileUrl)).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// If canonicalization fails, the path is treated as outside, and onResume then
			// finishes the activity.
			return false;
		}
	}
	
	// A new instance is set on each WebView built in onResume. It shares progressDialog,
	// smartRedirect and webView with the activity.
	private final class AppWallWebViewClient extends WebViewClient {
		@Override
		public final void onPageFinished(WebView view, String url) {
			Logger.log(2, "MyWebViewClient::onPageFinished - [" + url + "]", null);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			super.onPageFinished(view, url);
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.log(2, "MyWebViewClient::onPageStarted - [" + url + "]", null);
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.log(2, "MyWebViewClient::onReceivedError - [" + description + "], [" + failingUrl + "]", null);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		/**
		 * Google Play links, and every link when smart redirect is off, are opened outside
		 * and the app wall is closed. Other links load here behind a progress dialog.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean closeAppWall = false;
			
			Logger.log(2, "MyWebViewClient::shouldOverrideUrlLoading - [" + url + "]", null);
			
			String lowerUrl = url.toLowerCase();
			if ((lowerUrl.startsWith("market") || lowerUrl.startsWith("http://play.google.com") || lowerUrl.startsWith("https://play.google.com")) || (!AppWallActivity.this.smartRedirect)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				// With no app for the link, the wall still closes.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.log(6, "MyWebViewClient::shouldOverrideUrlLoading - [" + e.getClass() + "]", null);
				}
				if (webView != null) {
					webView.destroy();
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				finish();
				closeAppWall = true;
			} else {
				// Only one dialog is created and then reused. It is dismissed when the page finishes,
				// on a load error or when the wall closes.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(AppWallActivity.this, null, "Loading....");
					progressDialog.setCancelable(true);
				}
				// Pages from elsewhere don't get the bridge. It can be removed from API 11 on.
				if (!lowerUrl.startsWith("file:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view.removeJavascriptInterface("startappwall");
				}
			}
			
			// True tells the WebView not to load the URL because the wall has closed. False lets
			// the WebView load it in place.
			return closeAppWall;
		}
	}
	
	@Override
	protected void onResume() {
		Logger.log(2, "AppWallActivity::onResume", null);
		Intent intent = getIntent();
		
		// The tracking send runs on a background thread, and SdkException is swallowed so a failed
		// send does not stop the wall from showing.
		final String tracking = intent.getStringExtra("tracking");
		if (tracking != null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... voids) {
					try {
						TrackingClient.sendTracking(AppWallActivity.this, tracking);
					} catch (SdkException e) {}
					return null;
				}
			}.execute();
		}
		
		// Re-read on every resume, so a new intent value takes effect the next time onResume runs.
		this.smartRedirect = intent.getBooleanExtra("smartRedirect", true);
		String fileUrl = intent.getStringExtra("fileUrl");
		if (!isInsideFilesDir(fileUrl)) {
			Logger.log(6, "AppWallActivity::onResume - file is outside the files dir", null);
			finish();
			// super.onResume must still be called on this early return; Activity requires it.
			super.onResume();
			return;
		}
		this.localUrl = "file:///" + this.filesDirPath + "/" + fileUrl;

		// The WebView of an earlier resume is replaced by a new one.
		if (this.webView != null) {
			this.webView.destroy();
		}
		this.webView = new WebView(getApplicationContext());
		this.webView.setBackgroundColor(0xff777777);
		this.getWindow().getDecorView().findViewById(android.R.id.content).setBackgroundColor(0xff777777);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebChromeClient(new WebChromeClient());
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setWebViewClient(new AppWallWebViewClient());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// Returning false leaves every touch to the WebView's own handling.
		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return false;
			}
		});
		
		// Added before loadUrl so that the page sees the bridge on this load. The delegate hands
		// the bridge this activity.
		webView.addJavascriptInterface(new AppWallJsInterface(new AppWallJsInterface.AppWallDelegateAdapter() {
			@Override
			public final Activity getActivity() {
				return AppWallActivity.this;
			}
		}), "startappwall");
		
		this.webView.loadUrl(localUrl);
		// The new WebView replaces any earlier content view.
		this.setContentView(webView);

		/** When opened from the overlay, close on a dismiss broadcast and ask the overlay to dismiss after a short delay. */
		// A receiver of an earlier resume that the delayed runnable has not removed yet goes first.
		if (dismissReceiver != null) {
			unregisterReceiver(dismissReceiver);
		}
		dismissReceiver = null;
		if (this.isOverlay) {
			Handler handler = new Handler();
			// After 700 ms, the runnable removes the receiver and asks the overlay to dismiss. A
			// DISMISS_ACTIVITY broadcast therefore only closes the wall during that window.
			handler.postDelayed(new Runnable() {
				@Override
				public void run () {
					if (dismissReceiver != null) {
						try {
							unregisterReceiver(dismissReceiver);
						} catch (Exception e) {
							Logger.log(6, "AppWallActivity::onCreate::run - [" + e.getClass() + "]", null);
						}
						dismissReceiver = null;
					}
					sendBroadcast(new Intent("com.startapp.android.publish.DISMISS_OVERLAY"));
				}
			}, 700);
			
			// The handler and the registration both run on the main thread, so the posted runnable
			// cannot run before registration finishes.
			dismissReceiver = new DismissActivityReceiver();
			dismissReceiver.setActivity(this);
			registerReceiver(dismissReceiver, new IntentFilter("com.startapp.android.publish.DISMISS_ACTIVITY"));
		}
		super.onResume();
	}
}
