/*
 * Shows a grid of plaza entries for the member id passed in the intent, with three tab buttons
 * that select list type 1, 2 or 3. onCreate inflates the layout by name and scales its controls
 * from a 640x1136 design using xradio and yradio. It then fetches the data for type 1 on a
 * background thread through PlatformMod.getPlazaData. The thread reports back through handler with
 * message 1 when data arrived or 2 when it was null. The handler runs on the UI thread, closes the
 * progress dialog and, for message 1, binds a Plaza adapter to gridTask. plazaData, type, mid and
 * thread are shared between the worker threads and the UI thread.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class VideoPlaza extends Activity implements View.OnClickListener,View.OnTouchListener {

	private ImageView  imageTop = null;
	/*
	 * 返回按鈕 */
	private ImageView  imageReturn = null;
	private ImageView  imageNew = null;
	private ImageView  imageHot = null;
	private ImageView  imageRecomm = null;
	private GridView gridTask = null;
	/**
	 * Holds only the latest dialog; showProgress replaces it and closeProgress dismisses only that
	 * one.
	 */
	ProgressDialog progressDialog = null;
	private Thread thread = null;
	int viewID;
	/**
	 * Set by the tab buttons before each fetch and passed to the adapter; it starts at 1 to match
	 * the fetch made in onCreate.
	 */
	int type = 1;
	/**
	 * Written by the worker threads and read by the handler once it receives a message.
	 */
	ArrayList<PlazaData> plazaData;
	int i;
	int k;
	String mid;
	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs on the main
	 * looper; it closes the progress dialog for every message, so message 2 and any other value
	 * only dismiss it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeProgress();
			switch (msg.what) {
			// Starts threads that load the pic and vimage URLs of entries into imageHead and
			// imageVideo, count finished threads in k, and post message 1 once k equals the list
			// size.
			case 0:
				k=0;
				for(i=0;i<plazaData.size()-1;i++){
					 thread = new Thread() {
						@Override
						public void run() {
							try {
								plazaData.get(i).imageHead = drawable_from_url(plazaData.get(i).pic);
								plazaData.get(i).imageVideo = drawable_from_url(plazaData.get(i).vimage);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							k++;
							if(k==plazaData.size())
								handler.sendEmptyMessage(1);
						}
					};
					thread.start();
				}
				break;
			case 1:
				// Builds a new adapter from the current plazaData, mid and type, replacing
				// whatever the grid showed before.
				Plaza plaza=new Plaza(VideoPlaza.this,getApplicationContext(),plazaData,mid,type);
				gridTask.setAdapter(plaza);
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and view ids are looked up by resource name at run time, so these names must
		// match the resource names exactly.
		int layoutID = getResources().getIdentifier("videoplaza", "layout",
				getPackageName());
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this)
				.inflate(layoutID, null);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The launching intent must carry a mid extra; it is sent with every data request and
		// given to the adapter.
		mid=this.getIntent().getExtras().getString("mid");
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        int dpi = dm.densityDpi;
        // scale factors relative to the 640x1136 design layout
        xradio=w_screen/(640.0);
        yradio=h_screen/(1136.0);
 
		 viewID = getResources().getIdentifier("imageTop", "id", getPackageName());
		 imageTop = (ImageView) layout.findViewById(viewID);
		 
		 viewID = getResources().getIdentifier("imageReturn", "id", getPackageName());
		 imageReturn = (ImageView) layout.findViewById(viewID);
		 
		 viewID = getResources().getIdentifier("imageNew", "id", getPackageName());
		 imageNew = (ImageView) layout.findViewById(viewID);
		 
		 viewID = getResources().getIdentifier("imageHot", "id", getPackageName());
		 imageHot = (ImageView) layout.findViewById(viewID);
		 
		 viewID = getResources().getIdentifier("imageRecomm", "id", getPackageName());
		 imageRecomm = (ImageView) layout.findViewById(viewID);
		 
		 viewID = getResources().getIdentifier("gridTask", "id", getPackageName());
		 gridTask = (GridView) layout.findViewById(viewID);
		RelativeLayout.LayoutParams para2;
		para2 = (RelativeLayout.LayoutParams) imageReturn.getLayoutParams();
		// With those ratios the return button is (int)(75*1.6875) = 126 px wide and
		// (int)(75*1.690) = 126 px high.
		para2.width=(int)(75.0*xradio);
		para2.height=(int)(75.0*yradio);
		// These margins are fixed pixels and are not scaled with the screen.
		para2.topMargin = 3;
		para2.leftMargin = 30;
		imageReturn.setLayoutParams(para2);
		 imageReturn.setOnClickListener(this);
		 imageReturn.setOnTouchListener(this);
		 RelativeLayout.LayoutParams para21;
		 para21 = (RelativeLayout.LayoutParams) imageTop.getLayoutParams();
		 // Only the height of the top bar is scaled; its width comes from the layout.
		 para21.height=(int)(81.0*yradio);
		 imageTop.setLayoutParams(para21);
		 RelativeLayout.LayoutParams para22;
		 para22 = (RelativeLayout.LayoutParams) imageNew.getLayoutParams();
		 para22.width=(int)(104.0*xradio);
		 para22.height=(int)(78.0*yradio);
		 // The three tabs share one 104x78 design size and sit at design x offsets 120, 300 and
		 // 480, scaled the same way.
		 para22.leftMargin = (int)(120.0*xradio);
		 para22.topMargin = (int)(3.0*yradio);
		 imageNew.setLayoutParams(para22);
		 imageNew.setOnClickListener(this);
		 RelativeLayout.LayoutParams para23;
		 para23 = (RelativeLayout.LayoutParams) imageHot.getLayoutParams();
		 para23.width=(int)(104.0*xradio);
		 para23.height=(int)(78.0*yradio);
		 para23.leftMargin = (int)(300.0*xradio);
		 para23.topMargin = (int)(3.0*yradio);
		 imageHot.setLayoutParams(para23);
		 imageHot.setOnClickListener(this);
		 RelativeLayout.LayoutParams para24;
		 para24 = (RelativeLayout.LayoutParams) imageRecomm.getLayoutParams();
		 para24.width=(int)(104.0*xradio);
		 para24.height=(int)(78.0*yradio);
		 para24.leftMargin = (int)(480.0*xradio);
		 para24.topMargin = (int)(3.0*yradio);
		 imageRecomm.setLayoutParams(para24);
		 imageRecomm.setOnClickListener(this);
		PlatformMod lm=new PlatformMod();
		// The data is fetched off the UI thread because it needs the network; the outcome comes
		// back only as a handler message.
		thread = new Thread() {
			@Override
			public void run() {
				plazaData = lm.getPlazaData(mid, "1");
				if (plazaData == null) {
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		};
		thread.start();
		// The dialog shown here is dismissed by the handler when the worker thread posts its
		// message.
		showProgress(this, "\uff65\u8655\u7406\u4e2d...");
	}

	/**
	 * Opens an HTTP connection with a User-agent header and decodes the response stream into a
	 * bitmap; the connection is disconnected in finally even when reading throws, and I/O errors
	 * pass to the caller.
	 */
	Drawable drawable_from_url(String url) throws java.net.MalformedURLException,
			java.io.IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			connection.setRequestProperty("User-agent", "Mozilla/4.0");
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			input.close();
			return new BitmapDrawable(bitmap);
		} finally {
			connection.disconnect();
		}
	}
	/**
	 * Shows a modal, indeterminate dialog with an empty title and stores it in progressDialog.
	 */
	public void showProgress(Activity activity, String msg) {
		progressDialog = ProgressDialog.show(activity, "", msg, true);
	}
	/**
	 * Does nothing when no dialog was created or it is already dismissed, so the handler can call
	 * it for every message.
	 */
	public void closeProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	/**
	 * Set in onCreate before any layout code reads them.
	 */
	double yradio;
	double xradio;
	@Override
	public void onClick(View v) {
		// The return button closes the activity; each tab switches its own image to the selected
		// drawable, resets the other two, sets type and fetches its list again.
		if(v==imageReturn){
			this.finish();
		}else if(v==imageNew){
			imageNew.setImageResource(getResources().getIdentifier("btn_newsp", "drawable", getPackageName()));
			imageHot.setImageResource(getResources().getIdentifier("btn_pop", "drawable", getPackageName()));
			imageRecomm.setImageResource(getResources().getIdentifier("btn_recomment", "drawable", getPackageName()));
			// type is set before the thread starts so the adapter built for message 1 uses the
			// matching list type.
			type=1;
			PlatformMod lm=new PlatformMod();
			thread = new Thread() {
				@Override
				public void run() {
					plazaData = lm.getPlazaData(mid, "1");
					if (plazaData == null) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			};
			thread.start();
			showProgress(this, "\u8655\u7406\u4e2d...");
		}else if(v==imageHot){
			imageNew.setImageResource(getResources().getIdentifier("btn_news", "drawable", getPackageName()));
			imageHot.setImageResource(getResources().getIdentifier("btn_popp", "drawable", getPackageName()));
			imageRecomm.setImageResource(getResources().getIdentifier("btn_recomment", "drawable", getPackageName()));
			type=2;
			PlatformMod lm=new PlatformMod();
			thread = new Thread() {
				@Override
				public void run() {
					plazaData = lm.getPlazaData(mid, "2");
					if (plazaData == null) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			};
			thread.start();
			showProgress(this, "\u8655\u7406\u4e2d...");
		}else if(v==imageRecomm){
			imageNew.setImageResource(getResources().getIdentifier("btn_news", "drawable", getPackageName()));
			imageHot.setImageResource(getResources().getIdentifier("btn_pop", "drawable", getPackageName()));
			imageRecomm.setImageResource(getResources().getIdentifier("btn_recommentp", "drawable", getPackageName()));
			type=3;
			PlatformMod lm=new PlatformMod();
			thread = new Thread() {
				@Override
				public void run() {
					plazaData = lm.getPlazaData(mid, "3");
					if (plazaData == null) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			};
			thread.start();
			showProgress(this, "\u8655\u7406\u4e2d...");
		}
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swaps the return button image on press and release; returning false lets the click
		// listener still get the event, so onClick runs finish.
		if(event.getAction() == MotionEvent.ACTION_DOWN){ 
			if(v==imageReturn){
				imageReturn.setImageResource(getResources().getIdentifier("btn_backp", "drawable", getPackageName()));
			}
        }else if(event.getAction() == MotionEvent.ACTION_UP   ){
        	 if(v==imageReturn){
        		 imageReturn.setImageResource(getResources().getIdentifier("btn_back", "drawable", getPackageName()));
        	 }
         }
         return false;
	}

}
