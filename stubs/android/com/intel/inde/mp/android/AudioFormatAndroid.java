/*
 * Stand-in for Intel INDE Media Pack's AudioFormatAndroid (the media pack is not served by any
 * registry): the audio format a MediaComposer is asked to encode to.
 */
package com.intel.inde.mp.android;

public class AudioFormatAndroid {
	final String mimeType;
	final int sampleRate;
	final int channelCount;
	int bitRateInBytes;
	int profile;

	public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
		this.mimeType = mimeType;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
	}

	public void setAudioBitrateInBytes(int bitRate) {
		bitRateInBytes = bitRate;
	}

	public void setAudioProfile(int profile) {
		this.profile = profile;
	}
}
