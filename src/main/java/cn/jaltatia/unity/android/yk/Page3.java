/*
 * Builds one list row per DetailData entry and scales each row's views from a 640x1136 layout to
 * the current screen. When an entry has no avatar yet, a background thread loads it, and releasing
 * the action button sends a follow-state toggle through PlatformMod on another thread. Both
 * threads report back by posting to the shared handler, which updates views on the main thread:
 * what 0 carries a toggle result and what 2 a loaded avatar. The views those messages touch are
 * read from fields (view, iconArray), so the handler updates whichever view was stored last.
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

public class Page3 extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private int[] cool;
	private int[] fans;
	private String[] nickname; 
	private Drawable[] micon;

	ArrayList<DetailData> data;

	/**
	 * The action button that was released most recently; handler case 0 changes its image.
	 */
	ImageView view;

	String mid;
	String[] vmlocate;	//用户所在地
	String[] vmid;	//用户id
	CircleImageView[] iconArray;   //保存所有的头像

	private Activity activity;

	double xradio;
	double yradio;
	int viewID;
	ViewGroup parent;

	/**
	 * The per-position arrays are sized once from the list here, so positions must stay below the
	 * list size at construction.
	 */
	public Page3(Activity activity,Context ctx,ArrayList<DetailData> d,String m) {
		this.activity = activity;

		this.context = ctx;

		data = d;
		mid = m;

		vmlocate = new String[data.size()];
		vmid = new String[data.size()];
		iconArray = new CircleImageView[data.size()];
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
	public View getView(final int position, View convertView, ViewGroup p) {
		parent = p;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int screenDpi = dm.densityDpi;

		// For example, a screen 1080 pixels wide gives xradio 1.6875, so the 128-unit avatar width
		// becomes 216 pixels.
		xradio = screenWidth / 640.0;
		yradio = screenHeight / 1136.0;

		int id = activity.getResources().getIdentifier("page2", "layout", activity.getPackageName()); 
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(id, p, false);

		viewID = activity.getResources().getIdentifier("nickname", "id", activity.getPackageName()); 
		TextView textNickname = (TextView) view.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("imageView1", "id", activity.getPackageName()); 
		ImageView imageBack = (ImageView) view.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("imageIcon", "id", activity.getPackageName()); 
		CircleImageView imageIcon = (CircleImageView) view.findViewById(viewID);
		viewID = activity.getResources().getIdentifier("imageAction", "id", activity.getPackageName()); 
		ImageView imageAction = (ImageView) view.findViewById(viewID);

		viewID = activity.getResources().getIdentifier("imageVideo", "id", activity.getPackageName()); 

		//设置背景图大小
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageBack.getLayoutParams(); 
		params.height = (int)(180*yradio);
		imageBack.setLayoutParams(params);

		//设置头像图
		params = (RelativeLayout.LayoutParams) imageIcon.getLayoutParams(); 
		params.width  = (int)(128*xradio);
		params.height = (int)(128*yradio);
		params.leftMargin = (int)(20*xradio);
		params.topMargin = (int)(25*yradio);
		imageIcon.setLayoutParams(params);

		//设置关注按钮
		params = (RelativeLayout.LayoutParams) imageAction.getLayoutParams(); 
		params.width  = (int)(128*xradio);
		params.height = (int)(64*yradio);
		params.leftMargin = (int)(480*xradio);
		params.topMargin = (int)(60*yradio);
		imageAction.setLayoutParams(params);


		DetailData detail = data.get(position);

		textNickname.setText(detail.nick);
		// The size is 18 scaled by yradio and by 320/dpi, then truncated: with yradio 1.0 it is 18
		// at 320 dpi and 12 at 480 dpi.
		textNickname.setTextSize((int)(18*yradio*320/screenDpi));

		//设置文本的参数
		RelativeLayout.LayoutParams LP_nicknm = (RelativeLayout.LayoutParams) textNickname.getLayoutParams(); 
		LP_nicknm.topMargin = (int)(68*yradio);
		textNickname.setLayoutParams(LP_nicknm);

		//设置背景图片
		if(position % 2 == 0)
			imageBack.setImageResource(activity.getResources().getIdentifier("fansbara", "drawable", activity.getPackageName()));
		else
			imageBack.setImageResource(activity.getResources().getIdentifier("fansbarb", "drawable", activity.getPackageName()));

		// The value "2" shows btn_att_cancel and "1" shows btn_att; any other value hides the
		// button but keeps its space.
		if(detail.hyfocus.equals("2"))
			imageAction.setImageResource(activity.getResources().getIdentifier("btn_att_cancel", "drawable", activity.getPackageName()));
		else if(detail.hyfocus.equals("1"))
			imageAction.setImageResource(activity.getResources().getIdentifier("btn_att", "drawable", activity.getPackageName()));
		else
			imageAction.setVisibility(View.INVISIBLE);

		//设置头像
		if(detail.imageHead == null)
		{
			// The loaded drawable is stored on the shared DetailData, so later rows for this
			// position reuse it. The message is posted even when loading fails, and the handler
			// then sets the still-null imageHead.
			thread = new Thread()
			{
				@Override
				public void run() {
					try {
						data.get(position).imageHead = drawable_from_url(data.get(position).pic);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					Message message = new Message();
					message.what = 2;
					message.arg1 = position;
					handler.sendMessage(message);
				}
			};
			thread.start();
		}else
			imageIcon.setImageDrawable(detail.imageHead);

		vmlocate[position] = detail.vlocate;
		vmid[position] = detail.id;
		// Lets handler case 2 find the avatar view for this position; a later getView for the same
		// position replaces it.
		iconArray[position] = imageIcon;

		//设置action按钮的交互事件
		imageAction.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN){
				}
				else if(arg1.getAction() == MotionEvent.ACTION_UP){
					final PlatformMod platform= new PlatformMod();
					platform.parent = activity;
					Page3.this.view = (ImageView)arg0;

					thread = new Thread(){

						public void run() {
							// A result of "11" becomes arg1 0, which makes the handler show
							// btn_att_cancel and store hyfocus "2"; any other result becomes arg1
							// 1.
							String result = platform.setFocus(mid, vmid[position]);

							Message message = new Message();
							message.what = 0;
							if(result.equals("11"))
								message.arg1 = 0;
							else
								message.arg1 = 1;
							message.arg2 = position;
							handler.sendMessage(message);
						}
					};
					thread.start();
					// The dialog stays up until the handler receives a what 0 message from this
					// thread.
					showProgress(activity, "取消關注...");
				}
				// Consumes every touch event, including ACTION_DOWN, so the ACTION_UP branch is
				// reached.
				return true;
			}
		});

		return view;
	}

	//Handler
	private Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// Runs for every message but an avatar load (what 2), which does not end a follow request.
			if(msg.what != 2) closeProgress();
			switch(msg.what)
			{
			case 0:
				if(msg.arg1 == 0)
					view.setImageResource(activity.getResources().getIdentifier("btn_att_cancel", "drawable", activity.getPackageName()));
				else
					view.setImageResource(activity.getResources().getIdentifier("btn_att", "drawable", activity.getPackageName()));
				// the row in arg2 keeps its new state, which a rebuilt row shows
				data.get(msg.arg2).hyfocus = msg.arg1 == 0 ? "2" : "1";
				if(callback != null)
					callback.callbackCall(msg.arg1);
				break;
			case 1:
				break;
			case 2://头像
				// arg1 holds the row position, and the view is the one most recently recorded for
				// it in iconArray.
				iconArray[msg.arg1].setImageDrawable(data.get(msg.arg1).imageHead);
				iconArray[msg.arg1].postInvalidate();
				break;
			}
		}
	};

	/**
	 * Holds only the most recently started thread.
	 */
	private Thread thread = null;

	ProgressDialog progressDialog = null;
	/**
	 * Each call replaces the stored dialog, so closeProgress dismisses only the latest one.
	 */
	public void showProgress(Activity activity,String msg){
		progressDialog = ProgressDialog.show(activity, "", msg, true);
	}

	public void closeProgress(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	/**
	 * Downloads url into filename through HTTPDownload, then posts a what 1 message, which only
	 * closes the progress dialog.
	 */
	public class connectTask extends AsyncTask<String, String, Integer> {

		ImageView image;
		String url;
		String filename;

		connectTask(ImageView image,String url,String filename){
			this.image = image;
			this.url = url;
			this.filename = filename;
		}

		@Override
		protected Integer doInBackground(String... message) {
			httpDownload = new HTTPDownload();
			httpDownload.downFile(url, "download", filename,activity);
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

	/**
	 * Sends a browser-like User-agent header and decodes the response body into a Bitmap. The
	 * connection is disconnected in finally even when reading throws.
	 */
	Drawable drawable_from_url(String url) throws MalformedURLException, IOException  
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestProperty("User-agent", "Mozilla/4.0");
			con.connect();
			InputStream is   = con.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);  //将流解码为Bitmap
			is.close();
			return new BitmapDrawable(bitmap); //向Bitmap传递数据得到Drawable
		} finally {
			con.disconnect();
		}
	}

	HTTPDownload httpDownload;

	/**
	 * Called after each toggle result with arg1: 0 when the result was "11", otherwise 1.
	 */
	public Page1.DeleteCallback callback;


}
