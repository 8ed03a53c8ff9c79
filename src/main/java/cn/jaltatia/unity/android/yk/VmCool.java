/*
 * Unity player activity that opens the app's native screens. Each public method builds an intent
 * for one activity class, puts its arguments in as extras under their own names, and starts it on
 * the UI thread.
 */
package cn.jaltatia.unity.android.yk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class VmCool extends UnityPlayerActivity{
	
	/**
	 * Set in onCreate and used as the intent context, so the methods below must not run before
	 * onCreate.
	 */
	Context mContext = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    	mContext = this;
	}
	
	/**
	 * Passes url, mid and vid as strings and r, g and b as floats.
	 */
	public void InteractiveVideo(final String url , final float r , final float g , final float b, final String mid, final String vid) {

		// Posting the start to the UI thread lets callers on other threads use these methods.
		VmCool.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(mContext, InteractiveVideo.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				bundle.putString("mid", mid);
				bundle.putString("vid", vid);
				bundle.putFloat("r", r);
				bundle.putFloat("g", g);
				bundle.putFloat("b", b);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}
	
	/**
	 * Only "mid" is passed, as in VideoPlaza and MyPage.
	 */
	public void FriendCenter(final String mid) {

		VmCool.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(mContext, FriendCenter.class);
				Bundle bundle = new Bundle();
				bundle.putString("mid", mid);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	public void VideoPlaza(final String mid) {

		VmCool.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(mContext, VideoPlaza.class);
				Bundle bundle = new Bundle();
				bundle.putString("mid", mid);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

	public void MyPage(final String mid) {

		VmCool.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(mContext, MyPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("mid",mid);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}


}
