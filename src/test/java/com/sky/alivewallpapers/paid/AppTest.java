package com.sky.alivewallpapers.paid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.alivewallpapers.paid.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import videoserver.VideoListServer;

/**
 * Starts the app from its settings screen against the video server stand-in on a folder of its own,
 * with empty videos and thumbs folders.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected static final File THUMB = new File("stubs/sample/ocean.png");

	protected File serverFolder, videos, thumbs;
	protected HttpServer server;

	@Before
	public void startServer() throws IOException {
		serverFolder = tmp.newFolder("server");
		videos = new File(tmp.getRoot(), "videos");
		thumbs = new File(tmp.getRoot(), "thumbs");
		Utils.VIDEOS_LIBRARY_PATH = videos.getPath() + "/";
		Utils.THUMBS_LIBRARY_PATH = thumbs.getPath() + "/";
		server = VideoListServer.start(serverFolder, 0);
		Utils.VIDEOS_JSON_URL = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Puts NAME.mp4, holding its name, on the server, and a 32 pixel NAME.png when withThumb. */
	protected void serve(String name, boolean withThumb) throws IOException {
		Files.writeString(new File(serverFolder, name + ".mp4").toPath(), name);
		if (withThumb)
			Files.copy(THUMB.toPath(), new File(serverFolder, name + ".png").toPath());
	}

	/** Opens the settings screen as the launcher does and taps its entry at position. */
	protected static VideoWallpaperSettings tapSettingsEntry(int position) {
		VideoWallpaperSettings settings = Robolectric.setupActivity(VideoWallpaperSettings.class);
		shadowOf(settings.getListView()).performItemClick(position);
		return settings;
	}

	/** Starts the activity that the settings screen started. */
	protected static <T extends PreferenceActivity> T startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static String rowName(ListView rows, int position) {
		View row = rows.getAdapter().getView(position, null, rows);
		return ((TextView) row.findViewById(R.id.vedioName)).getText().toString();
	}

	/** 32 for the thumbnails served here, 64 for R.drawable.stub. */
	protected static int rowThumbWidth(ListView rows, int position) {
		View row = rows.getAdapter().getView(position, null, rows);
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbId)).getDrawable()).getBitmap().getWidth();
	}

	/** Lets the app's background tasks run until done holds. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
