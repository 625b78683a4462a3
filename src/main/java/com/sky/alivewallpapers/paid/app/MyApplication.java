package com.sky.alivewallpapers.paid.app;

import android.app.Application;

/**
 * The application class named in the manifest.
 */
public class MyApplication extends Application {

	/** This is the paid build, not the free one. */
	public boolean getIsFreeResult() {
		return false;
	}

	/** Not a test install: 0 leaves every check of the screens in force. */
	public int getTest() {
		return 0;
	}
}
