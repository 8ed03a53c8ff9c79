/*
 * Holds one item's server fields plus its head and video drawables, which are downloaded later.
 */
package cn.jaltatia.unity.android.yk;

import android.graphics.drawable.Drawable;

public class PlazaData
{
	String name;
	String nick;
	String cool;
	Drawable imageHead;
	Drawable imageVideo;
	String pic;
	String id;
	String vlocate;
	String vmcover;
	String vimage;
	String vmdes;
	String vid;
	String vmetid;
}
