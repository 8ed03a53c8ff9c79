/*
 * Holds one profile's text fields, its avatar drawable and its list of DetailData entries.
 */
package cn.jaltatia.unity.android.yk;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class PageData {

	String nick;
	String sex;
	String rm;
	String videos;
	String focus;
	String fans;
	String pic;
	
	Drawable imageHead;

	ArrayList<DetailData> detailList;
}
