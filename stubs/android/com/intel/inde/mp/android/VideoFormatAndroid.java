/*
 * Stand-in for Intel INDE Media Pack's VideoFormatAndroid (the media pack is not served by any
 * registry): the video format a MediaComposer is asked to encode to.
 */
package com.intel.inde.mp.android;

public class VideoFormatAndroid {
	final String mimeType;
	final int width;
	final int height;
	int bitRateInKBytes;
	int frameRate;
	int iFrameInterval;

	public VideoFormatAndroid(String mimeType, int width, int height) {
		this.mimeType = mimeType;
		this.width = width;
		this.height = height;
	}

	public void setVideoBitRateInKBytes(int bitRate) {
		bitRateInKBytes = bitRate;
	}

	public void setVideoFrameRate(int rate) {
		frameRate = rate;
	}

	public void setVideoIFrameInterval(int interval) {
		iFrameInterval = interval;
	}
}
