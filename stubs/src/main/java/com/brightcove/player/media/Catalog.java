// Stand-in for the Brightcove player SDK, which no registry here serves.
package com.brightcove.player.media;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.model.Source;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Looks videos up in the media API's library endpoint with a read token.
 */
public class Catalog {

	private static final String LIBRARY_URL = "http://api.brightcove.com/services/library";

	private final String token;

	public Catalog(String token) {
		this.token = token;
	}

	/**
	 * Fetches the video with its renditions on a background thread and answers on the main
	 * thread: onVideo with one source per rendition, in the collection of its container, or onError.
	 */
	public void findVideoByID(final String videoId, final VideoListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				Video video = null;
				String error;
				try {
					Object answer = new JSONTokener(get(videoId)).nextValue();
					if (answer instanceof JSONObject && ((JSONObject) answer).has("renditions")) {
						video = toVideo((JSONObject) answer);
						error = null;
					} else if (answer instanceof JSONObject && ((JSONObject) answer).has("error")) {
						error = String.valueOf(((JSONObject) answer).get("error"));
					} else {
						error = "No video found for id " + videoId;
					}
				} catch (Exception e) {
					error = e.toString();
				}
				final Video found = video;
				final String message = error;
				handler.post(new Runnable() {
					public void run() {
						if (found != null)
							listener.onVideo(found);
						else
							listener.onError(message);
					}
				});
			}
		}).start();
	}

	private String get(String videoId) throws Exception {
		URL url = new URL(LIBRARY_URL + "?command=find_video_by_id&video_id="
				+ URLEncoder.encode(videoId, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8")
				+ "&media_delivery=http");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static Video toVideo(JSONObject json) throws Exception {
		JSONArray renditions = json.getJSONArray("renditions");
		Map<DeliveryType, SourceCollection> collections = new HashMap<DeliveryType, SourceCollection>();
		for (int i = 0; i < renditions.length(); i++) {
			JSONObject rendition = renditions.getJSONObject(i);
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("url", rendition.getString("url"));
			properties.put("size", rendition.getString("size"));
			DeliveryType type = DeliveryType.valueOf(rendition.getString("videoContainer"));
			if (!collections.containsKey(type))
				collections.put(type, new SourceCollection(new LinkedHashSet<Source>()));
			collections.get(type).getSources().add(new Source(properties));
		}
		return new Video(collections);
	}
}
