/*
 * Fetches the server's video list, counts how many of its active videos the local library folder
 * already holds, and downloads the missing ones behind a progress dialog. The constructor creates
 * the folder and launches CountVideosAsyncTask. That task's onPostExecute shows a "done" dialog,
 * shows an "interrupted" dialog, or starts AsyncParseJson. AsyncParseJson fetches the list again,
 * saves each thumbnail, stores active names in the database and calls downloadAllVideos for active
 * videos found in the folder under neither name. Both tasks share the outer fields, so
 * AsyncParseJson depends on the names and totals the count task filled in.
 */
package com.sky.alivewallpapers.paid.downloadallvideos;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.sky.alivewallpapers.paid.R;
import com.sky.alivewallpapers.paid.VideoWallpaperSettings;
import com.sky.alivewallpapers.paid.database.Database;
import com.sky.alivewallpapers.paid.log.VideoLog;
import com.sky.alivewallpapers.paid.thumbstore.ThumbsStore;
import com.sky.alivewallpapers.paid.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the active videos listed by the server into Utils.VIDEOS_LIBRARY_PATH. The constructor
 * creates that folder and starts CountVideosAsyncTask. If the folder holds fewer of the active server
 * videos than there are, AsyncParseJson then fetches the missing ones.
 */
public class DownloadAllVideos {

	/**
	 * Hold the record currently being parsed; each JSON row overwrites them, so downloads and the
	 * Cancel button act on the last parsed row.
	 */
	String thumbLink, videoFileName;
	String isActive;
	/**
	 * Read only by AsyncParseJson, while the field below is read only by CountVideosAsyncTask;
	 * both are chosen by the same resolution threshold.
	 */
	String typeOfVideoSmallOrLarge = "";
	private String typeOfVideoSmallOrLargeOrXLarge;
	/**
	 * noOfVideosOnServer stays 0 when the count response is empty; noOfVideosInSdcard is recounted
	 * after each task and before each download check.
	 */
	private int noOfVideosOnServer, noOfVideosInSdcard;
	VideoWallpaperSettings mBaseContext;
	int deviceResolution;
	File videoFolderPathInSDCard;
	private ProgressDialog mProgressDialog;
	/**
	 * Percent of the current file written so far, read by onProgressUpdate to decide whether a
	 * partial file is deleted.
	 */
	private int fileProgressInPercent = 0, downloadedFilesCount;
	String videoURL;
	CountVideosAsyncTask mCountVideosAsyncTask;
	AsyncParseJson asyncParseJson;
	/**
	 * Shared by the network helpers of both tasks; response keeps only what was cut from the last
	 * line read.
	 */
	String response = null, line = null;
	URLConnection urlConnection = null;
	BufferedReader in = null;
	URL url = null;
	String video_name, videoName, videoLink;
	VideoLog videoLog;
	ArrayList<VideoLog> arrayListTypeOfVideoLog;
	int count_free_videos_on_server = 0;
	/**
	 * Names as the server sends them, without the ".dll" suffix, so the folder count checks both
	 * forms.
	 */
	ArrayList<String> freeVideosNamesOnServer = new ArrayList<String>();

	/**
	 * The settings activity is needed because dialogs, toasts, resources and runOnUiThread all go
	 * through it; the resolution is read once here.
	 */
	public DownloadAllVideos(VideoWallpaperSettings baseContext) {
		mBaseContext = baseContext;
		arrayListTypeOfVideoLog = new ArrayList<VideoLog>();
		deviceResolution = Utils.deviceResolution(mBaseContext);
		// The folder is created before counting starts so that later listings and downloads target
		// an existing directory.
		mCreateDirectories();
		mCountVideosOnServer();
	}

	private void mCountVideosOnServer() {
		mCountVideosAsyncTask = new CountVideosAsyncTask();
		mCountVideosAsyncTask.execute();
	}

	private void mShowMySmallToast(String str) {
		Toast.makeText(mBaseContext, str, 1000).show();
	}

	private void mCreateDirectories() {
		videoFolderPathInSDCard = new File(Utils.VIDEOS_LIBRARY_PATH);
		if (!videoFolderPathInSDCard.exists()) {
			videoFolderPathInSDCard.mkdirs();
		}
	}

	private void mAsyncParseJson() {
		asyncParseJson = new AsyncParseJson();
		asyncParseJson.execute();
	}

	/**
	 * Returns the file only when its canonical path lies under the folder's canonical path plus a
	 * separator; "a.dll" resolves inside and is returned, "../a.dll" resolves outside and gives
	 * null, as does an IOException. The added separator keeps a sibling such as "library2" from
	 * passing a prefix check against "library".
	 */
	private static File mVideoFile(File folder, String fileName) {
		File file = new File(folder, fileName);
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			if (file.getCanonicalPath().startsWith(base)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A rejected name is skipped without error, and the result of delete is not checked.
	 */
	private static void mDeleteVideoFile(File folder, String fileName) {
		File file = mVideoFile(folder, fileName);
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * Counts the active server videos found in listOfFiles under either name, so other files in the
	 * folder are not taken for them. A folder that can't be read holds none.
	 */
	private int mCountFreeVideosInSdcard(String[] listOfFiles) {
		int count = 0;
		if (listOfFiles == null)
			return count;
		for (String name : freeVideosNamesOnServer) {
			// A name present both with and without ".dll" is counted once because of the ||, so
			// the result never exceeds the number of active server names.
			if (Arrays.asList(listOfFiles).contains(name)
					|| Arrays.asList(listOfFiles).contains(name + ".dll"))
				count++;
		}
		return count;
	}

	@SuppressWarnings("resource")
	public void downloadAllVideos(String download_file_url, String fileName) {
		try {
			File outputFile = mVideoFile(new File(Utils.VIDEOS_LIBRARY_PATH),
					fileName);
			if (outputFile == null) {
				throw new IOException("Invalid file name: " + fileName);
			}
			URL url = new URL(download_file_url);
			URLConnection connection = url.openConnection();
			connection.connect();

			// Recreated here in case the folder was removed after the constructor ran.
			File fileFolderPathInSDCard = new File(Utils.VIDEOS_LIBRARY_PATH);
			if (!fileFolderPathInSDCard.exists()) {
				fileFolderPathInSDCard.mkdirs();
			}

			int lengthOfFile = connection.getContentLength();

			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(outputFile);
			byte data[] = new byte[1024 * 5];
			long total = 0;
			int count;
			Log.d("noOfVideosOnServer----PPPPPPPP----",
					noOfVideosOnServer + "");

			Log.d("noOfVideosInSdcard----PPPPPPPP----",
					noOfVideosInSdcard + "");

			while ((count = input.read(data)) != -1) {
				total += count;

				// Byte progress of this file, e.g. 2560 of 10240 bytes gives 25.
				mProgressDialog.setProgress((int) (total * 100 / lengthOfFile));

				// File progress uses the count taken before this download started, e.g. 3 of 12
				// videos gives 25.
				mProgressDialog
						.setSecondaryProgress((noOfVideosInSdcard * 100)
								/ noOfVideosOnServer);
				fileProgressInPercent = (int) (total * 100 / lengthOfFile);
				// Reaches 100 only on the chunk that completes the file when the server reports
				// its length.
				if (fileProgressInPercent == 100) {
					downloadedFilesCount++;
				}
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure removes the partial file so the next folder count does not take it for a
			// finished video.
			mDeleteVideoFile(new File(Utils.VIDEOS_LIBRARY_PATH), fileName);
		}

	}

	/**
	 * Fetches the list once behind a spinner; cancelling the dialog cancels the task, and
	 * AsyncTask then skips onPostExecute.
	 */
	public class CountVideosAsyncTask extends AsyncTask<String, String, String> {
		private ProgressDialog _progressDialog;
		/**
		 * Set when any step of the request or parse throws, and reported as an interrupted
		 * download.
		 */
		private boolean isCountFailed = false;

		/**
		 * Before starting background thread Show Progress Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			_progressDialog = new ProgressDialog(mBaseContext);
			_progressDialog.setMessage("Loading...");
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mCountVideosAsyncTask.cancel(true);
				}
			});
			_progressDialog.show();
		}

		/**
		 * Counting the free videos available on the server
		 * */
		protected String doInBackground(String... args) {
			// Order matters: the size type feeds the URL, the URL feeds the request, and the
			// response feeds the parse.
			try {
				mGetDeviceType();
				mGetFinalUrl();
				mGetResponseFromServer();
				mParseResponse();
			} catch (Exception e) {
				e.printStackTrace();
				isCountFailed = true;
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog *
		 * **/

		protected void onPostExecute(String file_url) {
			// dismiss the dialog after counting the videos
			super.onPostExecute(file_url);
			if (_progressDialog != null && _progressDialog.isShowing()) {
				_progressDialog.dismiss();
			}

			// Only the active server videos in the folder count.
			noOfVideosInSdcard = mCountFreeVideosInSdcard(videoFolderPathInSDCard.list());
			Log.i("noOfVideosInSdcard", noOfVideosInSdcard + "");

			// A failed request or parse is reported as an interrupted download.
			if (isCountFailed) {
				Utils.showDialog(mBaseContext, "Download Interrupted",
						"All videos download interrupted.");
			} else if (noOfVideosInSdcard >= noOfVideosOnServer) {
				Utils.showDialog(mBaseContext, "Info",
						"All free videos have been downloaded.");
			} else {
				// Started from the UI thread here, so AsyncParseJson's onPreExecute can build its
				// dialog.
				try {
					mAsyncParseJson();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Expects an object holding a "Table" array whose rows all carry the four keys; a missing
		 * key throws and marks the count as failed. Only IsActive equal to "True", ignoring case,
		 * counts: 5 rows with 3 active give 3.
		 */
		private void mParseResponse() throws JSONException {
			if (response != null && !response.equals("")) {
				JSONArray jsonArray = new JSONObject(response)
						.getJSONArray("Table");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					videoName = jsonObject.getString("VideoName");
					videoLink = jsonObject.getString("VideoLink");
					thumbLink = jsonObject.getString("ThumbnailLink");
					isActive = jsonObject.getString("IsActive");

					if (isActive.equalsIgnoreCase("True")) {
						count_free_videos_on_server++;
						freeVideosNamesOnServer.add(videoName);
					}
				}
				noOfVideosOnServer = count_free_videos_on_server;
			}
		}

		/**
		 * Each line read overwrites response; a line lacking "{" or the closing element makes
		 * substring throw, which the caller records as a failed count.
		 */
		private void mGetResponseFromServer() throws IOException {
			urlConnection = url.openConnection();
			in = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			// the JSON payload is wrapped inside the service's XML result element
			while ((line = in.readLine()) != null) {
				response = line.substring(line.indexOf("{"),
						line.lastIndexOf("</GetVideosListResult>"));
			}
			in.close();
		}

		private void mGetFinalUrl() throws MalformedURLException {
			// The list URL is the base address, the size type and two fixed path segments.
			url = new URL(Utils.VIDEOS_JSON_URL
					+ typeOfVideoSmallOrLargeOrXLarge + "/" + "yes" + "/" + "YOUR_SERVICE_PASSWORD");
		}

		private void mGetDeviceType() {

			// Resolutions up to and including 1500 request the small list, anything higher the
			// large one.
			if (deviceResolution <= 1500) {
				typeOfVideoSmallOrLargeOrXLarge = "small";
			} else {
				typeOfVideoSmallOrLargeOrXLarge = "large";
			}
		}
	}

	/**
	 * Downloads behind a horizontal progress dialog; both the back key and the Cancel button call
	 * cancel(true), which the parse loop checks after each record.
	 */
	public class AsyncParseJson extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mSetProgressDialog();
		}

		private void mSetProgressDialog() {
			mProgressDialog = new ProgressDialog(mBaseContext);
			mProgressDialog.setMessage("Downloading...");
			mProgressDialog.setProgressDrawable(mBaseContext.getResources()
					.getDrawable(R.drawable.greenprogress));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setProgress(0);

			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					asyncParseJson.cancel(true);
				}
			});

			mProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					asyncParseJson.cancel(true);
					// Removes the file of the record parsed most recently, which is the one being
					// downloaded if a download is running.
					mDeleteVideoFile(videoFolderPathInSDCard, videoName + ".dll");
					mShowMySmallToast("Download Interrupted");

				}
			});

			mProgressDialog.setCanceledOnTouchOutside(false);

			// show the progress dialog
			mProgressDialog.show();
		}

		/**
		 * Getting All Videos from URL
		 * */
		protected String doInBackground(String... args) {
			// Errors are only logged, so onPostExecute still recounts the folder and reports the
			// outcome.
			try {
				mCalculateVideoType();
				mMakeFinalUrl();
				mGetResponseFromService();

				mParseResponse();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public void onProgressUpdate(String... str) {
			super.onProgressUpdate(str);
			// Deletes the current record's file unless its last computed progress reached 100.
			if (fileProgressInPercent != 100) {
				mDeleteVideoFile(new File(Utils.VIDEOS_LIBRARY_PATH), videoName + ".dll");
			}
		}

		/**
		 * After completing background task Dismiss the progress dialog *
		 * **/
		@Override
		protected void onPostExecute(String result) {
			// dismiss the progress dialog after getting all active videos
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Recounted here because files may have been added or deleted during the downloads.
			noOfVideosInSdcard = mCountFreeVideosInSdcard(videoFolderPathInSDCard.list());
			// Complete only when every active server video is in the folder.
			if (noOfVideosInSdcard == noOfVideosOnServer) {
				Utils.showDialog(mBaseContext, "Download Complete",
						"All videos downloaded sucessfully.");
			} else {
				Utils.showDialog(mBaseContext, "Download Interrupted",
						"All videos download interrupted.");
			}
		}

		private void mGetResponseFromService() throws IOException {
			urlConnection = url.openConnection();
			in = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			// the JSON payload is wrapped inside the service's XML result element
			while ((line = in.readLine()) != null) {
				response = line.substring(line.indexOf("{"),
						line.lastIndexOf("</GetVideosListResult>"));
			}
			in.close();
		}

		private void mParseResponse() throws JSONException {
			// Every row, active or not, gets its thumbnail saved and a VideoLog added under its
			// ".dll" name; only active rows reach the database.
			JSONArray jsonArray = new JSONObject(response).getJSONArray("Table");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				videoName = jsonObject.getString("VideoName");
				videoLink = jsonObject.getString("VideoLink");
				thumbLink = jsonObject.getString("ThumbnailLink");
				isActive = jsonObject.getString("IsActive");

				mSaveThumbsInToSDCard();

				if (isActive.equalsIgnoreCase("True")) {
					mSaveFreeVideosNameInToDatabase(videoName + ".dll");
				}
				videoLog = new VideoLog();
				videoLog.setVideoName(videoName + ".dll");
				videoLog.setVideoLink(videoLink);
				videoLog.setThumbLink(thumbLink);
				videoLog.setIsActive(isActive);
				arrayListTypeOfVideoLog.add(videoLog);

				try {
					mCheckAndGoForDownload();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Checked after the record's download returns, so cancelling stops between files
				// and removes the current one.
				if (isCancelled()) {
					mDeleteVideoFile(videoFolderPathInSDCard, videoName + ".dll");
					break;
				}
			}
		}

		/**
		 * Recounts the folder before each record, then downloads only an active video found under
		 * neither name; with no connection a toast is shown and the record is skipped.
		 */
		private void mCheckAndGoForDownload() {
			String[] listOfFiles = videoFolderPathInSDCard.list();
			noOfVideosInSdcard = mCountFreeVideosInSdcard(listOfFiles);
			if (Utils.checkInternet(mBaseContext)) {
				if (isActive.equalsIgnoreCase("true")
						&& !Arrays.asList(listOfFiles).contains(videoName)
						&& !Arrays.asList(listOfFiles).contains(
								videoName + ".dll")) {
					downloadAllVideos(videoLink, videoName + ".dll");
				}
			} else {
				mShowLongToast("No Network Connection");
			}
		}

		// Called from the background loop, so the toast is shown on the UI thread.
		private void mShowLongToast(final String str) {
			mBaseContext.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mBaseContext, str, Toast.LENGTH_LONG).show();
				}
			});
		}

		private void mSaveThumbsInToSDCard() {
			// SaveThumbIntoSDcard takes no arguments, so the link and name are passed through
			// these static fields just before the call.
			ThumbsStore.thumbURL = thumbLink;
			ThumbsStore.thumbName = videoName;
			ThumbsStore.SaveThumbIntoSDcard();
		}

		private void mMakeFinalUrl() throws MalformedURLException {
			url = new URL(Utils.VIDEOS_JSON_URL + typeOfVideoSmallOrLarge + "/"
					+ "yes" + "/" + "YOUR_SERVICE_PASSWORD");
		}

		private void mCalculateVideoType() {
			// Uses the same threshold as the count task so both requests ask for the same list.
			if (deviceResolution <= 1500) {
				typeOfVideoSmallOrLarge = "small";
			} else {
				typeOfVideoSmallOrLarge = "large";
			}
		}

	}

	/**
	 * Scans every stored title comparing column 1 without case and inserts only when none matches,
	 * so "Sea.dll" already stored blocks "sea.dll"; the cursor and database are closed after the
	 * insert.
	 */
	public void mSaveFreeVideosNameInToDatabase(String video_name) {
		boolean isRecordAlreadyExist = false;
		Database mDatabase = new Database(mBaseContext);
		mDatabase.open();
		Cursor cursor = mDatabase.getAllTitles();
		while (cursor.moveToNext()) {
			if (cursor.getString(1).equalsIgnoreCase(video_name)) {
				isRecordAlreadyExist = true;
				break;
			} else {
				isRecordAlreadyExist = false;
			}
		}

		if (!isRecordAlreadyExist) {
			mDatabase.insert(video_name);
		}
		cursor.close();
		mDatabase.close();
	}

}
