/*
 * Drives a wallpaper engine through surface creation and visibility changes while the media player
 * shadow records each player it creates. Picks made on the existing videos screen set KEY. The
 * test then checks the file each new player was given, that it plays and loops, that it pauses
 * while hidden, and that a new pick replaces it when the wallpaper is shown again.
 */
package com.sky.alivewallpapers.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;

import com.sky.alivewallpapers.paid.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VideoLiveWallpaperTest extends AppTest {

	@Test
	public void playsThePickedVideoLoopedPausesWhileHiddenAndPlaysTheNextPick() throws Exception {
		videos.mkdirs();
		for (String name : new String[] { "forest.dll", "ocean.dll" }) {
			Files.writeString(new File(videos, name).toPath(), name);
			// The shadow player prepares only data sources registered here: a 1000 ms duration
			// with a 0 ms preparation delay lets prepare succeed at once.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.VIDEOS_LIBRARY_PATH + name),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		// no video picked yet: nothing plays
		WallpaperService.Engine engine = Robolectric.setupService(VideoLiveWallpaper.class).onCreateEngine();
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		assertTrue(players.isEmpty());

		ExistingVideosListTest.pick("forest");
		// A fresh engine reads KEY when its surface is created.
		engine = Robolectric.setupService(VideoLiveWallpaper.class).onCreateEngine();
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		MediaPlayer forest = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(Utils.VIDEOS_LIBRARY_PATH + "forest.dll"), shadowOf(forest).getDataSource());
		assertTrue(forest.isPlaying());
		assertTrue(forest.isLooping());

		engine.onVisibilityChanged(false);
		assertFalse(forest.isPlaying());

		// KEY now differs from the path the hidden engine is playing, so showing the engine
		// releases forest and creates a new player.
		ExistingVideosListTest.pick("ocean");
		engine.onVisibilityChanged(true);
		MediaPlayer ocean = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(Utils.VIDEOS_LIBRARY_PATH + "ocean.dll"), shadowOf(ocean).getDataSource());
		assertTrue(ocean.isPlaying());
		assertTrue(ocean.isLooping());
	}
}
