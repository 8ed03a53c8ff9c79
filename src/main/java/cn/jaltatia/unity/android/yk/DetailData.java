/*
 * Holds one row's display values: strings, a follow-state code and two images that Detail shows.
 */
package cn.jaltatia.unity.android.yk;

import android.graphics.drawable.Drawable;

public class DetailData {
	String nick;
	String time;
	String cool;
	String comit;
	String share;
	String vmdes;
	String vimage;
	String pic;
	String vmecover1;
	String vlocate;
	String id;
	String hyfocus;
	
	Drawable imageHead;
	Drawable imageVideo;
}
