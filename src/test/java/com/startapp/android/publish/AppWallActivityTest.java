/*
 * Robolectric tests for AppWallActivity. Each test launches the activity through an Intent that
 * carries the "fileUrl" and "smartRedirect" extras, then finds its WebView as the first child of
 * the content view. The tests drive that WebView's client directly to stand in for page loads and
 * link taps. setUp writes a page under the app's files directory before every test, so the
 * relative path "wall/index.html" resolves to a real file.
 */
package com.startapp.android.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The app wall that the ad SDK starts. */
@RunWith(RobolectricTestRunner.class)
public class AppWallActivityTest {

	/**
	 * The app's private files directory; expected URLs are built from its absolute path.
	 */
	private File filesDir;

	@Before
	public void setUp() throws Exception {
		filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		// The directory has to exist first, since Files.write does not create missing parent
		// directories.
		new File(filesDir, "wall").mkdirs();
		Files.write(new File(filesDir, "wall/index.html").toPath(), "<html></html>".getBytes());
	}

	@Test
	public void onlyPagesInsideTheFilesDirAreShown() {
		AppWallActivity inside = open("wall/index.html", true);
		assertFalse(inside.isFinishing());
		assertEquals("file:///" + filesDir.getAbsolutePath() + "/wall/index.html", webView(inside).getUrl());
		assertNotNull(shadowOf(webView(inside)).getJavascriptInterface("startappwall"));

		// Each of these paths escapes the files directory: a plain "..", ".." hidden behind
		// encoded "%2F" separators, and a sibling such as "files2" next to "files", which a bare
		// string-prefix check on the path would let through.
		assertTrue(open("../shared_prefs/x.xml", true).isFinishing());
		assertTrue(open("wall/..%2F..%2Fshared_prefs/x.xml", true).isFinishing());
		assertTrue(open("../" + filesDir.getName() + "2/index.html", true).isFinishing());
	}

	@Test
	public void storeLinksAndAnyLinkWithoutSmartRedirectLeaveTheWall() {
		AppWallActivity wall = open("wall/index.html", true);
		// With smartRedirect on, an http link returns false, so the page loads inside the wall;
		// the "startappwall" interface is removed, and a dialog shows until onPageFinished.
		assertFalse(click(wall, "http://example.com/next"));
		assertFalse(wall.isFinishing());
		assertNull(shadowOf(wall).getNextStartedActivity());
		WebView view = webView(wall);
		assertNull(shadowOf(view).getJavascriptInterface("startappwall"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://example.com/next");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		assertTrue(click(wall, "market://details?id=a.b"));
		assertTrue(wall.isFinishing());
		assertEquals(Uri.parse("market://details?id=a.b"), shadowOf(wall).getNextStartedActivity().getData());

		AppWallActivity plain = open("wall/index.html", false);
		assertTrue(click(plain, "http://example.com/next"));
		assertTrue(plain.isFinishing());
		assertEquals(Intent.ACTION_VIEW, shadowOf(plain).getNextStartedActivity().getAction());

		// With this set, startActivity throws when no activity resolves the intent, and the wall
		// must still finish.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes the link
		AppWallActivity noStore = open("wall/index.html", true);
		assertTrue(click(noStore, "market://details?id=a.b"));
		assertTrue(noStore.isFinishing());
	}

	@Test
	public void resumingAndClosingTheWallDestroyItsWebViews() {
		ActivityController<AppWallActivity> wall = wall("wall/index.html", true);
		WebView first = webView(wall.get());
		// Resuming replaces the WebView, so the earlier one is destroyed and the new one stays
		// live.
		wall.pause().resume();
		WebView second = webView(wall.get());
		assertTrue(shadowOf(first).wasDestroyCalled());
		assertFalse(shadowOf(second).wasDestroyCalled());
		wall.pause().stop().destroy();
		assertTrue(shadowOf(second).wasDestroyCalled());
	}

	private static AppWallActivity open(String fileUrl, boolean smartRedirect) {
		return wall(fileUrl, smartRedirect).get();
	}

	private static ActivityController<AppWallActivity> wall(String fileUrl, boolean smartRedirect) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppWallActivity.class)
				.putExtra("fileUrl", fileUrl).putExtra("smartRedirect", smartRedirect);
		// setup() takes the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(AppWallActivity.class, intent).setup();
	}

	private static WebView webView(AppWallActivity wall) {
		return (WebView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static boolean click(AppWallActivity wall, String url) {
		WebView view = webView(wall);
		// A true result means the wall handled the URL itself rather than loading it in the
		// WebView.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}
}
