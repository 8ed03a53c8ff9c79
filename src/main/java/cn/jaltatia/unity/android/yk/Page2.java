/*
 * Builds the rows of a friends list from a shared list of DetailData, scaling each child view from
 * a 640x1136 design grid to the current screen. getView sets the nickname, alternates the row
 * background, picks the follow button image from hyfocus, and starts a background thread to fetch
 * the avatar when it is not cached yet. Worker threads post to the Handler: message 2 puts the
 * downloaded avatar into the CircleImageView stored for that position, and message 0 closes the
 * progress dialog and passes the position to the shared Page1.DeleteCallback. The follow button
 * runs PlatformMod.setFocus off the UI thread.
 */
package cn.jaltatia.unity.android.yk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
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

public class Page2 extends BaseAdapter {
	
	private Context context;
	private Activity activity;
	private Thread thread=null;

	double xradio, yradio;
	int viewID;
	/**
	 * Reuses Page1's callback type; it receives the row position after the follow request returns.
	 */
	public Page1.DeleteCallback callback;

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
	 * Position to the avatar view from the most recent getView call, so a finished avatar download
	 * can find its view.
	 */
	CircleImageView[] iconArray;
	String mid;
	String[] vmlocate;
	String[] vmid;
	
	public Page2(Activity activity,Context context,ArrayList<DetailData> list,String mid){
		this.activity=activity;
		this.context=context;
		this.data=list;
		this.mid=mid;
		vmlocate=new String[list.size()];
		vmid=new String[list.size()];
		// Sized from the list at construction, like vmlocate and vmid, so positions must stay
		// below that size.
		iconArray=new CircleImageView[list.size()];
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * newview is ignored; each call inflates a new row from the page2 layout.
	 */
	@Override
	public View getView(final int position, View newview, ViewGroup parent) {

		this.parent=parent;
		DisplayMetrics dm = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		
		int width = dm.widthPixels;    
		int height = dm.heightPixels; 
		int dpi=dm.densityDpi;
		xradio=width/640.0;
		yradio=height/1136.0;

		int layoutID=activity.getResources().getIdentifier("page2", "layout",  
				activity.getPackageName()); 
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(layoutID, parent,false);

		viewID=activity.getResources().getIdentifier("nickname", "id",  
				activity.getPackageName()); 
		TextView cool=(TextView) view.findViewById(viewID);

		viewID=activity.getResources().getIdentifier("imageView1", "id",  
				activity.getPackageName()); 
		ImageView image=(ImageView)view.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("imageIcon", "id",  
				activity.getPackageName()); 
		// The cast assumes the imageIcon view in the layout is a CircleImageView; another type
		// would throw ClassCastException.
		CircleImageView icon=(CircleImageView)view.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("imageAction", "id",  
				activity.getPackageName()); 
		ImageView action=(ImageView)view.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("imageVideo", "id",  
				activity.getPackageName()); 

		//单个好友容器
		RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams)image.getLayoutParams();
		slp.height=(int) (180*yradio);
		image.setLayoutParams(slp);
		
		//头像图标
		slp = (RelativeLayout.LayoutParams)icon.getLayoutParams();
		// The avatar is a 128-unit square; on a 1080x1920 screen that is (int)(128*1.6875) = 216
		// wide and (int)(128*1.690) = 216 high.
		slp.width=(int) (128*xradio);
		slp.height=(int) (128*yradio);
		slp.leftMargin=(int) (20*xradio);
		slp.topMargin=(int) (25*yradio);
		icon.setLayoutParams(slp);
		
		//关注图片
		slp = (RelativeLayout.LayoutParams)action.getLayoutParams();
		slp.width=(int) (128*xradio);
		slp.height=(int) (64*yradio);
		slp.leftMargin=(int) (480*xradio);
		slp.topMargin=(int) (60*yradio);
		action.setLayoutParams(slp);
				
		DetailData detail;
		detail=data.get(position);
		
		cool.setText(detail.nick);
		// With yradio 1.690 and densityDpi 480, 18*1.690*320/480 ≈ 20.3, truncated to 20 sp.
		cool.setTextSize((int)(18*yradio*320/dpi));
		slp = (RelativeLayout.LayoutParams)cool.getLayoutParams();
		slp.topMargin=(int)(68*yradio);
		cool.setLayoutParams(slp);
		
		//奇偶行背景交替
		if(position%2==0){
			// Even positions use one background and odd positions the other, so neighbouring rows
			// differ.
			int resID = activity.getResources().getIdentifier("fansbara", "drawable", activity.getPackageName());
			image.setImageResource(resID);
		}else{
			int resID = activity.getResources().getIdentifier("fansbarb", "drawable", activity.getPackageName());
			image.setImageResource(resID);					
		}
		
		// hyfocus must be non-null; "2" shows the cancel image, "1" the follow image, and any
		// other value hides the button while it still takes up its space.
		if(detail.hyfocus.equals("2"))
		{
			int resID=activity.getResources().getIdentifier("btn_att_cancel", "drawable",  
					activity.getPackageName());
			action.setImageResource(resID);
		}else if(detail.hyfocus.equals("1")){
			int resID=activity.getResources().getIdentifier("btn_att", "drawable",  
					activity.getPackageName());
			action.setImageResource(resID);
		}else{
			action.setVisibility(View.INVISIBLE);
		}
		
		//头像处理
		if(detail.imageHead==null){			
			// No placeholder is set, so the avatar shows whatever the layout supplies until
			// message 2 arrives.
			thread=new Thread(){
				public void run(){
					try {
						// A failed download leaves imageHead null but still sends message 2, so
						// the avatar is set to a null drawable.
						data.get(position).imageHead=drawable_from_url(data.get(position).pic);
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
		}else{
			icon.setImageDrawable(detail.imageHead);
		}
		
	
		vmlocate[position]=detail.vlocate;
		vmid[position]=detail.id;
		
		// Stored before getView returns; the download message is handled on the Handler's thread,
		// and when that is the UI thread it is processed only after this assignment.
		iconArray[position]=icon;
		
		action.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Consuming ACTION_DOWN lets the button receive ACTION_UP, where the request
				// starts.
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
					
				}else if(arg1.getAction()== MotionEvent.ACTION_UP){
					final PlatformMod lm=new PlatformMod();
					lm.parent=activity;
					thread=new Thread(){
						public void run(){
							// Runs with the user id and this row's id; the dialog text shown below
							// speaks of cancelling the follow, whatever the current hyfocus is.
							lm.setFocus(mid, vmid[position]);
							
							Message msg=new Message();
							msg.what=0;
							msg.arg1=position;
							handler.sendMessage(msg);
						}
					};
					thread.start();
					// Shown after the thread starts; the closing message cannot be handled until
					// this listener returns, so the dialog is already up.
					showProgress(activity,"取消關注...");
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
			 // Every message but a finished avatar download (what 2) closes the progress dialog.
			 if(msg.what!=2) closeProgress();
			switch (msg.what) {   
			case 0: //收关注取消信息
				if(callback!=null){
					callback.callbackCall(msg.arg1);
				}
				break;
				
			case 2: //收图片处理消息
				// Uses the view last stored for this position and the drawable the worker wrote
				// into the item.
				iconArray[msg.arg1].setImageDrawable(data.get(msg.arg1).imageHead);
				iconArray[msg.arg1].postInvalidate();
				break;

			}
		}
	};		
	
	
	/**
	 * Same downloader as in Page1; its message 1 has no case here either, so it only closes the
	 * progress dialog.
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
			httpDownload.downFile(url, "download", filename, activity);
			Message msg=new Message();
			msg.what=1;
			handler.sendMessage(msg);
			return 0;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		
	}      

	//显示进度条
    public void showProgress(Activity activity,String str){
        progressDialog = ProgressDialog.show(activity, "", str, true);
    }
    
    //关闭进度条
    public void closeProgress(){
         if(progressDialog!=null&&progressDialog.isShowing()){
              progressDialog.dismiss();
         }
    }
    /**
     * Blocking fetch and decode used by the avatar threads; decodeStream yields null for
     * undecodable data, and the connection is released in finally.
     */
    Drawable drawable_from_url (String url) throws java.net.MalformedURLException, java.io.IOException
    {
         HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
         try {
             conn.setRequestProperty("User-agent", "Mozilla/4.0");
             conn.connect();
             InputStream input = conn.getInputStream(); 
             Bitmap x = BitmapFactory.decodeStream(input);
             input.close();
             return new BitmapDrawable(x);
         } finally {
             conn.disconnect();
         }
    }
}
