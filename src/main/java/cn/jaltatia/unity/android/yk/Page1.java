/*
 * Builds the rows of a video list from a shared list of DetailData, sizing every child view from a
 * 640x1136 design grid scaled to the current screen. getView fills a row, starts a background
 * thread to fetch the video's preview image when it is not cached yet, and records the row's view,
 * video location and id in arrays indexed by position. Worker threads report back through the
 * Handler: message 2 puts a downloaded image into the stored view, and message 0 closes the
 * progress dialog and passes the position to the DeleteCallback. Touch listeners open the video in
 * an external player, start the delete, or show a notice.
 */
package cn.jaltatia.unity.android.yk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Page1 extends BaseAdapter {

	/**
	 * Receives the row position once the delete request for that row has returned; it is invoked
	 * from the Handler, so on the Handler's looper thread.
	 */
	public interface DeleteCallback {
		public void callbackCall(int position);  
	}
	
	private Context context;
	private Activity activity;
	/**
	 * Holds only the most recently started worker; each download or delete overwrites it, so
	 * earlier threads are no longer referenced here.
	 */
	private Thread thread=null;

	/**
	 * Screen size divided by the 640x1136 design size, recomputed on every getView call and
	 * multiplied into every margin, size and text size below.
	 */
	double xradio, yradio;
	int viewID;
	public DeleteCallback callback;

	private int[] cool;
	private int[] fans;
	private Drawable[] micon;
	private String[] nickname;

	ImageView download;
	
	HTTPDownload httpDownload;
	
	private LayoutInflater inflater;
	ViewGroup parent;
	
	ProgressDialog progressDialog = null;
	
	ArrayList<DetailData> data; 
	/**
	 * Position to the row's video ImageView from the most recent getView call, so a finished
	 * download can find the view it belongs to.
	 */
	ImageView[] videoArray;
	String mid;
	/**
	 * Filled in getView and read later by the touch listeners, which look values up by position
	 * instead of holding the DetailData.
	 */
	String[] vmlocate;
	String[] vmid;
	
	public Page1(Activity activity,Context context,ArrayList<DetailData> list,String mid){
		this.activity=activity;
		this.context=context;
		this.data=list;
		this.mid=mid;
		// All three arrays are sized from the list at construction, so a position at or beyond
		// that size would throw ArrayIndexOutOfBoundsException.
		vmlocate=new String[list.size()];
		vmid=new String[list.size()];
		videoArray=new ImageView[list.size()];
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the boxed position, not the DetailData; callers get an Integer.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * The recycled view in newview is never used, so every call inflates and lays out a fresh row.
	 */
	@Override
	public View getView(final int position, View newview, ViewGroup parent) {

		this.parent=parent;
		DisplayMetrics dm = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		
		int width = dm.widthPixels;    
		int height = dm.heightPixels; 
		int dpi=dm.densityDpi;
		// For a 1080x1920 screen, xradio = 1080/640.0 = 1.6875 and yradio = 1920/1136.0 ≈ 1.690.
		xradio=width/640.0;
		yradio=height/1136.0;

		// Layout and view ids are resolved by name at run time; getIdentifier returns 0 for a name
		// it cannot find, and findViewById then yields null.
		int layoutID=activity.getResources().getIdentifier("page1", "layout",  
				activity.getPackageName()); 
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the list view adds the returned row itself.
		View view=inflater.inflate(layoutID, parent,false);

		viewID=activity.getResources().getIdentifier("cool", "id",  
				activity.getPackageName()); 
		TextView cool=(TextView) view.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("commit", "id",  
				activity.getPackageName()); 
		TextView commit=(TextView) view.findViewById(viewID);

		viewID=activity.getResources().getIdentifier("time", "id",  
				activity.getPackageName()); 
		TextView time=(TextView) view.findViewById(viewID);

		viewID=activity.getResources().getIdentifier("imageView1", "id",  
				activity.getPackageName()); 
		ImageView image=(ImageView)view.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("wb", "id",  
				activity.getPackageName()); 
		ImageView wb=(ImageView)view.findViewById(viewID);

		viewID=activity.getResources().getIdentifier("wechat", "id",  
				activity.getPackageName()); 
		ImageView wechat=(ImageView)view.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("imageVideo", "id",  
				activity.getPackageName()); 
		ImageView video=(ImageView)view.findViewById(viewID);

		viewID=activity.getResources().getIdentifier("breakline1", "id",  
				activity.getPackageName()); 
		ImageView breakline1=(ImageView)view.findViewById(viewID);

		viewID=activity.getResources().getIdentifier("breakline2", "id",  
				activity.getPackageName()); 
		ImageView breakline2=(ImageView)view.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("imageCool", "id",  
				activity.getPackageName()); 
		ImageView imageCool=(ImageView)view.findViewById(viewID);

		viewID=activity.getResources().getIdentifier("imageCommit", "id",  
				activity.getPackageName()); 
		ImageView imageCommit=(ImageView)view.findViewById(viewID);

		viewID=activity.getResources().getIdentifier("imageShare", "id",  
				activity.getPackageName()); 
		ImageView imageShare=(ImageView)view.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("play", "id",  
				activity.getPackageName()); 
		ImageView play=(ImageView)view.findViewById(viewID);

		//单个视频容器
		RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams)image.getLayoutParams();
		// On the 1080x1920 example the row image becomes (int)(520*1.690) = 878 pixels tall.
		slp.height=(int) (520*yradio);
		image.setLayoutParams(slp);
		
		//wb图标
		slp = (RelativeLayout.LayoutParams)wb.getLayoutParams();
		slp.width=(int) (64*xradio);
		slp.height=(int) (64*yradio);
		// Weibo icon: 400*1.6875 = 675 pixels from the left on the example screen; the WeChat icon
		// below sits 80 design units further right.
		slp.leftMargin=(int) (400*xradio);
		slp.topMargin=(int) (435*yradio);
		wb.setLayoutParams(slp);
		
		//微信图标
		slp = (RelativeLayout.LayoutParams)wechat.getLayoutParams();
		slp.width=(int) (64*xradio);
		slp.height=(int) (64*yradio);
		slp.leftMargin=(int) (480*xradio);
		slp.topMargin=(int) (435*yradio);
		wechat.setLayoutParams(slp);
		
		//视频区
		slp = (RelativeLayout.LayoutParams)video.getLayoutParams();
		slp.width=(int) (640*xradio);
		slp.height=(int) (400*yradio);
		slp.topMargin=(int) (10*yradio);
		video.setLayoutParams(slp);
		
		//分隔符1
		slp = (RelativeLayout.LayoutParams)breakline1.getLayoutParams();
		slp.width=(int) (4*xradio);
		slp.height=(int) (96*yradio);
		slp.topMargin=(int) (420*yradio);
		slp.leftMargin=(int) (120*xradio);
		breakline1.setLayoutParams(slp);

		//分隔符2
		slp = (RelativeLayout.LayoutParams)breakline2.getLayoutParams();
		slp.width=(int) (4*xradio);
		slp.height=(int) (96*yradio);
		slp.topMargin=(int) (420*yradio);
		slp.leftMargin=(int) (280*xradio);
		breakline2.setLayoutParams(slp);
		
		//赞图片
		slp = (RelativeLayout.LayoutParams)imageCool.getLayoutParams();
		slp.width=(int) (35*xradio);
		slp.height=(int) (35*yradio);
		slp.topMargin=(int) (445*yradio);
		slp.leftMargin=(int) (20*xradio);
		imageCool.setLayoutParams(slp);

		//评论图片
		slp = (RelativeLayout.LayoutParams)imageCommit.getLayoutParams();
		slp.width=(int) (72*xradio);
		slp.height=(int) (35*yradio);
		slp.topMargin=(int) (445*yradio);
		slp.leftMargin=(int) (140*xradio);
		imageCommit.setLayoutParams(slp);

		//我要分享图片
		slp = (RelativeLayout.LayoutParams)imageShare.getLayoutParams();
		slp.width=(int) (92*xradio);
		slp.height=(int) (35*yradio);
		slp.topMargin=(int) (445*yradio);
		slp.leftMargin=(int) (290*xradio);
		imageShare.setLayoutParams(slp);
		
		//播放视频图标
		slp = (RelativeLayout.LayoutParams)play.getLayoutParams();
		slp.width=(int) (84*xradio);
		slp.height=(int) (84*yradio);
		slp.topMargin=(int) (168*yradio);
		slp.leftMargin=(int) (278*xradio);
		play.setLayoutParams(slp);
		
		
		DetailData detail;
		detail=data.get(position);
		
		cool.setText(detail.cool);
		// Design size 18 is scaled by height and divided by density; with yradio 1.690 and
		// densityDpi 480, 18*1.690*320/480 ≈ 20.3, truncated to 20, which setTextSize reads as sp.
		cool.setTextSize((int)(18*yradio*320/dpi));
		slp = (RelativeLayout.LayoutParams)cool.getLayoutParams();
		slp.leftMargin=(int)(80*xradio);
		slp.topMargin=(int)(440*yradio);
		cool.setLayoutParams(slp);
		
		commit.setText(detail.comit);
		commit.setTextSize((int)(18*yradio*320/dpi));
		slp = (RelativeLayout.LayoutParams)commit.getLayoutParams();
		slp.leftMargin=(int)(240*xradio);
		slp.topMargin=(int)(440*yradio);
		commit.setLayoutParams(slp);
		
		time.setText(detail.time);
		time.setTextSize((int)(12*yradio*320/dpi));
		slp = (RelativeLayout.LayoutParams)time.getLayoutParams();
		slp.leftMargin=(int)(560*xradio);
		slp.topMargin=(int)(450*yradio);
		time.setLayoutParams(slp);
		
		// The preview is fetched only while the item has no cached drawable; once loaded it is
		// kept in the DetailData, so later rows for this position reuse it.
		if(detail.imageVideo==null){			
			thread=new Thread(){
				public void run(){
					try {
						// On a bad URL or I/O error the stack trace is printed, imageVideo stays
						// null, and the message is still sent, so the view is then given a null
						// drawable.
						data.get(position).imageVideo=drawable_from_url(data.get(position).vimage);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Message msg=new Message();
					msg.what=2;
					msg.arg1=position;
					handler.sendMessage(msg);
				}
			};
			thread.start();
			// A loading placeholder is shown until the handler receives message 2 for this
			// position.
			int resID = activity.getResources().getIdentifier("loading305", "drawable", activity.getPackageName());
			video.setImageResource(resID);
		}else{
			video.setImageDrawable(detail.imageVideo);
		}
	
		vmlocate[position]=detail.vlocate;
		vmid[position]=detail.id;
		
		// The download message is handled on the Handler's thread; when that is the UI thread
		// running getView, it cannot be processed before this assignment, so videoArray[position]
		// is already set.
		videoArray[position]=video;
		
		video.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning true on ACTION_DOWN is what makes the view receive the later
				// ACTION_UP; the action itself happens only on release.
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					
				}else if(arg1.getAction()== MotionEvent.ACTION_UP){
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(vmlocate[position]);
					intent.setDataAndType(uri,"video/*");
					activity.startActivity(intent);
					
				}
				return true;
			}
			
		});
		
		imageShare.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					
				}else if(arg1.getAction()== MotionEvent.ACTION_UP){
					// The share icon starts a delete: PlatformMod.setDel runs with the user id and
					// this row's id on a new thread.
					final PlatformMod lm=new PlatformMod();
					lm.parent=activity;
					thread=new Thread(){
						public void run(){
							lm.setDel(mid, vmid[position]);
							
							Message msg=new Message();
							msg.what=0;
							msg.arg1=position;
							// Message 0 carries the position so the callback knows which row was
							// removed.
							handler.sendMessage(msg);
						}
					};
					thread.start();
					// The dialog is shown after the thread starts, but the closing message waits
					// in the same looper queue until this listener returns, so the dialog is
					// showing by the time closeProgress runs.
					showProgress(activity,"刪除中...");
				}
				return true;
			}
			
		});

		wb.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					
				}else if(arg1.getAction()== MotionEvent.ACTION_UP){
					// Both share icons only show the notice dialog.
					openDialog();
				}
				return true;
			}
			
		});

		wechat.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					
				}else if(arg1.getAction()== MotionEvent.ACTION_UP){
					openDialog();
				}
				return true;
			}
			
		});
		
		return view;
	}

	//消息处理   
	private Handler handler = new Handler() {   
		public void handleMessage(Message msg) {   
			super.handleMessage(msg);
			 // Every message but a finished image download (what 2) closes the delete's progress
			 // dialog.
			 if(msg.what!=2) closeProgress();
			switch (msg.what) {   
			case 0: //收删除完成信息
				if(callback!=null){
					// The callback is optional; with none set, only the progress dialog closes.
					callback.callbackCall(msg.arg1);
				}
				break;
				
			case 2: //收图片处理消息
				// Uses the view last stored for this position and the drawable the worker wrote
				// into the item; postInvalidate requests a redraw.
				videoArray[msg.arg1].setImageDrawable(data.get(msg.arg1).imageVideo);
				videoArray[msg.arg1].postInvalidate();
				break;

			}
		}
	};		
	
	
	/**
	 * Downloads a file through HTTPDownload in doInBackground; image and the varargs are not read.
	 */
	public class connectTask extends AsyncTask<String, String, Integer>{		

		ImageView image;
		String url;
		String filename;
		connectTask(ImageView image,String url,String filename){
			this.image=image;
			this.url=url;
			this.filename=filename;
		}
		
		@Override
		protected Integer doInBackground(String... message) {
			httpDownload=new HTTPDownload();
			// Runs off the UI thread and stores the downloader in the adapter's shared
			// httpDownload field.
			httpDownload.downFile(url, "download", filename, activity);
			Message msg=new Message();
			// Message 1 has no case in the handler, so its only effect is closing the progress
			// dialog.
			msg.what=1;
			handler.sendMessage(msg);
			return 0;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
	}      

	private void openDialog(){
		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setTitle("提示");
         builder.setMessage("暂时无法分享");
         builder.setPositiveButton("了解",  null);
         // builder.show() creates and shows the dialog; the message TextView can only be found
         // after that, so centring must follow it.
         AlertDialog alert = builder.show();
         //获取message theme引用
         TextView mesageTextView = (TextView) alert.findViewById(android.R.id.message);
         mesageTextView.setGravity(Gravity.CENTER);
         alert.show();
	}
	
	//显示进度条
    public void showProgress(Activity activity,String str){
        // Indeterminate dialog with an empty title; it replaces the stored reference, so only the
        // latest dialog can be closed by closeProgress.
        progressDialog = ProgressDialog.show(activity, "", str, true);
    }
    
    //关闭进度条
    public void closeProgress(){
         // The null check covers calls that arrive before any dialog was shown.
         if(progressDialog!=null&&progressDialog.isShowing()){
              progressDialog.dismiss();
         }
    }
    
    /**
     * Blocking HTTP fetch and decode; it runs on the worker threads started in getView.
     */
    Drawable drawable_from_url (String url) throws java.net.MalformedURLException, java.io.IOException
    {
         HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
         try {
             conn.setRequestProperty("User-agent", "Mozilla/4.0");
             conn.connect();
             InputStream input = conn.getInputStream(); 
             // decodeStream returns null when the body cannot be decoded, and that null goes into
             // the BitmapDrawable.
             Bitmap x = BitmapFactory.decodeStream(input);
             input.close();
             return new BitmapDrawable(x);
         } finally {
             // The connection is released in finally whether decoding returned or an exception
             // escaped.
             conn.disconnect();
         }
    }
}
