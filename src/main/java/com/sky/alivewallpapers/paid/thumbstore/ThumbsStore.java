package com.sky.alivewallpapers.paid.thumbstore;

import com.sky.alivewallpapers.paid.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves the thumbnail at thumbURL as THUMBS_LIBRARY_PATH/thumbName, that exact name, which is how
 * the lists look it up.
 */
public class ThumbsStore {

	public static String thumbURL;
	public static String thumbName;

	public static void SaveThumbIntoSDcard() {
		File dir = new File(Utils.THUMBS_LIBRARY_PATH);
		if (!dir.exists())
			dir.mkdirs();
		File thumb = new File(dir, thumbName);
		try {
			InputStream input = new URL(thumbURL).openStream();
			OutputStream output = new FileOutputStream(thumb);
			byte data[] = new byte[5120];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			thumb.delete();
		}
	}
}
