/*
 * Builds one list row for each PlazaData item and scales every size from a 640x1136 design to the
 * real screen. A row whose images are not loaded yet starts a background download. A Handler bound
 * to the creating thread then paints the images into the views stored for that position.
 * Per-position ids, cool state and views are kept in parallel arrays, which the touch listeners
 * and the handler read by index. Tapping the video opens PlazaDetail. Tapping the cool button
 * calls PlatformMod.setCool on a thread, and the handler then repaints the button and records the
 * new state.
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
import android.os.Bundle;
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

public class Plaza extends BaseAdapter
{
	private String[] nickname;
	private Drawable[] micon;
	private int[] cool;
	private int[] fans;
	HTTPDownload httpDownload;
	private Activity activity;
	private Context context;		
	private LayoutInflater inflater;
	ArrayList<PlazaData> data;
	String mid;
	int viewID;
	/**
	 * The cool button most recently tapped; handler messages 0 and 1 repaint this view rather than
	 * looking one up from arg1.
	 */
	ImageView view;
	private Thread thread = null;
	PlazaData plaza;
	/**
	 * Holds only the latest dialog from showProgress, and that is the one closeProgress dismisses.
	 */
	ProgressDialog progressDialog = null;
	int type;
	/**
	 * Parallel per-position arrays sized once from the list in the constructor; getView fills slot
	 * position each time it builds a row, so every position passed in must stay below the size the
	 * list had at construction.
	 */
	String[] vmid;
	String[] vmetid;
	CircleImageView[] iconArray;
	ImageView[] videoArray;
	String[] vmcool;
	
	/**
	 * Ratios of the real screen to the 640x1136 design, recomputed on every getView; widths and
	 * left margins are design values times xradio, heights and top margins times yradio.
	 */
	double xradio;
	double yradio;
	public Plaza(Activity activity,Context context, ArrayList<PlazaData> data,String mid,int type)
	{
		this.activity = activity;
		this.context = context;
		this.data = data;
		this.mid = mid;
		vmetid = new String[data.size()];
		vmid = new String[data.size()];
		this.vmcool = new String[data.size()];
		this.type = type;
		iconArray = new CircleImageView[data.size()];
		videoArray = new ImageView[data.size()];
	}
	public int getCount()
	{
		return data.size();
	}
	/**
	 * Returns the position itself, not the PlazaData at that position.
	 */
	public Object getItem(int item)
	{
		return item;
	}
	public long getItemId(int id)
	{
		return id;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		DisplayMetrics dm = new DisplayMetrics();
        //取得窗口属性
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        //窗口的宽度
        int screenWidth = dm.widthPixels ;
         
        //窗口高度
        int screenHeight = dm.heightPixels;
         
        //屏幕密度
        int screenDensity = dm.densityDpi;
         
        
        // For a 720x1280 screen, xradio is 720/640 = 1.125 and yradio is 1280/1136 ≈ 1.127, so the
        // 320x320 block below becomes 360x360 after the int casts.
        xradio = screenWidth/(double)640;
		yradio = screenHeight/(double)1136;
		
		// Layouts, ids and drawables are looked up by name at run time, so these names must exist
		// in the host package; getIdentifier returns 0 for a missing name.
		int layoutID = activity.getResources().getIdentifier("plaza", "layout", activity.getPackageName());
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// A fresh row is inflated on every call and convertView is not reused, so each call builds
		// new views and attaches new listeners.
		View v= inflater.inflate(layoutID, parent, false);
   
        
        viewID = activity.getResources().getIdentifier("icon", "id", activity.getPackageName());
    	CircleImageView icon  = (CircleImageView) v.findViewById(viewID);
        
    	viewID = activity.getResources().getIdentifier("imageShare", "id", activity.getPackageName());
	    ImageView background = (ImageView) v.findViewById(viewID);
	    
	    viewID = activity.getResources().getIdentifier("imageVideo", "id", activity.getPackageName());
	    ImageView video = (ImageView) v.findViewById(viewID);
	    
	    viewID = activity.getResources().getIdentifier("cool", "id", activity.getPackageName());
	    ImageView cool = (ImageView) v.findViewById(viewID);
	    
	    viewID = activity.getResources().getIdentifier("top", "id", activity.getPackageName());
	    ImageView top = (ImageView) v.findViewById(viewID);
	    
	    viewID = activity.getResources().getIdentifier("layout1", "id", activity.getPackageName());
	    RelativeLayout layout = (RelativeLayout)v.findViewById(viewID);
	    // On a screen whose proportions differ from 640:1136, square design sizes come out as
	    // rectangles, because the two axes use different ratios.
	    RelativeLayout.LayoutParams  para2 =  (RelativeLayout.LayoutParams)layout.getLayoutParams(); 
		para2.width = (int) (320*xradio);
		para2.height = (int) (320*yradio);
	    layout.setLayoutParams(para2);
	    
	    RelativeLayout.LayoutParams  para21 =  (RelativeLayout.LayoutParams)background.getLayoutParams(); 
		para21.width = (int) (300*xradio);
		para21.height = (int) (108*yradio);	
		para21.leftMargin = (int) (10*xradio);
		para21.topMargin = (int) (212*yradio);
		background.setLayoutParams(para21);
		
		RelativeLayout.LayoutParams  para22 =  (RelativeLayout.LayoutParams)icon.getLayoutParams(); 
		para22.width = (int) (72*xradio);
		para22.height = (int) (72*yradio);
		para22.leftMargin = (int) (24*xradio);
		para22.topMargin = (int) (225*yradio);		
		icon.setLayoutParams(para22);
		
		RelativeLayout.LayoutParams  para23 =  (RelativeLayout.LayoutParams)cool.getLayoutParams(); 
		para23.width = (int) (64*xradio);
		para23.height = (int) (64*yradio);
		para23.leftMargin = (int) (220*xradio);
		para23.topMargin = (int) (240*yradio);
		cool.setLayoutParams(para23);
		
		RelativeLayout.LayoutParams  para24 =  (RelativeLayout.LayoutParams)video.getLayoutParams(); 
		para24.width = (int) (300*xradio);
		para24.height = (int) (300*yradio);
		para24.leftMargin = (int) (10*xradio);
		para24.topMargin = (int) (10*yradio);
		video.setLayoutParams(para24);
		
		// Only the first row gets a top badge, and its drawable depends on type being 1, 2 or 3;
		// any other type leaves the top view as the layout defines it.
		if(position == 0)
		{
			if(type == 1)
			{
				top.setImageResource(activity.getResources().getIdentifier("top1_nlab", "drawable", activity.getPackageName()));
				RelativeLayout.LayoutParams  para25 =  (RelativeLayout.LayoutParams)top.getLayoutParams(); 
				para25.width = (int) (80*xradio);
				para25.height = (int) (80*yradio);
				para25.leftMargin = (int) (10*xradio);
				para25.topMargin = (int) (10*yradio);
				top.setLayoutParams(para25);

			}
			if(type == 2)
			{
				top.setImageResource(activity.getResources().getIdentifier("top1_plab", "drawable", activity.getPackageName()));
				RelativeLayout.LayoutParams  para25 =  (RelativeLayout.LayoutParams)top.getLayoutParams(); 
				para25.width = (int) (80*xradio);
				para25.height = (int) (80*yradio);
				para25.leftMargin = (int) (10*xradio);
				para25.topMargin = (int) (10*yradio);
				top.setLayoutParams(para25);
			}
			if(type == 3)
			{
				top.setImageResource(activity.getResources().getIdentifier("top1_rlab", "drawable", activity.getPackageName()));
				RelativeLayout.LayoutParams  para25 =  (RelativeLayout.LayoutParams)top.getLayoutParams(); 
				para25.width = (int) (80*xradio);
				para25.height = (int) (80*yradio);
				para25.leftMargin = (int) (10*xradio);
				para25.topMargin = (int) (10*yradio);
				top.setLayoutParams(para25);

			}
		}
	
		
		// plaza is a field that each getView overwrites, so the listeners below read position and
		// the arrays rather than this field.
		plaza = data.get(position);
		
		// While the head image is still null, every rebuild of the row starts another download
		// thread, including after an earlier failure. A loading picture is shown until message 2
		// arrives.
		if(plaza.imageHead == null)
		{
			
			thread = new Thread()	
			{
				public void run()
				{
					try 
					{
						// The video image is fetched only if the head image did not throw. On any
						// exception the fields keep their old values, yet message 2 is still sent
						// and the handler repaints the row.
						data.get(position).imageHead = drawable_from_url(data.get(position).pic);
						data.get(position).imageVideo = drawable_from_url(data.get(position).vimage);
					} 
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
					Message msg = new Message();
	    			msg.what = 2;
	    			msg.arg1  = position;
	    			handler.sendMessage(msg);
				}
			};			
			thread.start();
			video.setImageResource(activity.getResources().getIdentifier("loading305", "drawable", activity.getPackageName()));
		}
		else
		{
			icon.setImageDrawable(plaza.imageHead);
			video.setImageDrawable(plaza.imageVideo);
		}
		// Only "1" swaps in the highlighted cool button; any other value keeps the layout's
		// default image.
		if(plaza.cool.equals("1"))
		{
			cool.setImageResource(activity.getResources().getIdentifier("button_cool_h", "drawable", activity.getPackageName()));
		}
		
		vmetid[position] = plaza.vmetid;
		vmid[position] = plaza.vid;
		vmcool[position] = plaza.cool;
		// Stored so the handler can reach this row's views when its download finishes; a later
		// getView for the same position replaces them.
		iconArray[position] = icon;
		videoArray[position] = video;
		
	    // Returning true for every event, ACTION_DOWN included, is what keeps ACTION_UP coming to
	    // this listener. The tap passes the row's vid under the key vmetid, together with mid.
	    video.setOnTouchListener(new View.OnTouchListener()
		{
	        public boolean onTouch(View v, MotionEvent event)
	        {
	               if (event.getAction() == MotionEvent.ACTION_DOWN) 
	               {

	               } 
	               else if (event.getAction() == MotionEvent.ACTION_UP) 
	               {	
	            	   	Intent intent = new Intent();
	            	   	intent.setClass(activity,PlazaDetail.class);
	            	   	Bundle bundle = new Bundle();
	            	   	bundle.putString("vmetid", vmid[position]);
	            	   	bundle.putString("mid", mid);
	            	   	intent.putExtras(bundle);
	            	   	activity.startActivity(intent);
	               }
	        	   return true;
	        }
	    });
	    
	    cool.setOnTouchListener(new View.OnTouchListener()
		{
	        public boolean onTouch(View v, MotionEvent event)
	        {
	               if (event.getAction() == MotionEvent.ACTION_DOWN) 
	               {
	            	 
	               } 
	               else if (event.getAction() == MotionEvent.ACTION_UP) 
	               {	          				
	            	   // Taps on a row whose stored state is "3" do nothing; otherwise the mid
	            	   // check chooses between the notice dialog and the server call.
	            	   if(!vmcool[position].equals("3"))
            		   {
	            		   if(mid.equals("0000"))
	            		   {
	            			   openDialog();
	            		   }
	            		   else
	            		   {
	            			   final PlatformMod lm = new PlatformMod();
	            			   lm.parent = activity;
	            			   // Remembered so the handler can repaint this exact button once the
	            			   // server answers.
	            			   view = (ImageView)v;
	            			   thread = new Thread()	
		       					{
		       						public void run()
		       						{
		       							String result = lm.setCool(mid,vmid[position]);
		       							
		       		    				if(result.equals("11"))//赞操作成功
		       		    				{
		       		    					handler.sendMessage(handler.obtainMessage(0, position, 0));
		       		    				}
		       		    				else if(result.equals("21"))//取消赞操作成功
		       		    				{
		       		    					handler.sendMessage(handler.obtainMessage(1, position, 0));
		       		    				}
		       		    				else // any other reply, a failure included: message 3 only closes the progress dialog
		       		    				{
		       		    					handler.sendEmptyMessage(3);
		       		    				}
		       						}
		       					};	       			
		       					thread.start();
		       					// The dialog appears after the thread starts, but the reply is
		       					// handled on this thread through the handler, so it cannot be
		       					// dismissed before it is shown. A stored "1" means the item is
		       					// already cool, so that case gets the undo text.
		       					if(vmcool[position].equals("1"))
		       					{
			       					showProgress(activity, "取消酷...");
		       					}
		       					else
		       					{
		       						showProgress(activity, "給酷中...");
		       					}
	            		   }
            		   }
	               }
	               return true;
	        }
	    });
		return v;
	}
	/**
	 * The dialog's message TextView exists only once the dialog is shown, so it is centered after
	 * bd.show(); the second show() acts on the dialog that is already showing.
	 */
	private void openDialog()
	{
        AlertDialog.Builder bd = new AlertDialog.Builder(activity);
        bd.setTitle("提示");
        bd.setMessage("请先注册影酷会员");
        bd.setPositiveButton("知道", null);
        AlertDialog ad = bd.show();
        TextView message = (TextView)ad.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
        ad.show();
	}
	 /**
	  * Bound to the thread that creates the adapter, so the download and cool threads hand their
	  * view updates to it. Every message but a finished download (2) first dismisses any open
	  * progress dialog.
	  */
	 private Handler handler = new Handler()
	    {
	    	public void handleMessage(Message msg)
	    	{
	    		super.handleMessage(msg);
	    		if(msg.what != 2) closeProgress();
				switch(msg.what)
				{
					case 0://给赞
					{
						Plaza.this.view.setImageResource(activity.getResources().getIdentifier("button_cool_h", "drawable", activity.getPackageName()));
						// arg1 is the row, whose stored state a rebuilt row and the next tap read
						vmcool[msg.arg1] = data.get(msg.arg1).cool = "1";
					}break;
					case 1://取消赞
					{
						Plaza.this.view.setImageResource(activity.getResources().getIdentifier("button_cool", "drawable", activity.getPackageName()));
						vmcool[msg.arg1] = data.get(msg.arg1).cool = "0";
					}break;
					case 2://图片下载完成
					{
						// The drawables are null if the download threw, and setting null clears
						// the image.
						Plaza.this.iconArray[msg.arg1].setImageDrawable(Plaza.this.data.get(msg.arg1).imageHead);
						Plaza.this.iconArray[msg.arg1].postInvalidate();
						Plaza.this.videoArray[msg.arg1].setImageDrawable(Plaza.this.data.get(msg.arg1).imageVideo);
						Plaza.this.videoArray[msg.arg1].postInvalidate();
						
					}break;
				}
	    	}
	    };
	public void showProgress(Activity activity,String text)
	{
		// Indeterminate spinner with an empty title; the reference replaces any earlier dialog in
		// progressDialog.
		progressDialog = ProgressDialog.show(activity, "", text, true);
	}
	/**
	 * Does nothing when no dialog was ever shown or the last one is already closed.
	 */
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
	/**
	 * Opens the URL, sends a fixed User-agent header, decodes the whole body as one bitmap and
	 * wraps it. The connection is disconnected whether this returns or throws. It does network I/O
	 * on the calling thread, so it is called only from the background thread in getView.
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

}
