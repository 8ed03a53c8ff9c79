/*
 * Stand-in for Intel INDE Media Pack's AndroidMediaObjectFactory (the media pack is not served by
 * any registry). The real one makes the Android codec objects; the stand-ins encode nothing, so it
 * holds nothing.
 */
package com.intel.inde.mp.android;

import android.content.Context;

public class AndroidMediaObjectFactory {
	public AndroidMediaObjectFactory(Context context) {
	}
}
