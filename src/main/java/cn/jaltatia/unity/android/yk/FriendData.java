package cn.jaltatia.unity.android.yk;

import android.graphics.drawable.Drawable;

public class FriendData {
	String id;//TA的id
	String vid;//视频id
	String fans;//粉丝
	String share;//分享
	String cool;//喜欢
	String vimage;
	String vlocate;
	String comit;
	String time;
	/**
	 * Null until downloaded; Friend.getView starts a load while this is null.
	 */
	Drawable imageHead;//头像
	Drawable imageVideo;
	String nick;//昵称
	String pic;//用户照片
}
