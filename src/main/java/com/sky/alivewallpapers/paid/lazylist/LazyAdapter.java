package com.sky.alivewallpapers.paid.lazylist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.alivewallpapers.paid.R;
import com.sky.alivewallpapers.paid.log.VideoLog;
import com.sky.alivewallpapers.paid.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of the server's video list: the name without ".dll" and the thumbnail saved under that
 * name in the thumbs folder, decoded when its row is shown, else R.drawable.stub. The rows scale
 * by density, so deviceResolution is not needed here.
 */
public class LazyAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<VideoLog> data;
	private LayoutInflater inflater;

	public LazyAdapter(Activity a, int deviceResolution, ArrayList<VideoLog> d) {
		activity = a;
		data = d;
		inflater = LayoutInflater.from(a);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = inflater.inflate(R.layout.listrowsd, null);
		TextView name = view.findViewById(R.id.vedioName);
		ImageView thumbnail = view.findViewById(R.id.thumbId);

		String videoName = data.get(position).getVideoName();
		if (videoName.endsWith(".dll"))
			videoName = videoName.substring(0, videoName.length() - ".dll".length());
		name.setText(videoName);
		thumbnail.setImageBitmap(mGetThumb(videoName));
		return view;
	}

	private Bitmap mGetThumb(String videoName) {
		File thumb = new File(Utils.THUMBS_LIBRARY_PATH, videoName);
		Bitmap bitmap = thumb.exists() ? BitmapFactory.decodeFile(thumb.getAbsolutePath()) : null;
		return bitmap != null ? bitmap : BitmapFactory.decodeResource(activity.getResources(), R.drawable.stub);
	}
}
