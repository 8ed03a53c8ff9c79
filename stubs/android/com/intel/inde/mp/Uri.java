/*
 * Stand-in for Intel INDE Media Pack's Uri (the media pack is not served by any registry): the
 * address of a media file, here a plain file path.
 */
package com.intel.inde.mp;

public class Uri {
	private final String uri;

	public Uri(String uri) {
		this.uri = uri;
	}

	public String getString() {
		return uri;
	}
}
