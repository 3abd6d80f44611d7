// Stand-in for the Brightcove player SDK, which no registry here serves.
package com.brightcove.player.model;

import java.util.Map;

/**
 * One playable file of a video: "url" and, from the catalogue, "size" in bytes as a String.
 */
public class Source {

	private final Map<String, Object> properties;

	public Source(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
