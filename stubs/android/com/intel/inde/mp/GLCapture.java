/*
 * Stand-in for Intel INDE Media Pack's GLCapture (the media pack is not served by any registry),
 * which records what an OpenGL view draws into a video file. The encoder is not rebuilt: the
 * target file is created when the capture starts and closed when it stops, and the frames handed
 * to it are not encoded.
 */
package com.intel.inde.mp;

import com.intel.inde.mp.android.AndroidMediaObjectFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GLCapture {
	private final IProgressListener listener;
	private String target;
	private OutputStream output;

	public GLCapture(AndroidMediaObjectFactory factory, IProgressListener listener) {
		this.listener = listener;
	}

	public void setTargetFile(String path) throws IOException {
		target = path;
	}

	public void start() {
		try {
			output = new FileOutputStream(target);
			listener.onMediaStart();
		} catch (IOException e) {
			listener.onError(e);
		}
	}

	/** Returns whether a frame drawn now is captured. */
	public boolean beginCaptureFrame() {
		return output != null;
	}

	public void endCaptureFrame() {
	}

	public void stop() {
		if (output == null) {
			return;
		}
		try {
			output.close();
			listener.onMediaStop();
		} catch (IOException e) {
			listener.onError(e);
		}
		output = null;
	}
}
