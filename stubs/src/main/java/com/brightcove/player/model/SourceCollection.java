// Stand-in for the Brightcove player SDK, which no registry here serves.
package com.brightcove.player.model;

import java.util.Set;

/**
 * The sources of a video for one delivery type.
 */
public class SourceCollection {

	private final Set<Source> sources;

	public SourceCollection(Set<Source> sources) {
		this.sources = sources;
	}

	public Set<Source> getSources() {
		return sources;
	}
}
