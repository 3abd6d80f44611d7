// Stand-in for the Webtrends analytics SDK, which no registry here serves.
package com.webtrends.mobile.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Analytics event collector. Each event is written as one log line with tag "Webtrends" and
 * nothing is sent.
 */
public class WebtrendsDataCollector {

	private static final String TAG = "Webtrends";

	private static WebtrendsDataCollector instance;

	public static synchronized WebtrendsDataCollector getInstance() {
		if (instance == null)
			instance = new WebtrendsDataCollector();
		return instance;
	}

	public void onActivityStart(String eventPath, Map<String, String> customData)
			throws IllegalWebtrendsParameterValueException {
		Log.i(TAG, "onActivityStart(" + eventPath + ", " + customData + ")");
	}

	public void onMediaEvent(String eventPath, String eventDesc, String eventType,
			Map<String, String> customData, String contentGroup, String mediaName, String mediaType,
			String mediaEventType) throws IllegalWebtrendsParameterValueException {
		Log.i(TAG, "onMediaEvent(" + eventPath + ", " + eventDesc + ", " + eventType + ", " + customData
				+ ", " + contentGroup + ", " + mediaName + ", " + mediaType + ", " + mediaEventType + ")");
	}

	public void onButtonClick(String eventPath, String eventDesc, String eventType,
			Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		Log.i(TAG, "onButtonClick(" + eventPath + ", " + eventDesc + ", " + eventType + ", "
				+ customData + ")");
	}
}
