/*
 * Fetches a JSON list of wallpaper videos from a server, shows it in a list, and on a tap either
 * selects a video already in the library folder or downloads it first. onCreate runs
 * initializeObjects and then getListOfVideos, which starts AsyncParseJson when online. That task
 * picks a size segment, builds the URL, reads and trims the response, and parses it into
 * arrayListTypeOfVideoLog, the static active and inactive lists in Utils, the database and
 * thumbnail files. A tap goes through onItemClick to mDownloadOrSetVideoWallpaper, which either
 * writes the "KEY" preference and finishes or hands videoURL and videoFileName to
 * AsyncToDownloadVideos. The two tasks and the tap handlers talk only through the activity's
 * shared fields.
 */
package com.sky.alivewallpapers.paid.videoslist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sky.alivewallpapers.paid.R;
import com.sky.alivewallpapers.paid.app.MyApplication;
import com.sky.alivewallpapers.paid.database.Database;
import com.sky.alivewallpapers.paid.lazylist.LazyAdapter;
import com.sky.alivewallpapers.paid.log.VideoLog;
import com.sky.alivewallpapers.paid.preferences.PreferenceConnector;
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
 * Taps on list rows arrive in onItemClick because mSetLazyAdapter registers this activity as the
 * listener; the shared-preference callback has an empty body.
 */
public class VideosListFromServer extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnItemClickListener{
	
	AsyncParseJson asyncParseJson;

	AsyncToDownloadVideos asyncToDownloadVideos_Obj;
	int deviceResolution;
	TextView empty;
	Intent intent;
	LazyAdapter lazyAdapter;
	ListView listView;
	RelativeLayout parentLinearLayout;
	private ProgressDialog progressDialog;
	String thumbLink;
	/**
	 * Empty until mGetDeviceType sets it inside AsyncParseJson, so mGetFinalUrl must run after
	 * that step.
	 */
	String typeOfVideoSmallOrLargeOrXLarge = "";
	/**
	 * Only ever appended to by mParseResponse; its positions match the adapter rows, which is why
	 * onItemClick can index it by the tapped position.
	 */
	ArrayList<VideoLog> arrayListTypeOfVideoLog = new ArrayList<VideoLog>();
	File videoFolderPathInSDCard;
	String videoFileName;
	String videoLink;
	String videoName;
	String videoURL;
	String isActive;
	
	String[] sdCardFileNames;
	String isactive;
	String video_name;
	
	/**
	 * Written by the download loop and read in onPostExecute; starting at 0 means a download that
	 * reads no bytes counts as incomplete.
	 */
	int countPercentDownload = 0;
	/**
	 * Holds the previous "KEY" selection so a failed download can write it back.
	 */
	String currentVideoUri = "";
	String currentVideoName = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		
		// clear the keep-screen-on flag and dismiss the keyguard
		mClearKeepScreenOnAndDismissKeyguard();

		initializeObjects();
		
		getListOfVideos();
		
		
		
	}
	
	
	/**
	 * Any orientation other than landscape or portrait leaves the current background unchanged.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			parentLinearLayout.setBackgroundResource(R.drawable.menu_bg_land);
		}
		
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			parentLinearLayout.setBackgroundResource(R.drawable.menu_bg_port);
		}
	}
	
/**
 * Must run before getListOfVideos, because the task's callbacks use empty, listView and
 * deviceResolution set here.
 */
private void initializeObjects() {
		
		parentLinearLayout = findViewById(R.id.parentLinearLayout);
		parentLinearLayout.setBackgroundResource(R.drawable.menu_bg_port);
		
		empty = findViewById(R.id.empty);

		MyApplication mApplication = ((MyApplication) getApplicationContext());
		// Copies the application's free flag into a static field of Utils so other code can read
		// it without the application object.
		Utils.ISFREE = mApplication.getIsFreeResult();

		deviceResolution=Utils.deviceResolution(this);
		
		videoFolderPathInSDCard = new File(Utils.VIDEOS_LIBRARY_PATH);

		// PreferenceActivity is a ListActivity, so this needs the list_view layout to hold a
		// ListView with the standard list id.
		listView = getListView(); 
		getListView().setDivider(null); // Remove Divider line
	}
	
	
	
	
	/**
	 * When offline only a toast is shown; no task runs, the list gets no adapter and the empty
	 * view is not shown.
	 */
	private void getListOfVideos() {
		
		try {
			if(!Utils.checkInternet(getBaseContext())){

				showLongToast("No Network Connection.Set wallpaper from existing videos.");
			}
			else{
				asyncParseJson = new AsyncParseJson();
				asyncParseJson.execute();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private Intent getIntent(VideosListFromServer videosListFromServer,Class<?> mClass) {
		return new Intent(videosListFromServer,mClass);
	}
	
	@SuppressWarnings("unused")
	private void showLongToast(String message) {
		Toast.makeText(this , message, Toast.LENGTH_LONG).show();
	}

	private void showSmallToast(String message) {
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
	}
	private void mClearKeepScreenOnAndDismissKeyguard() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	protected void onDestroy() {
		if(getPreferenceManager().getSharedPreferences() != null)
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		try{
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		catch(NullPointerException e){e.printStackTrace();}
	}
	public void onBackPressed() {

		super.onBackPressed();
		finish();
	}
	private void mClearKeepScreenOn() {
		getWindow().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);							
	}
	/**
	 * Runs its four background steps in a fixed order; an exception at any step skips the later
	 * steps, but onPostExecute still builds the adapter from whatever entries were added before
	 * it.
	 */
	public class AsyncParseJson extends AsyncTask<String, String, String> {
		
		private ProgressDialog _progressDialog;
		protected void onPreExecute() {
			super.onPreExecute();
			mClearKeepScreenOn();
			mSetProgressDialog();
		}
		private void mSetProgressDialog() {

			_progressDialog = new ProgressDialog(VideosListFromServer.this);
			_progressDialog.setMessage("Loading...");
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling only reveals the empty view; the background task keeps running and later
			// still fills the list.
			_progressDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					empty.setVisibility(View.VISIBLE);
				}
			});
			_progressDialog.show();
		}


		@Override
		protected String doInBackground(String... params) {
			try {
				

				mGetDeviceType();
				mGetFinalUrl();
				mGetResponseFromServer();
				mParseResponse(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (_progressDialog.isShowing() && _progressDialog!=null) {
				_progressDialog.dismiss();
			}
			
			mSetLazyAdapter();

			// Decided after the adapter is set, so a failed or empty fetch shows the empty view
			// over an empty list.
			if(arrayListTypeOfVideoLog.size()==0){
				
				empty.setVisibility(View.VISIBLE);
			}
			else{
				
				empty.setVisibility(View.INVISIBLE);
			}
	 }
		/**
		 * Each entry's name gets ".dll" appended, for example VideoName "Ocean" becomes
		 * "Ocean.dll" in the list, the active list and the database, while its thumbnail is saved
		 * under plain "Ocean". An IsActive value that is neither "True" nor "False" (any case)
		 * lands in neither Utils list but is still shown.
		 */
		private void mParseResponse() throws JSONException {

			JSONArray jsonArray = new JSONObject(response).getJSONArray("Table");
			
			//clearing objects for Updating RealTime
			Utils.activeVideosListOnServer.clear();
			Utils.inActiveVideosListOnServer.clear();


			//loop till, number of videos present.
			for(int i=0; i<jsonArray.length();i++){
				
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// These go into outer fields rather than locals because mSaveThumbsInToSDCard
				// reads videoName and thumbLink from them.
				videoName = jsonObject.getString("VideoName");
				videoLink = jsonObject.getString("VideoLink");
				thumbLink = jsonObject.getString("ThumbnailLink");
				isActive = jsonObject.getString("IsActive");

				VideoLog videoLog = new VideoLog();
				videoLog.setVideoName(videoName+".dll");
				videoLog.setVideoLink(videoLink);
				videoLog.setThumbLink(thumbLink);
				videoLog.setIsActive(isActive);
				
				arrayListTypeOfVideoLog.add(videoLog);
				
				//maintaining active and inactive video list
				if(isActive.equalsIgnoreCase("True")){
					Utils.activeVideosListOnServer.add(videoName+".dll");
					// Only active videos are recorded in the database; inactive ones are just
					// listed.
					mSaveFreeVideosNameInToDatabase(videoName+".dll");
				}
				else if(isActive.equalsIgnoreCase("False")){
					Utils.inActiveVideosListOnServer.add(videoName+".dll");
				}
				
				// Save thumb into SDCard.
				mSaveThumbsInToSDCard();
				
			}
		}

		/**
		 * Passes its inputs through static fields of ThumbsStore, so they must be set right before
		 * the save call and reflect the current loop entry.
		 */
		private void mSaveThumbsInToSDCard() {
			ThumbsStore.thumbURL = thumbLink;
			ThumbsStore.thumbName = videoName;
			ThumbsStore.SaveThumbIntoSDcard();
		}

		/**
		 * Each line read overwrites response, so only the last line counts. For a line such as
		 * <GetVideosListResult>{"Table":[...]}</GetVideosListResult> the kept text is
		 * {"Table":[...]}. A line missing "{" or the closing tag makes substring throw, which
		 * doInBackground catches.
		 */
		private void mGetResponseFromServer() throws IOException{
			
			urlConnection = url.openConnection();
			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			while ((line = in.readLine()) != null) {
				response = line.substring(line.indexOf("{"), line.lastIndexOf("</GetVideosListResult>")) ;
			}
			in.close();
			
		}

		/**
		 * State shared between the background steps of this task instance.
		 */
		URLConnection urlConnection = null;
		BufferedReader in = null;

		String response = "";
		String line = ""; 		
		URL url=null;

		private void mGetFinalUrl() throws MalformedURLException {

			// With a resolution of 1200 this gives VIDEOS_JSON_URL + "small/yes/" followed by the
			// key segment.
			url = new URL(Utils.VIDEOS_JSON_URL+typeOfVideoSmallOrLargeOrXLarge+"/"+"yes"+"/"+"YOUR_API_KEY"); 
		}

		/**
		 * The threshold is inclusive: a resolution of 1500 gives "small" and 1501 gives "large".
		 */
		private void mGetDeviceType() {
			if (deviceResolution<=1500){
				typeOfVideoSmallOrLargeOrXLarge = "small";
			}
			else{
				typeOfVideoSmallOrLargeOrXLarge = "large";
			}
			
		}
	

		/**
		 * Runs on the UI thread from onPostExecute, after the background parse has finished adding
		 * entries.
		 */
		private void mSetLazyAdapter() {
			lazyAdapter = new LazyAdapter(VideosListFromServer.this,deviceResolution,arrayListTypeOfVideoLog);		//lazy loading
			listView.setAdapter(lazyAdapter);
			listView.setOnItemClickListener(VideosListFromServer.this);
		}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedpreferences,
			String key) {

	}
	
	protected int noOfVideosInSdcard = 0;
	protected int test =0;
	boolean app_installed = false;

	
	/**
	 * Scans every stored title and compares column 1 case-insensitively, so "ocean.dll" matches
	 * "Ocean.dll". It inserts only when no match is found, which keeps repeated fetches from
	 * adding duplicates. It opens and closes the database on each call and is called once per
	 * active entry.
	 */
	public void mSaveFreeVideosNameInToDatabase(String vname){
		boolean status = false;
		Database db = new Database(this); 
		db.open();  			
		Cursor cursor = db.getAllTitles();

		while (cursor.moveToNext()){
			if(cursor.getString(1).equalsIgnoreCase(vname)){ status = true;
			break;
			}else status=false;
		}
		if(status!=true){
			db.insert(vname);
		}
		cursor.close();
		db.close();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		try {
			video_name	=arrayListTypeOfVideoLog.get(position).getVideoName();
			// The folder is created first so that list() below works on an existing directory.
			if(!videoFolderPathInSDCard.exists())
				videoFolderPathInSDCard.mkdirs();
			
			sdCardFileNames=videoFolderPathInSDCard.list();
			isactive= arrayListTypeOfVideoLog.get(position).getIsActive();

			// Before any KEY is stored (a fresh install) the default "/" gives "/", so the tap still
			// goes on.
			currentVideoUri = PreferenceConnector.readString(this, "KEY", "/");
			// The kept name includes the leading slash, for example "/lib/Ocean.dll" gives
			// "/Ocean.dll".
			currentVideoName = currentVideoUri.substring(currentVideoUri.lastIndexOf("/"));

			mDownloadOrSetVideoWallpaper(position);


		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * A video counts as present if the folder holds its name with or without an extra ".dll". A
	 * present and active video is selected at once; everything else, including inactive videos,
	 * goes to the download path.
	 */
	private void mDownloadOrSetVideoWallpaper(int position) {
		if((Arrays.asList(sdCardFileNames).contains(video_name) || Arrays.asList(sdCardFileNames).contains(video_name+".dll"))  && isactive.equalsIgnoreCase("true")){

			PreferenceConnector.writeString(this, "KEY",Utils.VIDEOS_LIBRARY_PATH+video_name);
			finish();
		}
		else{
			videoURL = arrayListTypeOfVideoLog.get(position).getVideoLink();
			videoFileName = arrayListTypeOfVideoLog.get(position).getVideoName();
			try {
				mDownloadHere();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Starts a download only when online, the video is active, it is not already on the card, and
	 * its file name resolves inside the library folder. When online and any of these fail, nothing
	 * happens. When offline it opens ExistingVideosList and closes this screen.
	 */
	private void mDownloadHere() {
		
		if(Utils.checkInternet(getBaseContext())){

			if(isactive.equalsIgnoreCase("true")){

				if((!Arrays.asList(sdCardFileNames).contains(video_name) && !Arrays.asList(sdCardFileNames).contains(video_name+".dll")) && isInVideosFolder(videoFileName)){

					asyncToDownloadVideos_Obj = new AsyncToDownloadVideos();
					asyncToDownloadVideos_Obj.execute();
				}
			}
		}
		else{
			showLongToast("No network connection. Set wallpapers from existing videos.");

			intent = getIntent(this, ExistingVideosList.class);
			startActivity(intent);
			finish();
		}
	}
	/**
	 * Takes the folder file count and the application's test value when the dialog is built, and
	 * marks app_installed by asking the package manager for this package. YES deletes the tapped
	 * video only for dialog 0 and only when the test value is not 1, the app is not installed and
	 * the folder holds more files than there are active server videos. It then opens the store
	 * page or shows an alert. NO applies the same delete rule without the dialog check.
	 */
	private void showDialog(Context baseContext, String title,String message, final int whichDialog) {
		noOfVideosInSdcard = sdCardFileNames.length;
		
		MyApplication mApplication = ((MyApplication) getApplicationContext());
		test = mApplication.getTest();
		PackageManager packageManager = getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which the
			// catch turns into false.
			packageManager.getPackageInfo("com.sky.alivewallpapers.paid", PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(title).setMessage(message)
		.setPositiveButton("YES",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {

				if((test != 1 && !app_installed) && (noOfVideosInSdcard > Utils.activeVideosListOnServer.size()) && whichDialog==0){
					mDeleteThisVideo(video_name);
				}
				if(!app_installed ){

					dialog.cancel();
					downloadProVersion();
				}
				else{
					dialog.cancel();
					Utils.showDialog(VideosListFromServer.this,"Alert","Ace version already installed");						}
			}
			
			private void downloadProVersion() {
				
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+"com.sky.alivewallpapers.paid"));
				startActivity(goToMarket);
			}
		}).setNegativeButton("NO", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				if((test !=1 && !app_installed) && (noOfVideosInSdcard > Utils.activeVideosListOnServer.size())){
					mDeleteThisVideo(video_name);
				}
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Always returns true; the file is removed only when its name resolves inside the library
	 * folder.
	 */
	protected boolean mDeleteThisVideo(String pVideoName) {
		if(!isInVideosFolder(pVideoName))
			return true;
		new File(Utils.VIDEOS_LIBRARY_PATH+pVideoName).delete();
		return true;
	}

	/**
	 * Compares canonical paths, so "Ocean.dll" passes while "../x" resolves outside and fails. The
	 * trailing separator on the prefix stops a sibling such as "/videos2" from matching "/videos".
	 * Null input or an IOException gives false.
	 */
	private boolean isInVideosFolder(String fileName) {
		if(fileName == null)
			return false;
		try {
			String base = new File(Utils.VIDEOS_LIBRARY_PATH).getCanonicalPath();
			String target = new File(base, fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}



	/**
	 * Downloads to the file named by videoFileName from videoURL; both are set by
	 * mDownloadOrSetVideoWallpaper before execute.
	 */
	public class AsyncToDownloadVideos extends AsyncTask<String, String, String> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			mClearKeepScreenOn();

			mSetProgressDialog();
		}
		private void mSetProgressDialog() {
			progressDialog = new ProgressDialog(VideosListFromServer.this);
			progressDialog.setMessage("Downloading...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			// Back-key cancel and the Cancel button do the same thing: cancel the task with
			// interruption and show a toast.
			progressDialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					asyncToDownloadVideos_Obj.cancel(true);
					showSmallToast("Download Interrupted");
				}


			});
			progressDialog.setButton("Cancel",new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					asyncToDownloadVideos_Obj.cancel(true);
					showSmallToast("Download Interrupted");
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		@Override
		protected String doInBackground(String... params) {

			try 
			{
				URL url = new URL(videoURL);
				URLConnection connection = url.openConnection();
				connection.connect();
				File dir = new File(Utils.VIDEOS_LIBRARY_PATH);
				if(!dir.exists())
					dir.mkdirs();
				// Returns -1 when the server sends no length.
				int lengthOfFile = connection.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(new File(dir,videoFileName));

				byte data[] = new byte[5120];

				long total = 0;
				int count; 
				while ((count = input.read(data)) != -1) 
				{
					if(!isCancelled())
					{
						total = total + count;
						// For example 2560 bytes read of 10240 gives 25.
						progressDialog.setProgress((int) (total * 100 / lengthOfFile));
						countPercentDownload = (int) (total * 100 / lengthOfFile);
						output.write(data, 0, count);
					}
					else {

						// On cancellation the partial file is deleted and the loop stops without
						// writing the current chunk.
						new File(dir,videoFileName).delete();
						break;
					}
				}
				// With no length sent the percentage can't be known, so a read to the end is
				// taken as the whole file.
				if (lengthOfFile < 0 && !isCancelled())
					countPercentDownload = 100;
				output.flush();
				output.close();
				input.close();
			} 
			catch (Exception e) 
			{
				// Any failure cancels the dialog, deletes the partial file and writes the previous
				// selection back to "KEY".
				e.printStackTrace();

				if (progressDialog.isShowing() && progressDialog!=null) {

					progressDialog.cancel();
				}
				File dir = new File(Utils.VIDEOS_LIBRARY_PATH);

				new File(dir,videoFileName).delete();

				PreferenceConnector.writeString(VideosListFromServer.this, "KEY", Utils.VIDEOS_LIBRARY_PATH+currentVideoName);

			}

			return null;
		}
		public void onProgressUpdate(String... progress)
		{
			super.onProgressUpdate(progress);
			progressDialog.setProgress(Integer.valueOf(progress[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing() && progressDialog!=null) {


				progressDialog.dismiss();
			}
			// Only an exact 100 (or a read to the end when no length was sent) counts as a full
			// download; any other value deletes the file. A
			// cancelled AsyncTask gets onCancelled instead, so this method and finish() do not run
			// after Cancel.
			if(countPercentDownload== 100){

				PreferenceConnector.writeString(VideosListFromServer.this, "KEY", Utils.VIDEOS_LIBRARY_PATH+video_name);
			
			}else {

				File dir = new File(Utils.VIDEOS_LIBRARY_PATH);
				new File(dir,videoFileName).delete();	
			}
			// Runs whether the download was kept or deleted, returning to the calling screen.
			finish();
		}
	}
}
