// Stand-in for the Brightcove player SDK, which no registry here serves.
package com.brightcove.player.media;

import com.brightcove.player.model.Video;

/**
 * Receives the answer of a Catalog lookup on the main thread.
 */
public abstract class VideoListener {

	public abstract void onVideo(Video video);

	public abstract void onError(String error);
}
