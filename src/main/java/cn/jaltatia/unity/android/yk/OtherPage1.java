/*
 * A list adapter that builds one row per DetailData entry from the "otherpage1" layout. It finds
 * every view by resource name at runtime and scales sizes, margins and text from a 640x1136 design
 * grid to the current screen. A preview image not yet held in its entry is fetched on a background
 * thread, then a Handler on the UI thread puts it into the ImageView stored for that position.
 * Tapping the preview opens the entry's video location in another app. The per-position arrays are
 * sized once in the constructor, so positions past the list's size at that time would overflow
 * them.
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

public class OtherPage1 extends BaseAdapter{
	private Activity activity;
	private Context context;
	ArrayList<DetailData> data;
	private LayoutInflater inflater;
	private String[] nickname;
	private int [] cool;
	private int [] fans;
	private Drawable [] micon;
	String mid;
	private Thread thread = null;
	String [] vmlocate;
	String [] vmid;
	ProgressDialog progressDialog = null;
	HTTPDownload httpDownload;
	int viewID;
	ImageView [] videoArray;
	ImageView download;
	public  Page1.DeleteCallback callback;
	double xradio,yradio;
	ViewGroup parent;
	/**
	 * Built with no Looper argument, so it runs on the thread that constructs the adapter. Every
	 * message first dismisses any open progress dialog. what 0 passes arg1 to the callback, and
	 * what 2 installs the downloaded preview for position arg1; any other what, such as
	 * connectTask's 1, only closes the dialog.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeProgress();
			switch(msg.what){
			case 0:
				if(callback!=null) callback.callbackCall(msg.arg1);
				break;
			case 2:
				// If the download failed, the entry's imageVideo is still null, so this clears the
				// loading placeholder instead of showing an image.
				videoArray[msg.arg1].setImageDrawable(data.get(msg.arg1).imageVideo);
				videoArray[msg.arg1].postInvalidate();
				break;
			}
		}
	};
	public OtherPage1(Activity a, Context c, ArrayList<DetailData> d, String mid){
    	activity=a;
    	context=c;
    	data=d;
    	this.mid=mid;
    	// vmlocate, vmid and videoArray are indexed by list position and never resized, so they
    	// match the list's size at construction.
    	vmlocate=new String[data.size()];
    	vmid=new String [data.size()];
    	videoArray=new ImageView[data.size()];
    }
	@Override
	public int getCount() {
        return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Returns the position itself, not the DetailData at that position.
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View arg1, ViewGroup arg2) {
		parent=arg2;
		   DisplayMetrics dm = new DisplayMetrics();    
		    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);   
		    int screenWidth = dm.widthPixels;	       // 屏幕宽（像素）
		    int screenHeight = dm.heightPixels;   	   // 屏幕高（像素）
		    int density = dm.densityDpi;    		   // 屏幕密度（dpi）
		    // Ratios map design pixels to screen pixels: on a 1080x1920 screen xradio is 1080/640
		    // = 1.6875 and yradio is 1920/1136, about 1.69, so a 64-unit icon becomes
		    // (int)(64*1.6875) = 108 px wide.
		    xradio=screenWidth/640.0;
		    yradio=screenHeight/1136.0;
		// Layout and view IDs are looked up by name, so these strings must match the resource
		// names in the app package.
		int layoutID=activity.getResources().getIdentifier("otherpage1","layout",activity.getPackageName());
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vi=inflater.inflate(layoutID, arg2, false);
		
		viewID=activity.getResources().getIdentifier("cool","id",activity.getPackageName());
		TextView cool=(TextView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("commit","id",activity.getPackageName());
		TextView commit=(TextView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("time","id",activity.getPackageName());
		TextView time=(TextView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("imageView1","id",activity.getPackageName());
		ImageView imageview=(ImageView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("wb","id",activity.getPackageName());
		ImageView wb=(ImageView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("wechat","id",activity.getPackageName());
		ImageView wechat=(ImageView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("imageVideo","id",activity.getPackageName());
		ImageView imageVideo=(ImageView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("breakline1","id",activity.getPackageName());
		ImageView breakline1=(ImageView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("breakline2","id",activity.getPackageName());
		ImageView breakline2=(ImageView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("imageCool","id",activity.getPackageName());
		ImageView imagecool=(ImageView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("imageCommit","id",activity.getPackageName());
		ImageView imageCommit=(ImageView)vi.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("play","id",activity.getPackageName());
		ImageView play=(ImageView)vi.findViewById(viewID);
		// These casts need every resized view to sit directly in a RelativeLayout in the inflated
		// layout.
		RelativeLayout.LayoutParams para2=(RelativeLayout.LayoutParams)imageview.getLayoutParams();
		para2.height=(int)(520*yradio);
		imageview.setLayoutParams(para2);
		RelativeLayout.LayoutParams para21=(RelativeLayout.LayoutParams)wb.getLayoutParams();
		para21.width=(int)(64*xradio);
		para21.height=(int)(64*yradio);
		para21.leftMargin=(int)(330*xradio);
		para21.topMargin=(int)(435*yradio);
		wb.setLayoutParams(para21);
		RelativeLayout.LayoutParams para22=(RelativeLayout.LayoutParams)wechat.getLayoutParams();
		para22.width=(int)(64*xradio);
		para22.height=(int)(64*yradio);
		para22.leftMargin=(int)(430*xradio);
		para22.topMargin=(int)(435*yradio);
		wechat.setLayoutParams(para22);
		RelativeLayout.LayoutParams para23=(RelativeLayout.LayoutParams)imageVideo.getLayoutParams();
		para23.width=(int)(640*xradio);
		para23.height=(int)(400*yradio);
		para23.topMargin=(int)(10*yradio);
		imageVideo.setLayoutParams(para23);
		RelativeLayout.LayoutParams para24=(RelativeLayout.LayoutParams)breakline1.getLayoutParams();
		para24.width=(int)(4*xradio);
		para24.height=(int)(96*yradio);
		para24.topMargin=(int)(420*yradio);
		para24.leftMargin=(int)(120*xradio);
		breakline1.setLayoutParams(para24);
		RelativeLayout.LayoutParams para25=(RelativeLayout.LayoutParams)breakline2.getLayoutParams();
		para25.width=(int)(4*xradio);
		para25.height=(int)(96*yradio);
		para25.topMargin=(int)(420*yradio);
		para25.leftMargin=(int)(280*xradio);
		breakline2.setLayoutParams(para25);
		RelativeLayout.LayoutParams para26=(RelativeLayout.LayoutParams)imagecool.getLayoutParams();
		para26.width=(int)(35*xradio);
		para26.height=(int)(35*yradio);
		para26.topMargin=(int)(445*yradio);
		para26.leftMargin=(int)(20*xradio);
		imagecool.setLayoutParams(para26);
		RelativeLayout.LayoutParams para27=(RelativeLayout.LayoutParams)imageCommit.getLayoutParams();
		para27.width=(int)(72*xradio);
		para27.height=(int)(35*yradio);
		para27.topMargin=(int)(445*yradio);
		para27.leftMargin=(int)(140*xradio);
		imageCommit.setLayoutParams(para27);
		RelativeLayout.LayoutParams para28=(RelativeLayout.LayoutParams)play.getLayoutParams();
		para28.width=(int)(84*xradio);
		para28.height=(int)(84*yradio);
		para28.topMargin=(int)(168*yradio);
		para28.leftMargin=(int)(278*xradio);
		play.setLayoutParams(para28);
		
		DetailData detail=data.get(position);
		cool.setText(detail.cool);
		// Text size scales with screen height and divides by density, since setTextSize takes sp:
		// with yradio 1.69 and 480 dpi, 18*1.69*320/480 is about 20.28, truncated to 20.
		cool.setTextSize((int)(18*yradio*320/density));
		RelativeLayout.LayoutParams para=(RelativeLayout.LayoutParams)cool.getLayoutParams();
		para.leftMargin=(int)(80*xradio);
		para.topMargin=(int)(440*yradio);
		cool.setLayoutParams(para);
		commit.setText(detail.comit);
		commit.setTextSize((int)(18*yradio*320/density));
		RelativeLayout.LayoutParams para1=(RelativeLayout.LayoutParams)commit.getLayoutParams();
		para1.leftMargin=(int)(240*xradio);
		para1.topMargin=(int)(440*yradio);
		commit.setLayoutParams(para1);
		time.setText(detail.time);
		time.setTextSize((int)(12*yradio*320/density));
		RelativeLayout.LayoutParams para3=(RelativeLayout.LayoutParams)time.getLayoutParams();
		para3.leftMargin=(int)(510*xradio);
		para3.topMargin=(int)(450*yradio);
		time.setLayoutParams(para3);
		// The downloaded drawable is cached on the shared DetailData entry, so only rows without
		// one start a download.
		if(detail.imageVideo==null){
			thread=new Thread(){
				public void run(){
					try {
						// If the download throws, the assignment is skipped and the entry stays
						// null, but the message below is still sent so the handler clears the
						// placeholder.
						data.get(position).imageVideo=drawable_from_url(data.get(position).vimage);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Message message=new Message();
					message.what=2;
					message.arg1=position;
					handler.sendMessage(message);
				}
			};
			thread.start();
			// Setting the placeholder after start() is still safe: the handler's message is
			// processed on this same UI thread only after getView returns, so the real image is
			// never overwritten.
			imageVideo.setImageResource(activity.getResources().getIdentifier("loading305","drawable",activity.getPackageName()));
		}else{
			imageVideo.setImageDrawable(detail.imageVideo);
		}
		// The listener and the handler read these arrays by position later, after this method has
		// returned.
		vmlocate[position]=detail.vlocate;
		vmid[position]=detail.id;
		videoArray[position]=imageVideo;
		imageVideo.setOnTouchListener( new View.OnTouchListener(){  
	        public boolean onTouch(View v, MotionEvent event) {  
	            // Returning true for every event, including the empty ACTION_DOWN branch, keeps
	            // the view receiving the gesture so that ACTION_UP arrives.
	            if(event.getAction()==MotionEvent.ACTION_DOWN){
	            	
	            }else if(event.getAction()==MotionEvent.ACTION_UP){
	            	Intent intent=new Intent();
			    	 intent.setAction(Intent.ACTION_VIEW);
			    	 // The URI is read from vmlocate when the tap happens and is sent with a
			    	 // generic video type, so any installed video player can take it.
			    	 Uri uri = Uri.parse(vmlocate[position]);
			    	 intent.setDataAndType(uri, "video/*");
			    	 activity.startActivity(intent);
	            }
	            return true;  
	        } }); 
		//分享的两个接口
		wb.setOnTouchListener( new View.OnTouchListener(){  
	        public boolean onTouch(View v, MotionEvent event) {  
	            if(event.getAction()==MotionEvent.ACTION_DOWN){
	            	 
	            }else if(event.getAction()==MotionEvent.ACTION_UP){
	            	 // Both share buttons only show the same notice dialog.
	            	 openDialog();
	            }
	            return true;  
	        } });
		wechat.setOnTouchListener( new View.OnTouchListener(){  
	        public boolean onTouch(View v, MotionEvent event) {  
	            if(event.getAction()==MotionEvent.ACTION_DOWN){
	            	
	            }else if(event.getAction()==MotionEvent.ACTION_UP){
	            	 openDialog();
	            }
	            return true;  
	        } });
		return vi;
	}
	/**
	 * builder.show() already displays the dialog; the message view can be found only after that,
	 * which is why the gravity change comes afterwards.
	 */
	private void openDialog(){
		//新建AlertDialog对象
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("提示");
		builder.setMessage("暂时无法分享");
		builder.setPositiveButton("了解", null);
		AlertDialog dialog=builder.show();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);  
		   message.setGravity(Gravity.CENTER);
		dialog.show(); 
	}
	/**
	 * Downloads url into a "download" location under filename through HTTPDownload, using the
	 * constructor fields and ignoring the execute arguments. It then sends what 1, which the
	 * handler uses only to dismiss the progress dialog.
	 */
	public class connectTask extends AsyncTask<String, String, Integer>{
		ImageView image;
		String url;
		String filename;
		connectTask(ImageView i,String u,String f){
			image=i;
			url=u;
			filename=f;
		}
		protected Integer doInBackground(String ... request){
			// Replaces the shared httpDownload field on each run, so the field holds only the
			// latest task's downloader.
			httpDownload= new HTTPDownload();
			httpDownload.downFile(url,"download",filename,activity);
			Message message=new Message();
			message.what=1;
			handler.sendMessage(message);
			return 0;
		}
		protected void onProgressUpdate(String ... values){
			super.onProgressUpdate(values);
		}
	}
	 /**
	  * The dialog is indeterminate and kept in a field so that closeProgress, called from every
	  * handler message, can dismiss it.
	  */
	 public void showProgress(Activity a, String s) {
	        progressDialog = ProgressDialog.show(a, "", s, true);
	    }
	    public void closeProgress(){
	        // Guards the case where showProgress was never called or the dialog is already gone.
	        if (progressDialog != null && progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
	    }
	    /**
	     * Blocking network call that must run off the UI thread, as the row thread in getView
	     * does. It sends a User-agent header, decodes the whole response into a Bitmap and wraps
	     * it in a drawable.
	     */
	    Drawable drawable_from_url(String url) throws java.net.MalformedURLException, java.io.IOException 
	    { 
	    HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection(); 
	    try {
		    connection.setRequestProperty("User-agent","Mozilla/4.0");
		    connection.connect(); 
		    InputStream input = connection.getInputStream(); 
	
		    // decodeStream returns null for data it cannot decode, which gives a drawable with no
		    // bitmap rather than an exception.
		    Bitmap x = BitmapFactory.decodeStream(input); 
		    input.close();
		    return new BitmapDrawable(x); 
	    } finally {
		    connection.disconnect();
	    }
	    }	
}
