/*
 * Shows the detail list for one item, using the mid and vmetid extras from its intent. onCreate
 * scales the header to the screen and then starts a thread. The thread fetches the list through
 * PlatformMod and downloads each entry's two images, while a progress dialog is shown. The handler
 * runs on the main thread. It closes the dialog and, when data arrived, installs a Detail adapter
 * on the list. The back button shows a pressed image while touched and finishes the activity on
 * click.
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

public class PlazaDetail extends Activity  implements View.OnClickListener,View.OnTouchListener
{
	private ImageView imageTop = null;
	private ImageView imageReturn = null;
	private ImageView imageTitle = null;
	private ListView listTask = null;
	
	ProgressDialog progressDialog = null;
	private Thread thread = null;
	
	double xradio;
	double yradio;
	int viewID;
	ArrayList<DetailData> detailData;
	/**
	 * Both come from the intent extras and are passed unchanged to the server call and to the
	 * Detail adapter.
	 */
	String mid;
	String vmetid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The layout is inflated with no parent and added to fill the window; the full-screen flag
		// hides the status bar.
		int layoutID = this.getResources().getIdentifier("plazadetail", "layout", this.getPackageName());
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(layoutID, null);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// getExtras returns null for an intent with no extras, so this activity needs both extras
		// supplied, as Plaza supplies them.
		Bundle extras = getIntent().getExtras();
		mid = extras.getString("mid");
		vmetid = extras.getString("vmetid");
		
		//获得手机分辨率，以需获取该分辨率下各控件的左边位置与宽度
        DisplayMetrics dm = new DisplayMetrics();
        //取得窗口属性
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        //窗口的宽度
        int screenWidth = dm.widthPixels ;
         
        //窗口高度
        int screenHeight = dm.heightPixels;
         
        //屏幕密度
        int screenDensity = dm.densityDpi;
         
        
        xradio = screenWidth/(double)640;
		yradio = screenHeight/(double)1136;
		
		viewID = this.getResources().getIdentifier("imageTop", "id", this.getPackageName());
		imageTop = (ImageView) layout.findViewById(viewID);
		
		viewID = this.getResources().getIdentifier("imageReturn", "id", this.getPackageName());
		imageReturn = (ImageView) layout.findViewById(viewID);
    
	    viewID = this.getResources().getIdentifier("imageTitle", "id", this.getPackageName());
		imageTitle = (ImageView) layout.findViewById(viewID);
    
	    viewID = this.getResources().getIdentifier("listTask", "id", this.getPackageName());
		listTask = (ListView) layout.findViewById(viewID);
		
		RelativeLayout.LayoutParams  para2 =  (RelativeLayout.LayoutParams)imageReturn.getLayoutParams(); 
		para2.width = (int) (75*xradio);
		para2.height = (int) (75*yradio);
		// These two margins are raw pixels, unlike the scaled sizes around them.
		para2.topMargin = 3;
		para2.leftMargin = 30;
		imageReturn.setLayoutParams(para2);
		 
		// Both listeners are set: onTouch only swaps the image and returns false, so the same
		// gesture still reaches onClick.
		imageReturn.setOnClickListener(this);
		imageReturn.setOnTouchListener(this);
		
		RelativeLayout.LayoutParams  para21 =  (RelativeLayout.LayoutParams)imageTop.getLayoutParams(); 
		// Only the height is scaled; the width stays as the layout gives it.
		para21.height = (int) (81*yradio);
		
		imageTop.setLayoutParams(para21);
		
		RelativeLayout.LayoutParams  para22 =  (RelativeLayout.LayoutParams)imageTitle.getLayoutParams(); 
		para22.width = (int) (122*xradio);
		para22.height = (int) (29*yradio);
		para22.topMargin = (int) (26*yradio);
		
		imageTitle.setLayoutParams(para22);
		 
		final PlatformMod lm = new PlatformMod();
		
	    // detailData is assigned on this thread, and message 0 is sent only after every image has
	    // been tried, so the handler always builds the adapter from the finished list.
	    thread = new Thread()	
		{
			public void run()
			{			
				detailData = lm.getDetailData(mid,vmetid);
				
				// A null list sends message 1, which the handler uses only to close the dialog.
				if(detailData != null)
				{
					for(int i=0;i<detailData.size();i++)
					{
						DetailData dd = detailData.get(i);
						// A failed image leaves that field null, and the other image and the next
						// item are still tried.
						try 
						{
							dd.imageHead = drawable_from_url(dd.pic);
						} 
						catch (IOException e)
						{
							e.printStackTrace();
						}
						try 
						{
							dd.imageVideo = drawable_from_url(dd.vimage);
						} 
						catch (MalformedURLException e)
						{
							e.printStackTrace();
						} 
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
								
					handler.sendEmptyMessage(0);
				}
				else
				{
					handler.sendEmptyMessage(1);
				}
			}
		};		
		
		thread.start();
		
		// The handler closes the dialog on either message, and since it runs on this thread, that
		// cannot happen before this line has shown it.
		showProgress(this, "處理中...");
	}
	
	  @SuppressLint("HandlerLeak")
	  private Handler handler = new Handler()
	    {
			public void handleMessage(Message msg)
	    	{
	    		super.handleMessage(msg);
	    		closeProgress();
				switch(msg.what)
				{
					case 0:
					{	
						// The adapter is built once from the whole list; message 1 skips this, so
						// the list stays empty.
						Detail detail = new Detail(PlazaDetail.this,getApplicationContext(),detailData,mid);
						listTask.setAdapter(detail);
					}break;
				}
	    	}
	    };
	    
	/**
	 * Same download as in Plaza: a fixed User-agent, the body decoded as one bitmap, and the
	 * connection always disconnected. It runs only on the worker thread.
	 */
	Drawable drawable_from_url(String url) throws java.net.MalformedURLException, java.io.IOException 
	{ 
        HttpURLConnection connection = (HttpURLConnection) new URL(url) 
                        .openConnection(); 
        try {
            connection.setRequestProperty( 
                            "User-agent", 
                            "Mozilla/4.0" 
             );       
            connection.connect(); 
            InputStream input = connection.getInputStream(); 
         
            Bitmap bm = BitmapFactory.decodeStream(input); 
            input.close();
         
            return new BitmapDrawable(bm); 
        } finally {
            connection.disconnect();
        }
	} 
	public void showProgress(Activity activity,String text)
		{
			progressDialog = ProgressDialog.show(activity, "", text, true);
		}
		public void closeProgress()
		{
			if(progressDialog != null)
			{
				if(progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		}
		public void onClick(View view)
		{
			if (view == imageReturn)
			{
				this.finish();
			}	
		}
		 /**
		  * Shows the pressed image on ACTION_DOWN and restores it on ACTION_UP; returning false
		  * leaves the event unconsumed so the click still fires.
		  */
		 public boolean onTouch(View v, MotionEvent event)
	     {
			 if (event.getAction() == MotionEvent.ACTION_DOWN) 
		     {
				 if (v == imageReturn)
				 {
					 imageReturn.setImageResource(this.getResources().getIdentifier("btn_backp", "drawable", this.getPackageName()));
				 }		    	 
			 } 
			 else if (event.getAction() == MotionEvent.ACTION_UP) 
			 {
				 if (v == imageReturn)
				 {
					 imageReturn.setImageResource(this.getResources().getIdentifier("btn_back", "drawable", this.getPackageName()));
				 }
			 }
			 return false;
		 }
}
