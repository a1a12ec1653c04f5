/*
 * Checks the records list against files written to a freshly mounted card. setUp creates the app
 * folder and its raw subfolder, two records with different sizes and modification times, and a
 * config.dat and a take_raw.wav that the list leaves out. Each test opens the activity, taps rows
 * through onListItemClick and picks dialog items, always reading the latest alert dialog after
 * each step.
 */
package com.landeza.voicemorpher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The records list and the actions on a record. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	/**
	 * A fixed instant in epoch milliseconds, so the expected dates and the newest-first order
	 * never depend on when the test runs.
	 */
	private static final long NOW = 1780000000000L;
	private File older;
	private File newer;

	@Before
	public void setUp() throws Exception {
		Device.mountCard(100);
		new File(Device.APP_DIR, "raw").mkdirs();
		older = record("older.wav", 5000, NOW - 60000);
		// 3 × 1048576 bytes must read "3 Mo"; older's 5000 bytes read "4 Ko" because 5000 / 1024
		// is floored.
		newer = record("newer.wav", 3 * 1048576, NOW);
		// Both get later times than newer.wav, so they would sort first if shown; the expected
		// count of 2 proves they are left out.
		record("config.dat", 2, NOW + 1000);
		record("take_raw.wav", 2, NOW + 1000);
	}

	@Test
	public void listShowsTheFilesNewestFirstWithSizeAndDate() {
		ListView list = open().getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertRow(list, 0, "newer.wav", "Size: 3 Mo", NOW);
		assertRow(list, 1, "older.wav", "Size: 4 Ko", NOW - 60000);
	}

	@Test
	public void sizeFormatterPicksTheSmallestUnitUpTo1024() throws Exception {
		// Values are floored: 1023 bytes give 0 Ko, and exactly 1024 Ko stays in Ko with a
		// grouping comma, since the next unit is taken only once the value passes 1024.
		assertEquals("0 Ko", SizeFormatter.formatSize(1023));
		assertEquals("1,024 Ko", SizeFormatter.formatSize(1048576));
		assertEquals("1 Mo", SizeFormatter.formatSize(1048576 + 1024 + 1));
		// 1025 MB moves up to Go, while 1025 GB has no larger unit left, so the formatter returns
		// null.
		assertEquals("1 Go", SizeFormatter.formatSize(1025L << 20));
		assertNull(SizeFormatter.formatSize(1025L << 30));
	}

	@Test
	public void openAndSendHandTheFileOn() {
		Records records = open();
		AlertDialog actions = tapRow(records, 0);
		assertEquals(records.getString(0x7f05000b), shadowOf(actions).getTitle());
		// Row 0 is newer.wav, the newest; chooseAction picks these four actions by their position
		// in this order.
		assertArrayEquals(new CharSequence[] { "Open", "Send", "Delete", "Delete all" }, shadowOf(actions).getItems());

		shadowOf(actions).clickOnItem(0);
		Intent view = shadowOf(records).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(newer), view.getData());
		assertEquals("audio/*", view.getType());

		// Send is wrapped in a chooser whose inner send intent carries the file as EXTRA_STREAM
		// plus a fixed text.
		shadowOf(tapRow(records, 0)).clickOnItem(1);
		Intent chooser = shadowOf(records).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hi ! taken with Voice Morpher", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(newer), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteRemovesTheOneFileOnlyAfterYes() {
		Records records = open();
		// Row 1 is older.wav and action 2 is Delete; the confirmation shows the file name in
		// parentheses.
		AlertDialog confirm = chooseAction(records, 1, 2);
		assertEquals("(older.wav)", text(confirm, R.id.txtName));
		confirm.findViewById(R.id.btnNo).performClick();
		assertTrue(older.exists());

		// Only Yes deletes, and only the chosen file; the list then drops to one row.
		chooseAction(records, 1, 2).findViewById(R.id.btnYes).performClick();
		assertFalse(older.exists());
		assertTrue(newer.exists());
		assertEquals(1, records.getListView().getAdapter().getCount());
	}

	@Test
	public void deleteAllKeepsTheDatFiles() throws Exception {
		Records records = open();
		record("settings.dat", 2, NOW);
		AlertDialog confirm = chooseAction(records, 0, 3);
		assertEquals(records.getString(0x7f050008), text(confirm, R.id.textView1));
		confirm.findViewById(R.id.btnYes).performClick();
		// Only plain files are counted, so the raw subfolder is ignored; both .dat files survive
		// while every .wav, take_raw.wav included, is gone.
		String[] left = Device.APP_DIR.list((dir, name) -> new File(dir, name).isFile());
		Arrays.sort(left);
		assertArrayEquals(new String[] { "config.dat", "settings.dat" }, left);
		assertEquals(1, records.getListView().getAdapter().getCount()); // settings.dat
	}

	/**
	 * Writes a zero-filled file of the given size and sets its modification time, which orders the
	 * list and fills each row's date.
	 */
	private static File record(String name, int size, long modified) throws Exception {
		File file = new File(Device.APP_DIR, name);
		Files.write(file.toPath(), new byte[size]);
		file.setLastModified(modified);
		return file;
	}

	private static Records open() {
		return Robolectric.setupActivity(Records.class);
	}

	private static AlertDialog tapRow(Records records, int position) {
		ListView list = records.getListView();
		// Calls the click handler directly, with no row view and the position as the id, then
		// returns the dialog it opened.
		records.onListItemClick(list, null, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog chooseAction(Records records, int position, int action) {
		shadowOf(tapRow(records, position)).clickOnItem(action);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void assertRow(ListView list, int position, String name, String size, long modified) {
		// Builds each row from the adapter itself; the expected date uses the same pattern and
		// default time zone as the row text.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.toptext)).getText().toString());
		assertEquals(size, ((TextView) row.findViewById(R.id.centerText)).getText().toString());
		assertEquals("Date: " + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(modified)),
				((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
	}
}
