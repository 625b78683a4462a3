/*
 * Tests the third settings entry, which downloads every active video not yet in the videos folder.
 * Each test taps the entry, waits for the alert that follows the progress dialog, and checks its
 * title and message along with the files, thumbnails and database rows left behind.
 */
package com.sky.alivewallpapers.paid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;

import com.sky.alivewallpapers.paid.database.Database;
import com.sky.alivewallpapers.paid.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadAllVideosTest extends AppTest {

	/**
	 * ProgressDialog is itself an AlertDialog, so this waits until the latest alert is some other
	 * kind. It returns "title: message" so that one assertion checks both.
	 */
	private static String waitForClosingDialog() throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	@Test
	public void downloadsEveryMissingActiveVideo() throws Exception {
		serve("city", true);
		serve("forest", true);
		serve("ocean", true);
		serve("river", false);
		Files.writeString(new File(serverFolder, "inactive.txt").toPath(), "city\n");
		// other files in the folder are not taken for the missing videos
		videos.mkdirs();
		for (String name : new String[] { "old.dll", "older.dll", "notes.txt" })
			Files.writeString(new File(videos, name).toPath(), name);

		tapSettingsEntry(2);
		assertEquals("Download Complete: All videos downloaded sucessfully.", waitForClosingDialog());
		for (String name : new String[] { "forest", "ocean", "river" })
			assertEquals(name, Files.readString(new File(videos, name + ".dll").toPath()));
		// city is inactive, so it gets no video file, yet its thumbnail is still saved.
		assertFalse(new File(videos, "city.dll").exists());
		assertArrayEquals(Files.readAllBytes(THUMB.toPath()), Files.readAllBytes(new File(thumbs, "city").toPath()));
		assertArrayEquals(Files.readAllBytes(THUMB.toPath()), Files.readAllBytes(new File(thumbs, "ocean").toPath()));

		Database database = new Database(RuntimeEnvironment.getApplication()).open();
		Cursor names = database.getAllTitles();
		// There are three rows, one for each active video (forest, ocean and river); the inactive
		// city gets none.
		assertEquals(3, names.getCount());
		names.close();
		database.close();
	}

	@Test
	public void allActiveVideosAlreadyDownloaded() throws Exception {
		serve("ocean", true);
		videos.mkdirs();
		Files.writeString(new File(videos, "ocean.dll").toPath(), "ocean");

		tapSettingsEntry(2);
		assertEquals("Info: All free videos have been downloaded.", waitForClosingDialog());
	}

	@Test
	public void failedCountOrDownloadIsReported() throws Exception {
		serve("city", false);
		serve("forest", false);
		serve("ocean", false);
		// the list request fails
		String url = Utils.VIDEOS_JSON_URL;
		// The test server answers this path prefix with 404, so the list request fails.
		Utils.VIDEOS_JSON_URL = url + "missing/";
		tapSettingsEntry(2);
		assertEquals("Download Interrupted: All videos download interrupted.", waitForClosingDialog());

		// one failed download: the others are still downloaded
		Utils.VIDEOS_JSON_URL = url;
		// HttpServer picks the longest matching context, so only forest's file gets a 404 while
		// city and ocean still go through the "/" context.
		server.createContext("/files/forest.mp4", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// Clears the first run's alerts so that waitForClosingDialog does not return the old alert
		// at once.
		ShadowAlertDialog.reset();
		tapSettingsEntry(2);
		assertEquals("Download Interrupted: All videos download interrupted.", waitForClosingDialog());
		assertEquals("city", Files.readString(new File(videos, "city.dll").toPath()));
		assertEquals("ocean", Files.readString(new File(videos, "ocean.dll").toPath()));
		assertFalse(new File(videos, "forest.dll").exists());
	}
}
