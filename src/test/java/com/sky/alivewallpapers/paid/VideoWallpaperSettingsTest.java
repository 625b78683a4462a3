/*
 * Checks that the three settings entries start their jobs. The first two start the server list
 * screen and the existing videos screen, and the third shows a progress dialog while it works.
 */
package com.sky.alivewallpapers.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.sky.alivewallpapers.paid.app.MyApplication;
import com.sky.alivewallpapers.paid.videoslist.ExistingVideosList;
import com.sky.alivewallpapers.paid.videoslist.VideosListFromServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VideoWallpaperSettingsTest extends AppTest {

	@Test
	public void entriesStartTheirJobs() throws Exception {
		VideoWallpaperSettings settings = tapSettingsEntry(0);
		// The application class named in the manifest is the one in use.
		assertTrue(settings.getApplication() instanceof MyApplication);
		assertEquals(VideosListFromServer.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		shadowOf(settings.getListView()).performItemClick(1);
		assertEquals(ExistingVideosList.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		shadowOf(settings.getListView()).performItemClick(2);
		ProgressDialog counting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(counting.isShowing());
		// Waiting for the dialog to close lets the background work finish before the test server
		// stops.
		waitFor(() -> !counting.isShowing());
	}
}
