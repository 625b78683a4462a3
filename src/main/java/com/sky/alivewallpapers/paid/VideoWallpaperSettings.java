package com.sky.alivewallpapers.paid;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;

import com.sky.alivewallpapers.paid.downloadallvideos.DownloadAllVideos;

/**
 * The wallpaper's settings screen and the launcher entry. The first two entries open their
 * screens through the intents in res/xml/wallpaper_settings.xml; the third downloads all videos.
 */
public class VideoWallpaperSettings extends PreferenceActivity implements OnPreferenceClickListener {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.wallpaper_settings);
		findPreference("download_all_videos").setOnPreferenceClickListener(this);
	}

	public boolean onPreferenceClick(Preference preference) {
		new DownloadAllVideos(this);
		return true;
	}
}
