/*
 * Tests the first settings entry, the list fetched from the video list service. It checks the
 * rows, the thumbnails saved to disk, the active and inactive name lists in Utils and the database
 * record. It also covers the empty and offline screens, and what a tap does for a new, already
 * downloaded, inactive, failing or offline video.
 */
package com.sky.alivewallpapers.paid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.sky.alivewallpapers.paid.database.Database;
import com.sky.alivewallpapers.paid.preferences.PreferenceConnector;
import com.sky.alivewallpapers.paid.utils.Utils;
import com.sky.alivewallpapers.paid.videoslist.ExistingVideosList;
import com.sky.alivewallpapers.paid.videoslist.VideosListFromServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VideosListFromServerTest extends AppTest {

	/**
	 * The list loads in the background, so this waits until the screen has an adapter.
	 */
	private VideosListFromServer openList() throws InterruptedException {
		VideosListFromServer list = startNext(tapSettingsEntry(0), VideosListFromServer.class);
		waitFor(() -> list.getListView().getAdapter() != null);
		return list;
	}

	/**
	 * Only the false case is used here: it clears the active network, which Utils.checkInternet
	 * reads as offline.
	 */
	private static void setOnline(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(online ? connectivity.getActiveNetworkInfo() : null);
	}

	@Test
	public void listShowsEveryEntryAndRecordsActiveNamesOnce() throws Exception {
		serve("city", false);
		serve("ocean", true);
		Files.writeString(new File(serverFolder, "inactive.txt").toPath(), "city\n");

		// Opened twice so that the active name would be recorded a second time if duplicates were
		// kept; the database still holds one row.
		openList();
		VideosListFromServer list = openList();
		ListView rows = list.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("city", rowName(rows, 0));
		assertEquals("ocean", rowName(rows, 1));
		// city has no thumbnail, so its row shows the 64 pixel stub, while ocean's 32 pixel file
		// is saved under its bare name.
		assertEquals(64, rowThumbWidth(rows, 0));
		assertEquals(32, rowThumbWidth(rows, 1));
		assertArrayEquals(Files.readAllBytes(THUMB.toPath()), Files.readAllBytes(new File(thumbs, "ocean").toPath()));
		// Names in these lists carry the .dll suffix the videos get on disk, while the rows show
		// them without it.
		assertEquals(List.of("ocean.dll"), Utils.activeVideosListOnServer);
		assertEquals(List.of("city.dll"), Utils.inActiveVideosListOnServer);
		assertEquals(View.INVISIBLE, list.findViewById(R.id.empty).getVisibility());

		Database database = new Database(list).open();
		Cursor names = database.getAllTitles();
		assertEquals(1, names.getCount());
		names.moveToFirst();
		assertEquals("ocean.dll", names.getString(1));
		names.close();
		database.close();
	}

	@Test
	public void emptyOrOfflineList() throws Exception {
		// With an empty server folder the list has no rows and the empty view is shown.
		assertEquals(View.VISIBLE, openList().findViewById(R.id.empty).getVisibility());

		setOnline(false);
		Dialog before = ShadowDialog.getLatestDialog();
		ActivityController<VideosListFromServer> controller = Robolectric.buildActivity(VideosListFromServer.class,
				shadowOf(tapSettingsEntry(0)).getNextStartedActivity()).setup();
		VideosListFromServer list = controller.get();
		assertEquals("No Network Connection.Set wallpaper from existing videos.", ShadowToast.getTextOfLatestToast());
		// No dialog opens while offline, so the latest dialog is still the one from the earlier
		// open, and no request is made, which leaves the adapter unset.
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertNull(list.getListView().getAdapter());

		// the background follows the orientation, in the same activity
		View parent = list.findViewById(R.id.parentLinearLayout);
		// These are pixels of the portrait and landscape backgrounds. configurationChange keeps
		// the same activity, so the screen swaps the drawable itself instead of being recreated.
		assertEquals(0xFFCFE3F7, ((BitmapDrawable) parent.getBackground()).getBitmap().getPixel(0, 0));
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertSame(list, controller.get());
		assertEquals(0xFFD5F0D0, ((BitmapDrawable) parent.getBackground()).getBitmap().getPixel(0, 0));
	}

	@Test
	public void tapDownloadsTheVideoAndSetsKeyOnAFreshInstall() throws Exception {
		serve("ocean", true);
		VideosListFromServer list = openList();

		// Nothing is in the videos folder yet, so the tap downloads. A progress dialog shows until
		// the file is saved as ocean.dll, then KEY is set and the screen finishes.
		shadowOf(list.getListView()).performItemClick(0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(list::isFinishing);
		assertFalse(progress.isShowing());
		assertEquals("ocean", Files.readString(new File(videos, "ocean.dll").toPath()));
		assertEquals(Utils.VIDEOS_LIBRARY_PATH + "ocean.dll", PreferenceConnector.readString(list, "KEY", null));

		// a video sent without its length is kept too
		serve("river", false);
		// A response length of 0 makes HttpServer use chunked encoding, so the download gets no
		// Content-Length.
		server.createContext("/files/river.mp4", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("river".getBytes());
			exchange.close();
		});
		VideosListFromServer second = openList();
		// river is the second row because the server lists names in sorted order.
		shadowOf(second.getListView()).performItemClick(1);
		waitFor(second::isFinishing);
		assertEquals("river", Files.readString(new File(videos, "river.dll").toPath()));
		assertEquals(Utils.VIDEOS_LIBRARY_PATH + "river.dll", PreferenceConnector.readString(list, "KEY", null));
	}

	@Test
	public void tapOnADownloadedInactiveFailingOrOfflineVideo() throws Exception {
		serve("city", false);
		serve("forest", false);
		serve("ocean", false);
		Files.writeString(new File(serverFolder, "inactive.txt").toPath(), "city\n");
		videos.mkdirs();
		Files.writeString(new File(videos, "forest.dll").toPath(), "forest");

		// already in the videos folder: set at once
		VideosListFromServer list = openList();
		Dialog loading = ShadowDialog.getLatestDialog();
		// forest.dll exists already, so the tap sets KEY and finishes without opening a new
		// dialog.
		shadowOf(list.getListView()).performItemClick(1);
		assertTrue(list.isFinishing());
		assertEquals(loading, ShadowDialog.getLatestDialog());
		String forest = Utils.VIDEOS_LIBRARY_PATH + "forest.dll";
		assertEquals(forest, PreferenceConnector.readString(list, "KEY", null));

		// inactive: nothing
		list = openList();
		loading = ShadowDialog.getLatestDialog();
		// city is inactive, so the tap neither opens a dialog nor closes the screen.
		shadowOf(list.getListView()).performItemClick(0);
		assertFalse(list.isFinishing());
		assertEquals(loading, ShadowDialog.getLatestDialog());

		// a failed download: no file is left and KEY names the video set before
		new File(serverFolder, "ocean.mp4").delete();
		shadowOf(list.getListView()).performItemClick(2);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertFalse(new File(videos, "ocean.dll").exists());
		assertEquals(new File(forest), new File(PreferenceConnector.readString(list, "KEY", null)));

		// offline: a toast, and the existing videos open
		serve("ocean", false);
		list = openList();
		// The test goes offline after the list has loaded, so the network check happens at the
		// tap.
		setOnline(false);
		shadowOf(list.getListView()).performItemClick(2);
		assertEquals("No network connection. Set wallpapers from existing videos.", ShadowToast.getTextOfLatestToast());
		assertEquals(ExistingVideosList.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}
}
