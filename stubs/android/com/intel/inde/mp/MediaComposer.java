/*
 * Stand-in for Intel INDE Media Pack's MediaComposer (the media pack is not served by any
 * registry). It joins its source files, in the order they were added, into the target file on a
 * worker thread, writing the target as it reads the sources, as an encoder does. It encodes
 * nothing: the target formats are taken and not used.
 */
package com.intel.inde.mp;

import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.android.VideoFormatAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MediaComposer {
	private final IProgressListener listener;
	private final List<Uri> sources = new ArrayList<Uri>();
	private String target;

	public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener listener) {
		this.listener = listener;
	}

	public void addSourceFile(Uri source) throws IOException {
		sources.add(source);
	}

	public void setTargetFile(String path) throws IOException {
		target = path;
	}

	public void setTargetVideoFormat(VideoFormatAndroid format) {
	}

	public void setTargetAudioFormat(AudioFormatAndroid format) {
	}

	public void start() {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onMediaStart();
					try (OutputStream joined = new FileOutputStream(target)) {
						for (Uri source : sources) {
							Files.copy(new File(source.getString()).toPath(), joined);
						}
					}
					listener.onMediaDone();
				} catch (IOException e) {
					listener.onError(e);
				}
			}
		}.start();
	}
}
