// Stand-in for the Brightcove player SDK, which no registry here serves.
package com.brightcove.player.media;

/**
 * How a video source is delivered.
 */
public enum DeliveryType {
	MP4, FLV
}
