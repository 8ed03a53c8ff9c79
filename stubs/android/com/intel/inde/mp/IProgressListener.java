/*
 * Stand-in for Intel INDE Media Pack's IProgressListener (the media pack is not served by any
 * registry): what a MediaComposer or GLCapture tells its caller.
 */
package com.intel.inde.mp;

public interface IProgressListener {
	void onMediaStart();

	void onMediaProgress(float progress);

	void onMediaDone();

	void onMediaPause();

	void onMediaStop();

	void onError(Exception exception);
}
