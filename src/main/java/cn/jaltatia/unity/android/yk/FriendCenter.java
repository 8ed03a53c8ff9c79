/*
 * Screen that loads the friend entries for the mid passed in its intent and shows them in a list
 * through a Friend adapter. onCreate scales the header against a 640 by 1136 reference, then
 * fetches the entries on a worker thread behind a progress dialog. The handler builds the adapter
 * on the main thread once the data is in. When Friend reports a finished focus call, that entry is
 * removed and a new adapter replaces the old one.
 */
package cn.jaltatia.unity.android.yk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class FriendCenter extends Activity implements View.OnClickListener,View.OnTouchListener,Friend.FocusCallback {
	int viewID;
	String mid;
	private ImageView imageTop=null;
	private ImageView imageReturn=null;
	private ImageView imageTitle=null;
	private ListView listTask=null;
	ArrayList<FriendData> friendData;
	
	double xradio;
	double yradio;
	ProgressDialog progressDialog=null;
	private Thread thread=null;
	/**
	 * Every message closes the dialog. what 0 means friendData is ready; what 1, sent when no data
	 * came back, only closes it and leaves the list empty.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeProgress();
			switch(msg.what){
				case 0:	
					// Built here rather than on the worker, so the adapter's own Handler is bound
					// to the main looper and setAdapter runs on the UI thread.
					Friend adapt = new Friend(FriendCenter.this,getApplicationContext(),friendData,mid);
					adapt.callback=FriendCenter.this;
					listTask.setAdapter(adapt);
					break;
				}
		}		
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewID = getResources().getIdentifier("friendcenter","layout", getPackageName());    	
		RelativeLayout contentLayout = (RelativeLayout) LayoutInflater.from(this).inflate(viewID, null);   
    	this.addContentView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	
  		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);    	
		
		// The launching intent must carry extras with a mid string; getExtras() returns null when
		// it has none.
		mid=this.getIntent().getExtras().getString("mid");
		
		DisplayMetrics dm=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width=dm.widthPixels;
		int height=dm.heightPixels;
		int densityDpi=dm.densityDpi;
		// For example, 1080 by 1920 gives xradio 1.6875 and yradio about 1.690, so the 75-pixel
		// return button becomes 126 by 126.
		xradio=width/640.0;
		yradio=height/1136.0;	
		
		viewID=getResources().getIdentifier("imageTop", "id", getPackageName());
		imageTop=(ImageView)contentLayout.findViewById(viewID);
		viewID=getResources().getIdentifier("imageReturn", "id", getPackageName());		
		imageReturn=(ImageView)contentLayout.findViewById(viewID);			
		viewID=getResources().getIdentifier("imageTitle", "id", getPackageName());		
		imageTitle=(ImageView)contentLayout.findViewById(viewID);			

		viewID=getResources().getIdentifier("listTask", "id", getPackageName());		
		listTask=(ListView)contentLayout.findViewById(viewID);			
		
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) imageReturn.getLayoutParams();
		layout.width=(int)(75*xradio);
		layout.height=(int)(75*yradio);
		// These two margins are raw pixels and are not scaled.
		layout.topMargin=3;
		layout.leftMargin=30;		
		imageReturn.setLayoutParams(layout);
		imageReturn.setOnClickListener(this);
		imageReturn.setOnTouchListener(this);
		
		layout = (RelativeLayout.LayoutParams) imageTop.getLayoutParams();
		layout.height=(int)(81*yradio);
		imageTop.setLayoutParams(layout);
		
		layout = (RelativeLayout.LayoutParams) imageTitle.getLayoutParams();
		layout.width=(int)(122*xradio);
		layout.height=(int)(29*yradio);
		layout.topMargin=(int)(26*yradio);
		imageTitle.setLayoutParams(layout);		

		final PlatformMod platform=new PlatformMod();
		thread=new Thread(){
			public void run(){
				// Written on the worker thread; the handler reads it only after the what 0 message
				// is sent.
				friendData=platform.getFriendData(mid);
				if (friendData==null)
					handler.sendEmptyMessage(1);
				else{
					// preload the images only for short lists
					if(friendData.size()<3){
						for (int i=0;i<friendData.size();i++){
							FriendData fd=friendData.get(i);
							try{
								fd.imageHead=drawable_from_url(fd.pic);
								fd.imageVideo=drawable_from_url(fd.vimage);
							}catch(MalformedURLException e){e.printStackTrace();}
							catch(IOException e){e.printStackTrace();}						
						}
					}
					handler.sendEmptyMessage(0);
				}
		}};
		thread.start();
		// Shown after the thread starts. The handler runs on the main looper, which stays busy in
		// onCreate until this returns, so the dialog is open before any message can close it.
		showProgress(this,"加載中...");
	}

	Drawable drawable_from_url(String url) throws java.net.MalformedURLException, java.io.IOException {
	    HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
	    try {
		    c.setRequestProperty("User-agent", "Mozilla/4.0");
		    c.connect();
		    InputStream is2 = c.getInputStream();
		    Bitmap icon=BitmapFactory.decodeStream(is2);
		    is2.close();
		    return new BitmapDrawable(icon);
	    } finally {
		    c.disconnect();
	    }
	}	

	public void showProgress(Activity act,String message){
		this.progressDialog=ProgressDialog.show(act,"",message, true);
	}
	
	public void closeProgress(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();			
		}
	}
	
	public void onClick(View v) {
		if(v==imageReturn){
			this.finish();
		}		
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		// Swaps in the pressed image on down and restores it on up. Returning false lets click
		// handling go on, so onClick still finishes the activity.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(v==imageReturn)
				imageReturn.setImageResource(this.getResources().getIdentifier("btn_backp", "drawable", this.getPackageName()));
		} else if(event.getAction()==MotionEvent.ACTION_UP){
			if(v==imageReturn)
				imageReturn.setImageResource(this.getResources().getIdentifier("btn_back", "drawable", this.getPackageName()));			
		}
		return false;
	}	

	/**
	 * Runs on the main thread through Friend's handler. After the removal every later entry moves
	 * down by one; removing position 1 from three entries moves the old entry 2 to position 1.
	 */
	@Override
	public void callbackCall(int position) {
		// Friend sends the row position. A new adapter is set because Friend sizes its arrays from
		// the list at construction.
		friendData.remove(position);
		Friend adapt = new Friend(FriendCenter.this,getApplicationContext(),friendData,mid);
		adapt.callback=FriendCenter.this;
		listTask.setAdapter(adapt);
	}
}
