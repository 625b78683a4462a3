package com.sky.alivewallpapers.paid.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.util.ArrayList;

/**
 * Folders, the video list service's address and the helpers shared by the screens.
 */
public class Utils {

	/** The downloaded videos; paths are joined to it by plain concatenation. */
	public static String VIDEOS_LIBRARY_PATH = Environment.getExternalStorageDirectory() + "/AliveWallpapers/videos/";
	public static String THUMBS_LIBRARY_PATH = Environment.getExternalStorageDirectory() + "/AliveWallpapers/thumbs/";

	/** Base URL of the video list service, ending in "/": the stand-in in stubs/ on this machine. */
	public static String VIDEOS_JSON_URL = "http://localhost:8080/";

	public static boolean ISFREE;

	public static ArrayList<String> activeVideosListOnServer = new ArrayList<String>();
	public static ArrayList<String> inActiveVideosListOnServer = new ArrayList<String>();

	/** The screen's larger side in pixels. */
	public static int deviceResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	public static boolean checkInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static void showDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}
}
