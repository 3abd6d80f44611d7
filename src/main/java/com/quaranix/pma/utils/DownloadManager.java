package com.quaranix.pma.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.quaranix.pma.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images into the app's temp folder. Blocking: callers run it off the UI thread.
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";

	private static DownloadManager instance;

	private Context context;

	public DownloadManager(Activity activity) {
		context = activity.getApplicationContext();
	}

	/**
	 * One shared instance per application.
	 */
	public static synchronized DownloadManager getInstance(Activity activity) {
		if (instance == null || instance.context != activity.getApplicationContext()) {
			instance = new DownloadManager(activity);
		}
		return instance;
	}

	/**
	 * Saves the image at url as <external storage>/<app name>/<temp folder>/fileName. The folder
	 * is not created here. An empty or null url, or a failed download, writes nothing.
	 */
	public void downloadImageFile(String url, String fileName) {
		if (url == null || url.length() == 0) {
			return;
		}
		String path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name)
				+ "/" + context.getString(R.string.tag_folder_temp) + "/" + fileName;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			// The whole body is read before the file is written, so a failed read leaves no file.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();

			FileOutputStream fos = new FileOutputStream(path);
			fos.write(out.toByteArray());
			fos.close();
		} catch (IOException e) {
			Log.e(TAG, "download of " + url + " failed: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
