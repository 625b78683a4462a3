package com.sky.alivewallpapers.paid;

import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.sky.alivewallpapers.paid.preferences.PreferenceConnector;

/**
 * The live wallpaper: plays, looped, the video whose full path is stored under "KEY", pauses
 * while hidden and plays a newly chosen video when it is shown again. Without a stored path, or
 * with a file that cannot be played, it shows nothing.
 */
public class VideoLiveWallpaper extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new VideoEngine();
	}

	class VideoEngine extends Engine {

		private MediaPlayer mediaPlayer;
		private SurfaceHolder surfaceHolder;
		private String playingPath;

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			surfaceHolder = holder;
			mPlayStoredVideo();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (surfaceHolder == null)
				return;
			if (!visible) {
				if (mediaPlayer != null && mediaPlayer.isPlaying())
					mediaPlayer.pause();
			} else if (!TextUtils.equals(playingPath, PreferenceConnector.readString(VideoLiveWallpaper.this, "KEY", null))) {
				mPlayStoredVideo();
			} else if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			surfaceHolder = null;
			mRelease();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mRelease();
		}

		private void mPlayStoredVideo() {
			mRelease();
			playingPath = PreferenceConnector.readString(VideoLiveWallpaper.this, "KEY", null);
			if (playingPath == null)
				return;
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setSurface(surfaceHolder.getSurface());
				mediaPlayer.setDataSource(playingPath);
				mediaPlayer.setLooping(true);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				mRelease();
			}
		}

		private void mRelease() {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
}
