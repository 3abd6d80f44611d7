/*
 * Turns the "items" array of a JSON response into a list of rows, each a list of six strings
 * describing one video.
 */
package com.quaranix.pma.parser;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	String TAG_ITEM = "items";
	String TAG_NAME = "name";
	String TAG_LONGDESCRIPTION = "longDescription";
	String TAG_SHORTDESCRIPTION = "shortDescription";
	String TAG_ID = "id";
	String TAG_THUMBNAIL = "thumbnailURL";
	String TAG_STILLIMAGE = "videoStillURL";
	String TAG_LASTMODIFIED = "lastModifiedDate";

	/**
	 * Each row holds, in order: name, description, id, thumbnail URL, still-image URL and
	 * last-modified date.
	 */
	public List<List<String>> getVideoDetails(JSONObject jsonObject) {

		List<List<String>> ll = new ArrayList<List<String>>();
		JSONObject nNode;
		JSONArray nList;

		try {
			nList = jsonObject.getJSONArray(TAG_ITEM);

			if (nList.length() > 0) {
				for (int i = 0; i < nList.length(); i++) {
					nNode = nList.getJSONObject(i);

					System.out.println("\nCurrent Element :" + nNode.get(TAG_NAME));
					List<String> llChild = new ArrayList<String>();

					llChild.add(0, nNode.getString(TAG_NAME));

					// longDescription is used unless it reads as the text "null" in any case; in
					// that case shortDescription fills index 1.
					if (!nNode.getString(TAG_LONGDESCRIPTION).equalsIgnoreCase("null")) {
						llChild.add(1, nNode.getString(TAG_LONGDESCRIPTION));
					} else {
						llChild.add(1, nNode.getString(TAG_SHORTDESCRIPTION));

					}
					llChild.add(2, nNode.getString(TAG_ID));
					llChild.add(3, nNode.getString(TAG_THUMBNAIL));
					llChild.add(4, nNode.getString(TAG_STILLIMAGE));
					llChild.add(5, nNode.getString(TAG_LASTMODIFIED));

					ll.add(llChild);

				}
			}
		}

		catch (JSONException e) {
			// A missing key stops the loop. Rows built before the failure are still returned, and
			// the result is an empty list if the first item fails.
			Log.e("Video JSON Error", e.toString());
		}

		return ll;
	}

}
