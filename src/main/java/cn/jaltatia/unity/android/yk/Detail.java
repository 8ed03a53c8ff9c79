/*
 * A list adapter that builds one row per DetailData. It inflates a layout found by name, scales
 * each child from a 640×1136 design grid to the real screen, then fills in the row's texts and
 * images. It also attaches touch handlers: tapping the video opens a viewer, and the share buttons
 * show a notice. The follow button calls PlatformMod.setFocus on a worker thread, and the handler
 * applies the reply to the row. Per-row arrays, the view field and progressDialog are shared
 * between getView, the listeners and the handler.
 */
package cn.jaltatia.unity.android.yk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;

public class Detail extends BaseAdapter {

	/**
	 * The follow listener sets view to the icon just tapped, so the handler can change that icon's
	 * image once the reply arrives.
	 */
	ImageView view,download;
	int viewID;
	ArrayList<DetailData> data;
	private Context context; 
	/**
	 * Ratios of the screen size to the 640×1136 design size. They are recomputed on every getView
	 * call and multiply every size and margin below.
	 */
	double xradio;
	double yradio;
	/**
	 * These parallel arrays are sized to the list at construction and filled as each row is shown.
	 * The listeners read them by position when tapped, so positions must stay below that starting
	 * size.
	 */
	String[] vmlocate;
	String[] vmid;
	/**
	 * The user id given as mineid, sent with every follow request.
	 */
	String mid;
	String[] hyfocus;
	private String[] nickname;
	private int[] fans;
	private int[] cool;
	private Drawable[] micon;
	private LayoutInflater inflater;
	private Thread thread = null;
	HTTPDownload httpDownload;
	ProgressDialog progressDialog = null;
	
	/**
	 * Only the arrays are created here. Their slots stay null until getView first builds the
	 * matching row.
	 */
	public Detail(Activity activity,Context context,ArrayList<DetailData> data,String mineid) {
		this.context = context;
		this.data = data;
		this.activity = activity;
		mid = mineid;
		vmlocate = new String[data.size()];
		vmid = new String[data.size()];
		hyfocus = new String[data.size()];
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		DisplayMetrics dm = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int dpi = dm.densityDpi; 
		// For example, a 1080×1920 screen gives xradio = 1.6875 and yradio ≈ 1.690, so the
		// 128-unit icon comes out 216 px wide and 216 px tall.
		xradio = screenWidth/640.0;
		yradio = screenHeight/1136.0;
        
		// Resources are looked up by name at run time. Each lookup writes into the shared viewID
		// field before the next one runs.
		viewID = activity.getResources().getIdentifier("detail", "layout", activity.getPackageName());
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		// Passing parent with false lets the root get its layout parameters without being
		// attached. The casts to RelativeLayout.LayoutParams below require each looked-up child to
		// sit directly in a RelativeLayout.
		View cv = inflater.inflate(viewID,parent,false); 
		viewID = activity.getResources().getIdentifier("fans", "id", activity.getPackageName());
		TextView tf = (TextView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("cool", "id", activity.getPackageName());
		TextView tc = (TextView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("commit", "id", activity.getPackageName());
		TextView tcomit = (TextView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("time", "id", activity.getPackageName());
		TextView time = (TextView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("icon", "id", activity.getPackageName());
		CircleImageView icon = (CircleImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("imageView1", "id", activity.getPackageName());
		ImageView idback1 = (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("wb", "id", activity.getPackageName());
		ImageView wb = (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("wechat", "id", activity.getPackageName());
		ImageView wechat = (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("imageVideo", "id", activity.getPackageName());
		ImageView imageV = (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("imageAction", "id", activity.getPackageName());
		ImageView imageA = (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("nickname", "id", activity.getPackageName());
		TextView nick = (TextView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("breakline1", "id", activity.getPackageName());
		ImageView break1 = (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("breakline2", "id", activity.getPackageName());
		ImageView break2= (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("imageCool", "id", activity.getPackageName());
		ImageView icool= (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("imageCommit", "id", activity.getPackageName());
		ImageView icomit= (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("imageShare", "id", activity.getPackageName());
		ImageView ishare= (ImageView)cv.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("play", "id", activity.getPackageName());
		ImageView iplay= (ImageView)cv.findViewById(viewID);
		
		// Each block scales design pixels by the ratios. The image's height is 720 × yradio, and
		// its width is left as the layout gives it.
		RelativeLayout.LayoutParams para2 = (RelativeLayout.LayoutParams)idback1.getLayoutParams();
		para2.height = (int) (720.0*yradio);
		idback1.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)icon.getLayoutParams();
		para2.width = (int) (128.0*xradio);
		para2.height = (int) (128.0*yradio);
		para2.leftMargin = (int) (18*xradio);
		icon.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)wb.getLayoutParams();
		para2.width = (int) (64.0*xradio);
		para2.height = (int) (64.0*yradio);
		para2.leftMargin = (int) (400.0*xradio);
		para2.topMargin = (int) (635.0*yradio);
		wb.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)wechat.getLayoutParams();
		para2.width = (int) (64.0*xradio);
		para2.height = (int) (64.0*yradio);
		para2.leftMargin = (int) (480.0*xradio);
		para2.topMargin = (int) (635.0*yradio);
		wechat.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)imageV.getLayoutParams();
		para2.width = (int) (640.0*xradio);
		para2.height = (int) (480.0*yradio);
		imageV.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)imageA.getLayoutParams();
		para2.width = (int) (202.0*xradio);
		para2.height = (int) (66.0*yradio);
		para2.topMargin = (int) (30*yradio);
		para2.leftMargin = (int)(400.0*xradio);
		imageA.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)break1.getLayoutParams();
		para2.width = (int) (4.0*xradio);
		para2.height = (int) (96.0*yradio);
		para2.topMargin = (int) (620.0*yradio);
		para2.leftMargin = (int)(120.0*xradio);
		break1.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)break2.getLayoutParams();
		para2.width = (int) (4.0*xradio);
		para2.height = (int) (96.0*yradio);
		para2.topMargin = (int) (620.0*yradio);
		para2.leftMargin = (int)(280.0*xradio);
		break2.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)icool.getLayoutParams();
		para2.width = (int) (35.0*xradio);
		para2.height = (int) (35.0*yradio);
		para2.topMargin = (int) (645.0*yradio);
		para2.leftMargin = (int)(20.0*xradio);
		icool.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)icomit.getLayoutParams();
		para2.width = (int) (72.0*xradio);
		para2.height = (int) (35.0*yradio);
		para2.topMargin = (int) (645.0*yradio);
		para2.leftMargin = (int)(140.0*xradio);
		icomit.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)ishare.getLayoutParams();
		para2.width = (int) (92.0*xradio);
		para2.height = (int) (35.0*yradio);
		para2.topMargin = (int) (645.0*yradio);
		para2.leftMargin = (int)(290.0*xradio);
		ishare.setLayoutParams(para2);
		
		para2 = (RelativeLayout.LayoutParams)iplay.getLayoutParams();
		para2.width = (int) (84.0*xradio);
		para2.height = (int) (84.0*yradio);
		para2.topMargin = (int) (318.0*yradio);
		para2.leftMargin = (int)(278.0*xradio);
		iplay.setLayoutParams(para2);
		
		DetailData dt;
		
		dt = data.get(position);
		nick.setText(dt.nick);
		// Text size is scaled by height and by 320/dpi, then truncated. At yradio 1.690 and 480
		// dpi, 20 × 1.690 × 320 / 480 ≈ 22.5, which becomes 22.
		nick.setTextSize((int) (20*yradio*320.0/dpi));
		para2 = (RelativeLayout.LayoutParams)nick.getLayoutParams();
		para2.topMargin = (int)(10.0*yradio);
		nick.setLayoutParams(para2);
		
		// The view named fans displays the row's time field.
		tf.setText(dt.time);
		tf.setTextSize((int) (18*yradio*320.0/dpi));
		para2 = (RelativeLayout.LayoutParams)tf.getLayoutParams();
		para2.topMargin = (int)(50.0*yradio);
		tf.setLayoutParams(para2);
		
		tc.setText(dt.cool);
		tc.setTextSize((int) (18*yradio*320.0/dpi));
		para2 = (RelativeLayout.LayoutParams)tc.getLayoutParams();
		para2.leftMargin = (int)(80.0*xradio);
		para2.topMargin = (int)(640.0*yradio);
		tc.setLayoutParams(para2);
		
		tcomit.setText(dt.comit);
		tcomit.setTextSize((int) (18*yradio*320.0/dpi));
		para2 = (RelativeLayout.LayoutParams)tcomit.getLayoutParams();
		para2.leftMargin = (int)(240.0*xradio);
		para2.topMargin = (int)(640.0*yradio);
		tcomit.setLayoutParams(para2);
		
		icon.setImageDrawable(dt.imageHead);
		imageV.setImageDrawable(dt.imageVideo);
		
		// "1" shows the cancel icon and "0" the follow icon. Any other value keeps the image from
		// the layout.
		if(dt.hyfocus.equals("1")) {
			imageA.setImageResource(activity.getResources().getIdentifier("btn_att_cancel", "drawable", activity.getPackageName()));
		}
		else if(dt.hyfocus.equals("0")) {
			imageA.setImageResource(activity.getResources().getIdentifier("btn_att", "drawable", activity.getPackageName()));
		}
		
		// These values are copied out so the listeners, which run later, can read them by
		// position.
		vmlocate[position] = dt.vlocate;
		hyfocus[position] = dt.hyfocus;
		vmid[position] = dt.id;
		
		imageV.setOnTouchListener(new View.OnTouchListener() {  
	           
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            } else if (event.getAction() == MotionEvent.ACTION_UP) {    
	            		Intent in = new Intent(Intent.ACTION_VIEW);
	            		Uri u = Uri.parse(vmlocate[position]);
	            		in.setDataAndType(u, "video/*");
	            		activity.startActivity(in);
	            }  
	        	return true;
	        }  
	    }); 
		imageA.setOnTouchListener(new View.OnTouchListener() {  
	           
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            } else if (event.getAction() == MotionEvent.ACTION_UP && !hyfocus[position].equals("3")) {
	        		final PlatformMod lm = new PlatformMod();
	        		lm.parent = activity;
	        		
	        		// Store the tapped icon so the handler can update it after the reply.
	        		view = (ImageView)v;
	        		
	        		// The network call runs off the touch thread. The result goes back through
	        		// handler, which runs on that handler's own looper.
	        		thread = new Thread() { // 创建子线程    
	        		public void run() {    
	        			String result = lm.setFocus(mid,vmid[position]);
	        			// "11" becomes message 0 (cancel icon) and "21" becomes message 1 (follow
	        			// icon), each with the row in arg1. Any other reply, a failure included,
	        			// sends message 2, which only closes the progress dialog.
	        			if(result.equals("11"))handler.sendMessage(handler.obtainMessage(0, position, 0));
	        			else if(result.equals("21"))handler.sendMessage(handler.obtainMessage(1, position, 0));
	        			else handler.sendEmptyMessage(2);
	        		}    
            		}; 
            		// The progress dialog can be shown after the thread starts. If the handler is
            		// bound to this same thread, it cannot process the reply until onTouch
            		// returns.
            		thread.start();
            		// The message follows the current state: "1" means the tap cancels the follow,
            		// any other value means it adds one.
            		if(hyfocus[position].equals("1"))showProgress(activity,"取消關注...");
            		else showProgress(activity,"關注中...");
            }  
	        	return true;
	        }  
	    });

		// Both share buttons only show the notice dialog.
		wb.setOnTouchListener(new View.OnTouchListener() {  
            
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            } else if (event.getAction() == MotionEvent.ACTION_UP) {    
	            	openDialog();
	            }  
	        	return true;
	        }  
	    });
		wechat.setOnTouchListener(new View.OnTouchListener() {  
	           
	        @Override  
	        public boolean onTouch(View v, MotionEvent event) {  
	        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            } else if (event.getAction() == MotionEvent.ACTION_UP) {    
	            	openDialog();
	            }  
	        	return true;
	        }  
	    });
		
		return cv;
	}
	
	private Activity activity;
	
	/**
	 * Every message first closes the progress dialog. Messages 0 and 1 then set the icon on view
	 * and store the follow state of row arg1, which a rebuilt row and the next tap read.
	 */
	private Handler handler = new Handler() {  
		// Built with the no-argument constructor, so it is bound to the looper of the thread that
		// created the adapter.
		@Override  
        public void handleMessage(Message msg) {  
			super.handleMessage(msg);
        	closeProgress();
			switch(msg.what) {
			case(0):
				view.setImageResource(activity.getResources().getIdentifier("btn_att_cancel", "drawable", activity.getPackageName()));
				// The chained assignment updates both the array and the DetailData. A row rebuilt
				// by getView copies its state from data, so it shows the new state too.
				hyfocus[msg.arg1] = data.get(msg.arg1).hyfocus = "1";
				break;
			case(1):
				view.setImageResource(activity.getResources().getIdentifier("btn_att", "drawable", activity.getPackageName()));
				hyfocus[msg.arg1] = data.get(msg.arg1).hyfocus = "0";
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * A notice dialog with a single button that just closes it.
	 */
	private void openDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("提示");
		builder.setMessage("暂时无法分享");
		builder.setPositiveButton("了解", null);
		AlertDialog dialog =  builder.show();
		// The message TextView exists only after the dialog has been shown, which is why the text
		// is centred after show.
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		message.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Shows an indeterminate dialog with no title. Each call replaces the field, so only the
	 * newest dialog can be closed.
	 */
	public void showProgress(Activity activity,String str) {
		progressDialog = ProgressDialog.show(activity,"", str, true); 
	}

	public void closeProgress() {
		// Message 2 or a download message can arrive when no dialog is open, so the field is
		// checked before dismiss.
		if(progressDialog!=null&&progressDialog.isShowing()) {
		progressDialog.dismiss();
		}
	}
	
	/**
	 * Downloads url under the name filename with the "download" argument on a background thread,
	 * then sends message 1 to the shared handler.
	 */
	public class connectTask extends AsyncTask<String, String, Integer> {
		ImageView image;
		String url;
		String filename;
		connectTask(ImageView image,String url,String filename) {
			this.image = image;
			this.url = url;
			this.filename = filename;
		}
		@Override
		protected Integer doInBackground(String... message) {        
			// Every run replaces the adapter-wide httpDownload field.
			httpDownload = new HTTPDownload();
			httpDownload.downFile(url,"download",filename,activity);
			Message msg = new Message();
	  	    msg.what = 1;   
	  	    handler.sendMessage(msg);
			return 0;                 
		} 
		
		@Override        
		protected void onProgressUpdate(String... values) {        
			super.onProgressUpdate(values);        
		} 
	}
}
