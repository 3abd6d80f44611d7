// Stand-in for the Brightcove player SDK, which no registry here serves.
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.brightcove.player.media.DeliveryType;
import com.brightcove.player.model.SourceCollection;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.List;

/**
 * A platform VideoView that plays the videos added to it.
 */
public class BrightcoveVideoView extends VideoView {

	private final List<Video> videos = new ArrayList<Video>();

	public BrightcoveVideoView(Context context) {
		super(context);
	}

	public BrightcoveVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addAll(List<Video> videos) {
		this.videos.addAll(videos);
	}

	/**
	 * Plays the first source of the last video added (MP4, else FLV).
	 */
	@Override
	public void start() {
		if (!videos.isEmpty()) {
			Video video = videos.get(videos.size() - 1);
			SourceCollection collection = video.getSourceCollections().get(DeliveryType.MP4);
			if (collection == null)
				collection = video.getSourceCollections().get(DeliveryType.FLV);
			if (collection != null && !collection.getSources().isEmpty())
				setVideoPath((String) collection.getSources().iterator().next().getProperties().get("url"));
		}
		super.start();
	}
}
