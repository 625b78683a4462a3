/*
 * Lists the files in the video library folder as rows showing a display name and a thumbnail, and
 * on a tap stores the chosen file's path in shared preferences under "KEY" and closes. onCreate
 * sets window flags, makes sure the video and thumbnail folders exist, reads their file names into
 * two arrays and then attaches the adapter. The adapter and the click handler both index those
 * arrays by row position, so the arrays must be filled before the list is attached. Thumbnails are
 * matched to videos by display name.
 */
package com.sky.alivewallpapers.paid.videoslist;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sky.alivewallpapers.paid.R;
import com.sky.alivewallpapers.paid.VideoLiveWallpaper;
import com.sky.alivewallpapers.paid.preferences.PreferenceConnector;
import com.sky.alivewallpapers.paid.utils.Utils;

import java.io.File;
import java.util.Arrays;

public class ExistingVideosList extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener{

    ListView listView;

    int listItemPosition = 0;
	VideoLiveWallpaper videoLiveWallpaper_Obj;

    public static String TAG = "VideoSettings";
    ImageView imageViewVideoThumbs;

    CustomSDCardAdapter customSDCardAdapter ;

    File videoFolderPathInSDCard;
    File thumbsFolderPathInSDCard;

    String[] videoNameInArrayFromSDCard;
    String[] thumbsNameInArrayFromSDCard;

    /**
     * Display name of the row currently being bound; each getView call overwrites it and reads it
     * straight back.
     */
    String tempName;



    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.settings);

        mClearKeepScreenOnAndDismissKeyguard();
		videoLiveWallpaper_Obj = new VideoLiveWallpaper();

        imageViewVideoThumbs = findViewById(R.id.video_thumb);

        // The adapter only reads the name arrays when the list asks for rows, so creating it
        // before they are filled works as long as it is attached afterwards.
        customSDCardAdapter = new CustomSDCardAdapter(ExistingVideosList.this);

        videoFolderPathInSDCard = new File(Utils.VIDEOS_LIBRARY_PATH);


        // Must run before mSetListView, because getCount dereferences the video name array.
        mCreateDirectories();
        
        
        mSetListView();


    }

	private void mSetListView() {
		
		listView = getListView();
        getListView().setDivider(null);
        listView.setTextFilterEnabled(true);
        setListAdapter(customSDCardAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemPosition = position;
                // The stored value is the library path concatenated with the raw file name, suffix
                // included; a row for "sea.dll" stores VIDEOS_LIBRARY_PATH + "sea.dll".
                PreferenceConnector.writeString(ExistingVideosList.this, "KEY", Utils.VIDEOS_LIBRARY_PATH + videoNameInArrayFromSDCard[position]);
                finish();
            }
        });
		
	}

	private void mCreateDirectories() {
		if (!videoFolderPathInSDCard.exists()) {
            videoFolderPathInSDCard.mkdirs();
		}
        // Rows follow the order this array comes back in, and a tapped position indexes straight
        // into it. A folder that can't be read gives no rows.
        videoNameInArrayFromSDCard = videoFolderPathInSDCard.list();
        if (videoNameInArrayFromSDCard == null)
            videoNameInArrayFromSDCard = new String[0];

        thumbsFolderPathInSDCard = new File(Utils.THUMBS_LIBRARY_PATH);

        if(!thumbsFolderPathInSDCard.exists()){
            thumbsFolderPathInSDCard.mkdirs();
        }
        // Thumbnail names are read once here, so a thumbnail added later only appears when the
        // activity is created again.
        thumbsNameInArrayFromSDCard = thumbsFolderPathInSDCard.list();
        if (thumbsNameInArrayFromSDCard == null)
            thumbsNameInArrayFromSDCard = new String[0];
	}

	

    
    public class CustomSDCardAdapter extends BaseAdapter {

        LayoutInflater inflater;

        CustomSDCardAdapter( Context context ){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return videoNameInArrayFromSDCard.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position itself, not the file name.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;

            // A recycled row already carries its ViewHolder in its tag, so the views are looked up
            // only when a row is first inflated.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listrowsd, null);
                viewHolder.name = convertView.findViewById(R.id.vedioName);
                viewHolder.thumbnail = convertView.findViewById(R.id.thumbId);
                convertView.setTag(viewHolder);

            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Display name is the file name without its ".dll" suffix
            if(videoNameInArrayFromSDCard[position].contains(".dll")){
               // The name is cut at the last ".dll", and anything after it is dropped too: for
               // "a.dll.mp4", lastIndexOf gives 1 and substring(0, 1) gives "a".
               tempName = videoNameInArrayFromSDCard[position].substring(0, videoNameInArrayFromSDCard[position].lastIndexOf(".dll"));
            }else{
                tempName = videoNameInArrayFromSDCard[position];
            }

            viewHolder.name.setText(tempName);
            // The thumbnail is looked up by the stripped name, so a video "sea.dll" pairs with a
            // thumbnail file named exactly "sea".
            viewHolder.thumbnail.setImageBitmap(getBitmap(tempName));
            
            
            return convertView;	
        	
	        
	    }

        class ViewHolder{

            ImageView thumbnail;
            TextView name;
        }


        private Bitmap getBitmap(String vname){
            Bitmap bitmap = null;

            // This is an exact, case-sensitive scan of the names read at startup, and it is
            // repeated each time a row is bound.
            if( Arrays.asList(thumbsNameInArrayFromSDCard).contains(vname) ){

                // trim is applied only when the path is built, so a name with surrounding spaces
                // must already match a listed thumbnail name exactly.
                bitmap = BitmapFactory.decodeFile(new File(thumbsFolderPathInSDCard + "/"+vname.trim()).getAbsolutePath());
            }
            else{
                // Rows without a matching thumbnail get the stub drawable, which is decoded again
                // on each bind.
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stub);
            }
            return bitmap;
        }
        
		
	}

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The null check guards against a missing preferences object before unregistering.
        if(getPreferenceManager().getSharedPreferences() != null)
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){

    }

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
	}


	@Override
	public void onBackPressed() {
		// Going back closes the list without writing the preference, so the previously stored
		// selection stays in place.
		finish();
	}


    // Drops the keep-screen-on flag and lets the window dismiss the keyguard
    private void mClearKeepScreenOnAndDismissKeyguard(){

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    }

}
