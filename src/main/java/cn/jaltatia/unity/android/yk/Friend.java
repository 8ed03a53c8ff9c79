/*
 * Turns a list of FriendData into full-width list rows. Each row is inflated afresh from a layout
 * and ids looked up by name, and every child is scaled against a 640 by 1136 reference screen.
 * Images a FriendData does not yet hold are fetched on a background thread and stored back into
 * the list entry; the position is then posted to the handler, which draws them into the views
 * recorded for that position. A touch on the action image runs PlatformMod.setFocus off the main
 * thread and, through the handler, passes the row position to the FocusCallback. The per-position
 * arrays are sized once in the constructor, so the list may shrink but must not grow while this
 * adapter is in use.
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

public class Friend extends BaseAdapter {
	private Activity activity;
	private Context context;
	HTTPDownload httpDownload;
	ArrayList<FriendData> data;
	private int[] fans;
	private int[] cool;
	/**
	 * Video location and item id for each position, copied from the FriendData in getView; the
	 * touch listeners read them by position when the touch happens, not when the row is built.
	 */
	String[] vmlocate;
	String[] vmid;
	String mid;
	
	/**
	 * Most recent icon and video views built for each position. The handler's image case writes
	 * into these, so a row re-inflated before its download ends still receives the image.
	 */
	CircleImageView[] iconArray;
	ImageView download;
	ImageView[] videoArray;
	ViewGroup parent;
	View[] itemView;
	
	private String[] nickname;
    private Drawable[] micon;
    /**
     * Screen width over 640 and height over 1136, recomputed on each getView; every size and
     * margin in a row is a reference-pixel value times one of these.
     */
    double xradio;
    double yradio;
    int viewID;
    /**
     * Told the row position once a focus call started from that row has returned.
     */
    public interface FocusCallback {
        public void callbackCall(int position);
    }	
    
    /**
     * Set by the host after construction; while it is null the dialog still closes but no position
     * is reported.
     */
    public FocusCallback callback;
	private LayoutInflater inflater;
	/**
	 * Latest background thread started here; each new download or focus thread replaces this
	 * reference.
	 */
	private Thread thread=null;
	ProgressDialog progressDialog=null;
	/**
	 * Every message but a finished image download (what 2) closes the progress dialog before its
	 * case runs. connectTask sends what 1, which has no case here, so all it does is close the
	 * dialog.
	 */
	private Handler  handler = new Handler(){
		// The no-argument Handler is bound to the looper of the thread that builds this adapter,
		// so these cases run there.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what!=2) closeProgress();
			int id;
			switch(msg.what){
			case 0:
				if(callback != null)
					callback.callbackCall(msg.arg1);
				break;
				
			case 2:
				id=msg.arg1;
				// arg1 is the row position. The download thread wrote the drawables into the list
				// entry before sending, and either one may be null if its fetch failed.
				iconArray[id].setImageDrawable(data.get(id).imageHead);
				iconArray[id].postInvalidate();
				videoArray[id].setImageDrawable(data.get(id).imageVideo);
				videoArray[id].postInvalidate();
				break;
			}
		}
	};

	/**
	 * Keeps the list by reference, so later removals by the caller change getCount; all
	 * per-position arrays take the list's size at this moment.
	 */
	public Friend(Activity parent,Context context,ArrayList<FriendData> da,String mid) {
		activity=parent;
		this.context=context;
		this.data=da;
		this.mid=mid;
		vmlocate=new String[da.size()];
		vmid=new String[da.size()];
		iconArray=new CircleImageView[da.size()];
		videoArray=new ImageView[da.size()];
		itemView=new View[da.size()];
	};
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int id) {
		// Returns the position itself, boxed as an Integer, not the FriendData at it.
		return id;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void openDialog() {
		AlertDialog.Builder b=new AlertDialog.Builder(activity);
		b.setTitle("提示");
		b.setMessage("暂时无法分享");
		b.setPositiveButton("了解", null);
		// show() on the builder creates and displays the dialog, so the message TextView exists
		// and can be found right after it to centre the text.
		AlertDialog d=b.show();
		TextView messageText=(TextView)d.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		d.show();
	}	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		this.parent=parent;
		// For example, a 1080 by 1920 screen gives xradio 1.6875 and yradio about 1.690, so the
		// 128-pixel icon becomes 216 by 216.
		DisplayMetrics dm=new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width=dm.widthPixels;
		int height=dm.heightPixels;
		int densityDpi=dm.densityDpi;
		xradio=width/640.0;
		yradio=height/1136.0;

        // Resources are resolved by name at run time; getIdentifier returns 0 for a name that is
        // not there, and then no view is found.
        viewID = this.activity.getResources().getIdentifier("friend", "layout", this.activity.getPackageName());
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored and a new row is inflated on every call; attachToRoot false
		// leaves attaching the row to the list.
		convertView=inflater.inflate(viewID, parent, false);		
		viewID=activity.getResources().getIdentifier("fans", "id", activity.getPackageName());
		TextView fans=(TextView)convertView.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("cool", "id", activity.getPackageName());
		TextView cool=(TextView)convertView.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("commit", "id", activity.getPackageName());
		TextView commit=(TextView)convertView.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("time", "id", activity.getPackageName());
		TextView time=(TextView)convertView.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("icon", "id", activity.getPackageName());
		CircleImageView icon=(CircleImageView)convertView.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("imageView1", "id", activity.getPackageName());
		ImageView backgroung=(ImageView)convertView.findViewById(viewID);
		
		viewID=activity.getResources().getIdentifier("wb", "id", activity.getPackageName());
		ImageView wb=(ImageView)convertView.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("wechat", "id", activity.getPackageName());
		ImageView wechat=(ImageView)convertView.findViewById(viewID);
		viewID=activity.getResources().getIdentifier("imageVideo", "id", activity.getPackageName());
		ImageView video=(ImageView)convertView.findViewById(viewID);

		viewID=activity.getResources().getIdentifier("imageAction", "id", activity.getPackageName());
		ImageView action=(ImageView)convertView.findViewById(viewID);		
		
		viewID=activity.getResources().getIdentifier("nickname", "id", activity.getPackageName());
		TextView nickname=(TextView)convertView.findViewById(viewID);		
		
		viewID=activity.getResources().getIdentifier("breakline1", "id", activity.getPackageName());
		ImageView breakline1=(ImageView)convertView.findViewById(viewID);		
		viewID=activity.getResources().getIdentifier("breakline2", "id", activity.getPackageName());
		ImageView breakline2=(ImageView)convertView.findViewById(viewID);		
		viewID=activity.getResources().getIdentifier("imageCool", "id", activity.getPackageName());
		ImageView imageCool=(ImageView)convertView.findViewById(viewID);				
		viewID=activity.getResources().getIdentifier("imageCommit", "id", activity.getPackageName());
		ImageView imageCommit=(ImageView)convertView.findViewById(viewID);		
		viewID=activity.getResources().getIdentifier("imageShare", "id", activity.getPackageName());
		ImageView imageShare=(ImageView)convertView.findViewById(viewID);		
						
		viewID=activity.getResources().getIdentifier("play", "id", activity.getPackageName());
		ImageView play=(ImageView)convertView.findViewById(viewID);
		
		// Each child's LayoutParams are cast to RelativeLayout.LayoutParams, so these views must
		// sit directly in a RelativeLayout. Sizes truncate toward zero: 720 times 1.690 gives a
		// 1216-pixel background.
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) backgroung.getLayoutParams();
		layout.height=(int)(720*yradio);
		backgroung.setLayoutParams(layout);
		
		layout = (RelativeLayout.LayoutParams) icon.getLayoutParams();
		layout.width=(int)(128*xradio);
		layout.height=(int)(128*yradio);
		layout.leftMargin=(int)(18*xradio);
		icon.setLayoutParams(layout);
		
		layout = (RelativeLayout.LayoutParams) wb.getLayoutParams();
		layout.width=(int)(64*xradio);
		layout.height=(int)(64*yradio);
		layout.leftMargin=(int)(400*xradio);
		layout.topMargin=(int)(635*yradio);
		wb.setLayoutParams(layout);
		
		layout = (RelativeLayout.LayoutParams) wechat.getLayoutParams();		
		layout.width=(int)(64*xradio);
		layout.height=(int)(64*yradio);
		layout.leftMargin=(int)(480*xradio);
		layout.topMargin=(int)(635*yradio);
		wechat.setLayoutParams(layout);
		
		layout = (RelativeLayout.LayoutParams) video.getLayoutParams();		
		layout.width=(int)(640*xradio);
		layout.height=(int)(480*yradio);
		video.setLayoutParams(layout);		
		
		layout = (RelativeLayout.LayoutParams) action.getLayoutParams();		
		layout.width=(int)(202*xradio);
		layout.height=(int)(66*yradio);
		layout.topMargin=(int)(30*yradio);
		layout.leftMargin=(int)(400*xradio);
		action.setLayoutParams(layout);		
		
		layout = (RelativeLayout.LayoutParams) breakline1.getLayoutParams();
		layout.width=(int)(4*xradio);
		layout.height=(int)(96*yradio);
		layout.topMargin=(int)(620*yradio);
		layout.leftMargin=(int)(120*xradio);
		breakline1.setLayoutParams(layout);		

		layout = (RelativeLayout.LayoutParams) breakline2.getLayoutParams();
		layout.width=(int)(4*xradio);
		layout.height=(int)(96*yradio);
		layout.topMargin=(int)(620*yradio);
		layout.leftMargin=(int)(280*xradio);
		breakline2.setLayoutParams(layout);		
		
		layout = (RelativeLayout.LayoutParams) imageCool.getLayoutParams();
		layout.width=(int)(35*xradio);
		layout.height=(int)(35*yradio);
		layout.topMargin=(int)(645*yradio);
		layout.leftMargin=(int)(20*xradio);
		imageCool.setLayoutParams(layout);			
		layout = (RelativeLayout.LayoutParams) imageCommit.getLayoutParams();
		layout.width=(int)(72*xradio);
		layout.height=(int)(35*yradio);
		layout.topMargin=(int)(645*yradio);
		layout.leftMargin=(int)(140*xradio);
		imageCommit.setLayoutParams(layout);				
		layout = (RelativeLayout.LayoutParams) imageShare.getLayoutParams();
		layout.width=(int)(92*xradio);
		layout.height=(int)(35*yradio);
		layout.topMargin=(int)(645*yradio);
		layout.leftMargin=(int)(290*xradio);
		imageShare.setLayoutParams(layout);					
		
		layout = (RelativeLayout.LayoutParams) play.getLayoutParams();
		layout.width=(int)(84*xradio);
		layout.height=(int)(84*yradio);
		layout.topMargin=(int)(318*yradio);
		layout.leftMargin=(int)(278*xradio);
		play.setLayoutParams(layout);					
		
		FriendData friendData=data.get(position);
		nickname.setText(friendData.nick);
		// Size in sp grows with screen height and shrinks with density over 320; yradio 1.690 at
		// 480 dpi gives 20*1.690*320/480 = 22.5, truncated to 22.
		nickname.setTextSize((int)(20*yradio*320/densityDpi));		
		layout = (RelativeLayout.LayoutParams) nickname.getLayoutParams();
		layout.topMargin=(int)(10*yradio);
		nickname.setLayoutParams(layout);		
		
		// String concatenation prints a null fans value as the word null, while setText on the
		// fields below shows a null as empty text.
		fans.setText("粉絲:"+friendData.fans);
		fans.setTextSize((int)(18*yradio*320/densityDpi));
		layout = (RelativeLayout.LayoutParams) fans.getLayoutParams();
		layout.topMargin=(int)(50*yradio);
		fans.setLayoutParams(layout);		
		
		cool.setText(friendData.cool);
		cool.setTextSize((int)(18*yradio*320/densityDpi));
		layout = (RelativeLayout.LayoutParams) cool.getLayoutParams();
		layout.leftMargin=(int)(80*xradio);
		layout.topMargin=(int)(640*yradio);
		cool.setLayoutParams(layout);

		commit.setText(friendData.comit);
		commit.setTextSize((int)(18*yradio*320/densityDpi));		
		layout = (RelativeLayout.LayoutParams) commit.getLayoutParams();
		layout.leftMargin=(int)(240*xradio);
		layout.topMargin=(int)(640*yradio);
		commit.setLayoutParams(layout);

		time.setText(friendData.time);
		time.setTextSize((int)(12*yradio*320/densityDpi));		
		layout = (RelativeLayout.LayoutParams) time.getLayoutParams();
		layout.leftMargin=(int)(560*xradio);
		layout.topMargin=(int)(660*yradio);
		time.setLayoutParams(layout);
		
		// A null head image means this row has not been fetched. If an earlier head download
		// failed, the field is still null, so the next getView for this position starts another
		// download.
		if (friendData.imageHead==null){
			// load the images in the background, the handler puts them into the row
			thread=new Thread(){
				public void run(){
					try{
						// Both fields are written on this worker thread and read by the handler
						// after the message. An exception on the first URL skips the second one,
						// and the message is still sent, so the row is updated either way.
						data.get(position).imageHead=drawable_from_url(data.get(position).pic);
						data.get(position).imageVideo=drawable_from_url(data.get(position).vimage);
					}catch(MalformedURLException e){e.printStackTrace();}
					catch(IOException e){e.printStackTrace();}
					Message msg=new Message();
					msg.what=2;
					msg.arg1=position;
					handler.sendMessage(msg);
				}};
			thread.start();
			// Placeholder shown until the handler's image case replaces it.
			video.setImageResource(this.activity.getResources().getIdentifier("loading305", "drawable", this.activity.getPackageName()));
		}else{
			icon.setImageDrawable(friendData.imageHead);
			video.setImageDrawable(friendData.imageVideo);
		}
		// Recorded after the download thread starts. The handler cannot read these views before
		// getView returns when its looper is the thread calling getView.
		vmlocate[position]=friendData.vlocate;
		vmid[position]=friendData.id;
		iconArray[position]=icon;
		videoArray[position]=video;
		
		video.setOnTouchListener(
				new View.OnTouchListener() {			
					public boolean onTouch(View arg0, MotionEvent event) {
						// Returning true for every event, ACTION_DOWN included, keeps the gesture
						// on this view so that ACTION_UP arrives; only ACTION_UP acts, and move or
						// cancel does nothing.
						if(event.getAction()!=MotionEvent.ACTION_DOWN){
							if(event.getAction()==MotionEvent.ACTION_UP){
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Uri uri = Uri.parse(vmlocate[position]);  
								intent.setDataAndType(uri, "video/*");  
								activity.startActivity(intent); 							
							} 
						}						
						return true;
					}
				 });	
		action.setOnTouchListener(
				new View.OnTouchListener() {			
					public boolean onTouch(View arg0, MotionEvent event) {
						if(event.getAction()!=MotionEvent.ACTION_DOWN){
							if(event.getAction()==MotionEvent.ACTION_UP){
								// setFocus runs on a new thread; its what 0 message then closes
								// the dialog and reports the position to the callback.
								final PlatformMod platform=new PlatformMod();
								platform.parent=activity;
								
								thread=new Thread(){
									public void run(){
										platform.setFocus(mid, vmid[position]);
										Message msg=new Message();
										msg.what=0;
										msg.arg1=position;
										handler.sendMessage(msg);										
								}};
								thread.start();
								// Shown after the thread starts. When both share one looper, the
								// handler cannot close it earlier, because the message waits until
								// this touch handler returns.
								showProgress(activity,"取消關注...");
							} 
						}						
						return true;
					}
				 });			
		wb.setOnTouchListener(
				new View.OnTouchListener() {			
					public boolean onTouch(View arg0, MotionEvent event) {
						if(event.getAction()!=MotionEvent.ACTION_DOWN){
							if(event.getAction()==MotionEvent.ACTION_UP){
								// Both share buttons only open the notice dialog.
								openDialog();
							} 
						}						
						return true;
					}
				 });						
		wechat.setOnTouchListener(
				new View.OnTouchListener() {			
					public boolean onTouch(View arg0, MotionEvent event) {
						if(event.getAction()!=MotionEvent.ACTION_DOWN){
							if(event.getAction()==MotionEvent.ACTION_UP){
								openDialog();
							} 
						}						
						return true;
					}
				 });			
		itemView[position]=convertView;
		return convertView;
	}

	public void showProgress(Activity act,String message){
		// Indeterminate and not cancelable by the user; only the newest dialog is held, and
		// closeProgress acts on that one.
		this.progressDialog=ProgressDialog.show(act,"",message, true);
	}
	
	public void closeProgress(){
		// Does nothing when no dialog has been shown or it is already dismissed, so every handler
		// message may call it.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();			
		}
	}
	
	Drawable drawable_from_url(String url) throws java.net.MalformedURLException, java.io.IOException {
	    // Throws MalformedURLException for a bad URL string, and IOException when the connection
	    // fails or getInputStream meets an error response; the finally disconnects in every case.
	    HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
	    try {
		    c.setRequestProperty("User-agent", "Mozilla/4.0");
		    c.connect();
		    InputStream is2 = c.getInputStream();
		    // decodeStream returns null for data it cannot decode, which gives a BitmapDrawable
		    // with no bitmap rather than an exception.
		    Bitmap icon=BitmapFactory.decodeStream(is2);
		    is2.close();
		    return new BitmapDrawable(icon);
	    } finally {
		    c.disconnect();
	    }
	}		

	/**
	 * Runs HTTPDownload.downFile off the main thread. The arguments passed to execute are ignored;
	 * the url and file name come from the constructor.
	 */
	public class connectTask extends AsyncTask<String, String, Integer>{
		ImageView image;
		String url;
		String filename=null;
		connectTask(ImageView imageView,String url,String name){
			image=imageView;
			this.url=url;
			this.filename=name;
		}	
	    @Override
	    protected Integer doInBackground(String... message) {
	    	// Each run replaces the shared httpDownload field.
	    	httpDownload=new HTTPDownload();
	    	httpDownload.downFile(url,"download",filename,activity);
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
}
