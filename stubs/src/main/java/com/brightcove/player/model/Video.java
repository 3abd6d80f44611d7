// Stand-in for the Brightcove player SDK, which no registry here serves.
package com.brightcove.player.model;

import com.brightcove.player.media.DeliveryType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A video as its source collections, keyed by delivery type.
 */
public class Video {

	private final Map<DeliveryType, SourceCollection> sourceCollections;

	public Video(Map<DeliveryType, SourceCollection> sourceCollections) {
		this.sourceCollections = sourceCollections;
	}

	/**
	 * A video with one MP4 source at the given URL or file path.
	 */
	public static Video createVideo(String url) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("url", url);
		Map<DeliveryType, SourceCollection> collections = new HashMap<DeliveryType, SourceCollection>();
		collections.put(DeliveryType.MP4,
				new SourceCollection(Collections.singleton(new Source(properties))));
		return new Video(collections);
	}

	public Map<DeliveryType, SourceCollection> getSourceCollections() {
		return sourceCollections;
	}
}
