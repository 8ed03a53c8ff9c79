/*
 * Shows another user's profile page and its three tabbed lists. onCreate reads mid and vid from
 * the launching intent, scales each view from a 640x1136 design size, and starts a worker thread
 * that calls PlatformMod.getOtherPageData and downloads images. The worker then posts message 0 to
 * the handler, which fills the views and installs a list adapter chosen by type. The tab buttons
 * set type to 1, 2 or 3 and reload the page; tapping a row in tabs 2 and 3 reloads it for that
 * row's user; the edit button calls setFocus, and message 1 flips the follow state. The pageData,
 * type, vid and thread fields are shared between the worker threads and the main thread, and views
 * are touched only from the handler or from listeners.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Registers itself as the click and touch listener for its buttons, and as the DeleteCallback that
 * each list adapter calls back through callbackCall.
 */
public class OtherPage extends Activity implements View.OnClickListener,View.OnTouchListener,Page1.DeleteCallback
{
	/**
	 * Both come from the intent extras. mid goes to every getOtherPageData and setFocus call and
	 * to each adapter; vid is the user shown, and it is replaced when a row of tab 2 or 3 is
	 * tapped, so later tab switches and follow toggles use the new user.
	 */
	String mid,vid;
	
	private ImageView imageTop=null;
	private ImageView imageReturn=null;
	private TextView  pageName=null;
	private ImageView imageEdit=null;
	private ImageView imageIcon=null;
	private ImageView imageVideos=null;
	private ImageView imageFocus=null;
	private ImageView imageFans=null;
	private ImageView imageUserBar=null;
	private TextView  nickname=null,videos=null,focus=null,fans=null;
	private ListView  listTask=null;
	/**
	 * Holds only the dialog from the most recent showProgress call, which is the one closeProgress
	 * dismisses.
	 */
	ProgressDialog progressDialog=null;
	/**
	 * Reassigned for every load or follow request; only the newest reference is kept and nothing
	 * waits on it.
	 */
	private Thread thread = null;
	/**
	 * Factors from design pixels to screen pixels; for example, a 720x1280 screen gives xradio
	 * 1.125 and yradio about 1.127.
	 */
	double xradio,yradio;
	int viewID;
	/**
	 * The selected tab: 1 videos, 2 focus, 3 fans. It is sent as the page kind when a row is
	 * tapped, picks the adapter in the handler, and picks the branch in callbackCall.
	 */
	int type=1;
	/**
	 * Replaced whole by each worker thread before it posts message 0, and read on the main thread
	 * by the handler, the listeners and callbackCall.
	 */
	PageData pageData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Layout and view ids are looked up by name at run time; getIdentifier returns 0 when a
		// name does not exist.
		int layoutID=getResources().getIdentifier("otherpage", "layout", getPackageName());
		RelativeLayout layout=(RelativeLayout) LayoutInflater.from(this).inflate(layoutID, null);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The intent must carry extras; getExtras returns null when there are none, and the next
		// line would then throw.
		Bundle bundle = this.getIntent().getExtras();
		mid = bundle.getString("mid");
		vid = bundle.getString("vid");
		
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width=dm.widthPixels;
		int height=dm.heightPixels;
		// Used only to turn the scaled text sizes below into values for setTextSize.
		int dpi=dm.densityDpi;
		// Layout is designed for a 640x1136 screen and scaled to the device
		xradio=width/640.0;
		yradio=height/1136.0;
		viewID=getResources().getIdentifier("imageTop", "id", getPackageName());
		imageTop= (ImageView) findViewById(viewID);
		viewID=getResources().getIdentifier("imageReturn", "id", getPackageName());
		imageReturn= (ImageView) findViewById(viewID);
		viewID=getResources().getIdentifier("pagename", "id", getPackageName());
		pageName= (TextView) findViewById(viewID);
		viewID=getResources().getIdentifier("imageEdit", "id", getPackageName());
		imageEdit= (ImageView) findViewById(viewID);
		viewID=getResources().getIdentifier("imageIcon", "id", getPackageName());
		imageIcon= (ImageView) findViewById(viewID);
		viewID=getResources().getIdentifier("imageVideos", "id", getPackageName());
		imageVideos= (ImageView) findViewById(viewID);
		viewID=getResources().getIdentifier("imageFocus", "id", getPackageName());
		imageFocus= (ImageView) findViewById(viewID);
		viewID=getResources().getIdentifier("imageFans", "id", getPackageName());
		imageFans= (ImageView) findViewById(viewID);
		viewID=getResources().getIdentifier("imageUserBar", "id", getPackageName());
		imageUserBar= (ImageView) findViewById(viewID);
		viewID=getResources().getIdentifier("nickname", "id", getPackageName());
		nickname= (TextView) findViewById(viewID);
		viewID=getResources().getIdentifier("videos", "id", getPackageName());
		videos= (TextView) findViewById(viewID);
		viewID=getResources().getIdentifier("focus", "id", getPackageName());
		focus= (TextView) findViewById(viewID);
		viewID=getResources().getIdentifier("fans", "id", getPackageName());
		fans= (TextView) findViewById(viewID);
		viewID=getResources().getIdentifier("listTask", "id", getPackageName());
		listTask=(ListView) findViewById(viewID);
		
		// Size scales with the screen, but the 3 and 30 pixel margins are raw pixels and do not
		// scale.
		RelativeLayout.LayoutParams para2 =(RelativeLayout.LayoutParams) imageReturn.getLayoutParams();
		para2.width=(int)(75*xradio);
		para2.height=(int)(75*yradio);
		para2.topMargin=3;
		para2.leftMargin=30;
		imageReturn.setLayoutParams(para2);
		imageReturn.setOnClickListener(this);
		imageReturn.setOnTouchListener(this);
		
		para2 =(RelativeLayout.LayoutParams) imageUserBar.getLayoutParams();
		para2.height=(int)(140*yradio);
		imageUserBar.setLayoutParams(para2);
		
		para2 =(RelativeLayout.LayoutParams) imageTop.getLayoutParams();
		para2.height=(int)(81*yradio);
		imageTop.setLayoutParams(para2);
		
		para2=(RelativeLayout.LayoutParams)pageName.getLayoutParams();
		para2.topMargin=(int) (16*yradio);
		pageName.setLayoutParams(para2);
		// Text size is scaled by height and then divided by dpi/320. At 1080x1920 and 480 dpi,
		// yradio is about 1.690, so 24*1.690 = 40.56, times 320/480 gives 27.04, and the int cast
		// leaves 27.
		pageName.setTextSize((int)((24*yradio)*320/dpi));
		
		para2 =(RelativeLayout.LayoutParams) imageEdit.getLayoutParams();
		para2.width=(int)(120*xradio);
		para2.height=(int)(56*yradio);
		// Sits at x 480 of the 640 design width, on the right side of the 81-high top bar.
		para2.leftMargin=(int) (480*xradio);
		para2.topMargin=(int) (13*yradio);
		imageEdit.setLayoutParams(para2);
		imageEdit.setOnClickListener(this);
		
		para2 =(RelativeLayout.LayoutParams) imageIcon.getLayoutParams();
		para2.width=(int)(120*xradio);
		para2.height=(int)(120*yradio);
		para2.leftMargin=(int) (20*xradio);
		para2.topMargin=(int) (90*yradio);
		imageIcon.setLayoutParams(para2);
		
		// The three tab images sit in a row at design y 225, with left edges at 47, 260 and 475.
		// Their count labels are placed 50 design pixels to the right of each image.
		para2 =(RelativeLayout.LayoutParams) imageVideos.getLayoutParams();
		para2.width=(int)(120*xradio);
		para2.height=(int)(84*yradio);
		para2.leftMargin=(int) (47*xradio);
		para2.topMargin=(int) (225*yradio);
		imageVideos.setLayoutParams(para2);
		imageVideos.setOnClickListener(this);
		
		para2 =(RelativeLayout.LayoutParams) imageFocus.getLayoutParams();
		para2.width=(int)(120*xradio);
		para2.height=(int)(84*yradio);
		para2.leftMargin=(int) (260*xradio);
		para2.topMargin=(int) (225*yradio);
		imageFocus.setLayoutParams(para2);
		imageFocus.setOnClickListener(this);
		
		para2 =(RelativeLayout.LayoutParams) imageFans.getLayoutParams();
		para2.width=(int)(120*xradio);
		para2.height=(int)(84*yradio);
		para2.leftMargin=(int) (475*xradio);
		para2.topMargin=(int) (225*yradio);
		imageFans.setLayoutParams(para2);
		imageFans.setOnClickListener(this);
		
		para2=(RelativeLayout.LayoutParams)nickname.getLayoutParams();
		para2.topMargin=(int) (120*yradio);
		nickname.setLayoutParams(para2);
		nickname.setTextSize((int)((24*yradio)*320/dpi));
		
		para2=(RelativeLayout.LayoutParams)videos.getLayoutParams();
		para2.topMargin=(int) (225*yradio);
		para2.leftMargin=(int) (97*xradio);
		videos.setLayoutParams(para2);
		videos.setTextSize((int)((16*yradio)*320/dpi));
		
		para2=(RelativeLayout.LayoutParams)focus.getLayoutParams();
		para2.topMargin=(int) (225*yradio);
		para2.leftMargin=(int) (310*xradio);
		focus.setLayoutParams(para2);
		focus.setTextSize((int)((16*yradio)*320/dpi));
		
		para2=(RelativeLayout.LayoutParams)fans.getLayoutParams();
		para2.topMargin=(int) (225*yradio);
		para2.leftMargin=(int) (525*xradio);
		fans.setLayoutParams(para2);
		fans.setTextSize((int)((16*yradio)*320/dpi));
		
		// The first load always asks for page kind "1", which matches the default type of 1.
		final PlatformMod lm=new PlatformMod();
		thread=new Thread(){
			public void run() {
				// Network work runs on this thread; its results reach the views only through the
				// handler messages.
				PageData page = lm.getOtherPageData(mid,"1",vid);
				if (page == null)
				{
					handler.sendEmptyMessage(2);
				}
				else
				{
					pageData = page;
					try {
						// If the head picture fails to download, the error is only logged and
						// message 0 is still sent, so the page shows without that picture.
						pageData.imageHead=drawable_from_url(pageData.pic);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// Video thumbnails are fetched here only when there are fewer than 3 rows;
					// with 3 or more, this thread sets no imageVideo on any row.
					if(pageData.detailList.size()<3){
						for(int i=0;i<pageData.detailList.size();i++){
							DetailData detailData = pageData.detailList.get(i);
							try {
								detailData.imageVideo = drawable_from_url(detailData.vimage);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					handler.sendEmptyMessage(0);
				}
			}
		};
		thread.start();
		// The dialog is shown right after the worker starts, and every handler message closes it.
		showProgress(this,"");
	}
	
	/**
	 * Blocks while it opens an HTTP connection with a User-agent header and decodes the body into
	 * a Bitmap, so Android requires it to run off the main thread. The finally block disconnects
	 * on success and when an exception is thrown.
	 */
	Drawable drawable_from_url(String url) throws MalformedURLException, IOException  {
		HttpURLConnection con=(HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestProperty("User-agent","Mozilla/4.0");
			con.connect();
			InputStream input=con.getInputStream();
			// decodeStream returns null when the body is not a decodable image, and that null is
			// then wrapped in the drawable.
			Bitmap x=BitmapFactory.decodeStream(input);
			input.close();
			// This constructor takes no Resources, so the bitmap is not scaled for screen density.
			return new BitmapDrawable(x);
		} finally {
			con.disconnect();
		}
	}
	
	/**
	 * Shows an indeterminate dialog with an empty title and remembers it for closeProgress.
	 */
	public void showProgress(Activity activity,String mess)
	{
		progressDialog = ProgressDialog.show(activity, "", mess, true);
	}
	
	/**
	 * Does nothing when no dialog was created or when it is no longer showing.
	 */
	public void closeProgress()
	{
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
	}
	/**
	 * Built with no Looper while the activity is constructed, so messages are handled on the main
	 * thread. That is why the workers can hand results to this handler.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// Message 0 shows a loaded page and 1 a follow toggle; 2, a load that returned no data, only
			// closes the progress dialog, and the page keeps what it shows.
			closeProgress();
			switch (msg.what)
			{
				case 0:
					imageIcon.setImageDrawable(pageData.imageHead);
					nickname.setText(pageData.nick);
					videos.setText(pageData.videos);
					focus.setText(pageData.focus);
					fans.setText(pageData.fans);
					
					pageName.setText(pageData.nick+"");
					
					imageEdit.setVisibility(View.VISIBLE);
					// An rm of "30" shows btn_att and "31" shows btn_att_cancel; any other value
					// hides the button, though a click can still reach it.
					if (pageData.rm.equals("30"))
					{
						int id = getResources()
								.getIdentifier("btn_att", "drawable", getPackageName());
						imageEdit.setImageResource(id);
						
					}
					else if (pageData.rm.equals("31"))
					{
						int id = getResources()
								.getIdentifier("btn_att_cancel", "drawable", getPackageName());
						imageEdit.setImageResource(id);
					}
					else
					{
						imageEdit.setVisibility(View.INVISIBLE);
					}
					
					// With a null list, the adapter from the previous load stays in place.
					if(pageData.detailList!=null){
						if(type==1){
							OtherPage1 listAdapter = new OtherPage1(OtherPage.this, getApplicationContext(),pageData.detailList,mid);
							listAdapter.callback=OtherPage.this;
							listTask.setAdapter(listAdapter);
							// a video row opens no user page, so the listener of the user tabs is cleared
							listTask.setOnItemClickListener(null);
						}else if(type==2){
							Page2 listAdapter = new Page2(OtherPage.this, getApplicationContext(),pageData.detailList,mid);
							listAdapter.callback=OtherPage.this;
							listTask.setAdapter(listAdapter);
							// Rows in the focus and fans tabs are users, so tapping one reloads
							// this page for that user.
							listTask.setOnItemClickListener(listener);
						}else if(type==3){
							Page3 listAdapter = new Page3(OtherPage.this, getApplicationContext(),pageData.detailList,mid);
							listAdapter.callback=OtherPage.this;
							listTask.setAdapter(listAdapter);
							listTask.setOnItemClickListener(listener);
						}
					}
				break;
				case 1:
					// Toggle the follow state after setFocus
					if (pageData.rm.equals("30"))
					{
						pageData.rm = "31";
					}
					else
					{
						pageData.rm = "30";
					}
					// After the flip, rm is always "30" or "31", so one of these two branches
					// always runs.
					if (pageData.rm.equals("30"))
					{
						int id = getResources()
								.getIdentifier("btn_att", "drawable", getPackageName());
						imageEdit.setImageResource(id);
					}
					else if (pageData.rm.equals("31"))
					{
						int id = getResources()
								.getIdentifier("btn_att_cancel", "drawable", getPackageName());
						imageEdit.setImageResource(id);
					}
					break;
			}
		}
	};
	
	/**
	 * Tapping the row whose id equals mid does nothing. Any other row sets vid to that row's id
	 * and reloads with the current type, so the new page opens on the same tab.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> arg0, View arg1, final int position,long id)
		{
			if(!pageData.detailList.get(position).id.equals(mid)){
				vid = pageData.detailList.get(position).id;
				final PlatformMod lm=new PlatformMod();
				thread=new Thread(){
					public void run() {
						// pageData still holds the list that was tapped when this runs, so
						// position picks the same row's id.
						PageData page = lm.getOtherPageData(mid,String.valueOf(type),pageData.detailList.get(position).id);
						if (page == null)
						{
							handler.sendEmptyMessage(2);
						}
						else
						{
							pageData = page;
							try {
								pageData.imageHead=drawable_from_url(pageData.pic);
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							if(pageData.detailList.size()<3){
								for(int i=0;i<pageData.detailList.size();i++){
									DetailData detailData = pageData.detailList.get(i);
									try {
										detailData.imageVideo = drawable_from_url(detailData.vimage);
									} catch (MalformedURLException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							handler.sendEmptyMessage(0);
						}
					}
				};
				thread.start();
				showProgress(OtherPage.this,"");
			}
		}
	};
	
	@Override
	public void onClick(View v)
	{
		if(v==imageReturn){
			finish();
		}else if(v==imageEdit && pageData != null){
			final PlatformMod lm=new PlatformMod();
			lm.parent=OtherPage.this;
			thread=new Thread(){
				public void run() {
					lm.setFocus(mid, vid);
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			};
			thread.start();
			if (pageData.rm.equals("30"))
			{
				showProgress(OtherPage.this,"");
			}
			else
			{
				showProgress(OtherPage.this,"");
			}
		}else if(v==imageVideos){
			// The selected tab uses the drawable whose name ends in "p", and the other two go back
			// to their plain drawables.
			int id = getResources()
					.getIdentifier("btn_hvideop", "drawable", getPackageName());
			imageVideos.setImageResource(id);
			id = getResources()
					.getIdentifier("btn_attent", "drawable", getPackageName());
			imageFocus.setImageResource(id);
			id = getResources()
					.getIdentifier("btn_fans", "drawable", getPackageName());
			imageFans.setImageResource(id);
			// type is set before the worker starts, so the handler builds the adapter that matches
			// this tab.
			type=1;
			final PlatformMod lm=new PlatformMod();
			thread=new Thread(){
				public void run() {
					PageData page = lm.getOtherPageData(mid,"1",vid);
					if (page == null)
					{
						handler.sendEmptyMessage(2);
					}
					else
					{
						pageData = page;
						try {
							pageData.imageHead=drawable_from_url(pageData.pic);
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						if(pageData.detailList.size()<3){
							for(int i=0;i<pageData.detailList.size();i++){
								DetailData detailData = pageData.detailList.get(i);
								try {
									detailData.imageVideo = drawable_from_url(detailData.vimage);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						handler.sendEmptyMessage(0);
					}
				}
			};
			thread.start();
			showProgress(OtherPage.this,"");
		}else if(v==imageFocus){
			int id = getResources()
					.getIdentifier("btn_hvideo", "drawable", getPackageName());
			imageVideos.setImageResource(id);
			id = getResources()
					.getIdentifier("btn_attentp", "drawable", getPackageName());
			imageFocus.setImageResource(id);
			id = getResources()
					.getIdentifier("btn_fans", "drawable", getPackageName());
			imageFans.setImageResource(id);
			type=2;
			final PlatformMod lm=new PlatformMod();
			thread=new Thread(){
				public void run() {
					PageData page = lm.getOtherPageData(mid,"2",vid);
					if (page == null)
					{
						handler.sendEmptyMessage(2);
					}
					else
					{
						pageData = page;
						try {
							pageData.imageHead=drawable_from_url(pageData.pic);
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// In the focus and fans tabs, each row's head picture is fetched instead
						// of a thumbnail, and only when there are fewer than 7 rows.
						if(pageData.detailList.size()<7){
							for(int i=0;i<pageData.detailList.size();i++){
								DetailData detailData = pageData.detailList.get(i);
								try {
									detailData.imageHead = drawable_from_url(detailData.pic);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						handler.sendEmptyMessage(0);
					}
				}
			};
			thread.start();
			showProgress(OtherPage.this,"");
		}else if(v==imageFans){
			int id = getResources()
					.getIdentifier("btn_hvideo", "drawable", getPackageName());
			imageVideos.setImageResource(id);
			id = getResources()
					.getIdentifier("btn_attent", "drawable", getPackageName());
			imageFocus.setImageResource(id);
			id = getResources()
					.getIdentifier("btn_fansp", "drawable", getPackageName());
			imageFans.setImageResource(id);
			
			type=3;
			final PlatformMod lm=new PlatformMod();
			thread=new Thread(){
				public void run() {
					PageData page = lm.getOtherPageData(mid,"3",vid);
					if (page == null)
					{
						handler.sendEmptyMessage(2);
					}
					else
					{
						pageData = page;
						try {
							pageData.imageHead=drawable_from_url(pageData.pic);
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						if(pageData.detailList.size()<7){
							for(int i=0;i<pageData.detailList.size();i++){
								DetailData detailData = pageData.detailList.get(i);
								try {
									detailData.imageHead = drawable_from_url(detailData.pic);
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						handler.sendEmptyMessage(0);
					}
				}
			};
			thread.start();
			showProgress(OtherPage.this,"");
		}
	}
	
	/**
	 * Swaps the return button between btn_backp while pressed and btn_back on release. It returns
	 * false so the click still reaches onClick.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(v==imageReturn){
				int id = getResources()
						.getIdentifier("btn_backp", "drawable", getPackageName());
				imageReturn.setImageResource(id);
			}
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			if(v==imageReturn){
				int id = getResources()
						.getIdentifier("btn_back", "drawable", getPackageName());
				imageReturn.setImageResource(id);
			}
		}
		return false;
	}

	/**
	 * Called by an adapter with a row position. In tabs 1 and 2 it removes that row, sets the
	 * count to the new list size, and rebuilds the adapter. In tab 3 no row is removed: position 0
	 * adds one to the stored focus count and any other position subtracts one, so "12" with
	 * position 0 becomes "13". Integer.valueOf throws NumberFormatException if focus is not a
	 * whole number.
	 */
	@Override
	public void callbackCall(int position)
	{
		if(type==1){
			pageData.detailList.remove(position);
			videos.setText(String.valueOf(pageData.detailList.size()));
			Page1 listAdapter = new Page1(OtherPage.this, getApplicationContext(),pageData.detailList,mid);
			listAdapter.callback=OtherPage.this;
			listTask.setAdapter(listAdapter);
		}else if(type==2){
			pageData.detailList.remove(position);
			focus.setText(String.valueOf(pageData.detailList.size()));
			Page2 listAdapter = new Page2(OtherPage.this, getApplicationContext(),pageData.detailList,mid);
			listAdapter.callback=OtherPage.this;
			listTask.setAdapter(listAdapter);
		}else{
			int number = Integer.valueOf(pageData.focus);
			if(position==0){
				number+=1;
				focus.setText(String.valueOf(number));
			}else{
				number-=1;
				focus.setText(String.valueOf(number));
			}
			pageData.focus = String.valueOf(number);
		}
	}

}
