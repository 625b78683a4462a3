/*
 * Tests the second settings entry, a list of the videos already in the videos folder. Each row
 * shows the name without .dll and its thumbnail, or the stub when there is none. A tap stores the
 * full path under KEY and closes the screen, back leaves KEY as it was, and an unreadable folder
 * gives no rows.
 */
package com.sky.alivewallpapers.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.sky.alivewallpapers.paid.preferences.PreferenceConnector;
import com.sky.alivewallpapers.paid.utils.Utils;
import com.sky.alivewallpapers.paid.videoslist.ExistingVideosList;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ExistingVideosListTest extends AppTest {

	/** Picks the video NAME.dll on the existing videos screen, opened from the settings screen. */
	static ExistingVideosList pick(String name) {
		// Clicks every row whose name matches and returns the screen after the tap.
		// VideoLiveWallpaperTest uses this too.
		ExistingVideosList list = startNext(tapSettingsEntry(1), ExistingVideosList.class);
		ListView rows = list.getListView();
		for (int position = 0; position < rows.getAdapter().getCount(); position++) {
			if (rowName(rows, position).equals(name))
				shadowOf(rows).performItemClick(position);
		}
		return list;
	}

	@Test
	public void rowsShowNameAndThumbAndTapStoresPath() throws Exception {
		videos.mkdirs();
		thumbs.mkdirs();
		Files.writeString(new File(videos, "forest.dll").toPath(), "forest");
		Files.writeString(new File(videos, "ocean.dll").toPath(), "ocean");
		Files.copy(THUMB.toPath(), new File(thumbs, "ocean").toPath());

		ExistingVideosList list = startNext(tapSettingsEntry(1), ExistingVideosList.class);
		ListView rows = list.getListView();
		Set<String> shown = new HashSet<String>();
		for (int position = 0; position < rows.getAdapter().getCount(); position++) {
			String name = rowName(rows, position);
			// Only ocean has a thumbnail file, which is 32 pixels wide; forest falls back to the
			// 64 pixel stub.
			assertEquals(name.equals("ocean") ? 32 : 64, rowThumbWidth(rows, position));
			shown.add(name);
		}
		assertEquals(Set.of("forest", "ocean"), shown);

		list = pick("forest");
		assertTrue(list.isFinishing());
		assertEquals(Utils.VIDEOS_LIBRARY_PATH + "forest.dll", PreferenceConnector.readString(list, "KEY", null));

		list = startNext(tapSettingsEntry(1), ExistingVideosList.class);
		list.onBackPressed();
		assertTrue(list.isFinishing());
		assertEquals(Utils.VIDEOS_LIBRARY_PATH + "forest.dll", PreferenceConnector.readString(list, "KEY", null));

		// a videos folder that can't be read: an empty list
		Utils.VIDEOS_LIBRARY_PATH = new File(videos, "forest.dll").getPath() + "/";
		list = startNext(tapSettingsEntry(1), ExistingVideosList.class);
		assertEquals(0, list.getListView().getAdapter().getCount());
	}
}
