/*
 * Shows the device camera through OpenCV with a downloaded video drawn over it by a
 * VideoSurfaceView, with on-screen buttons to play, pause, restart, switch camera and leave.
 * onCreate reads the video address and parameters from the intent, scales the controls to the
 * screen, shows a progress dialog and one second later starts a background download. When the
 * download ends, a message to the main-thread handler loads the file into the MediaPlayer and
 * inserts the video view beneath the controls. From then on each camera frame is copied into the
 * bitmap shared with VideoSurfaceView and drawn through its drawCamera. isPlay holds the play
 * state that the buttons and the pause/resume lifecycle read and set.
 */
package cn.jaltatia.unity.android.yk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.intel.inde.mp.IProgressListener;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * 
 * 
 * 播放纹理追踪的页面
 * 
 * 
 */
public class MediaPlayerSurfaceStubActivity extends Activity implements
		CameraBridgeViewBase.CvCameraViewListener2, View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "MediaPlayerSurfaceStubActivity";
	/**
	 * Stays null until the download message is handled; onCameraFrame, onPause and onResume check
	 * for null before using it.
	 */
	private VideoSurfaceView mVideoView = null;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Made in the download handler and only handed to VideoSurfaceView.
	 */
	private GLSurfaceView view = null;

	private CameraBridgeViewBase mOpenCvCameraView; // 摄像头

	/**
	 * Picks which of the two camera views in the layout is used; nothing in this class changes it
	 * from true.
	 */
	private boolean mIsJavaCamera = true;
	protected Resources mResources;

	double xradio; // 横向拉伸的比率
	double yradio; // 纵向拉伸的比率

	private ImageView pauseBtn;
	private ImageView cancelBtn;
	private ImageView switchBtn;
	private ImageView backBtn;
	private ImageView topBar;
	private ImageView bottomBar;

	/**
	 * Only ever 0 or 1, flipped by the switch button and passed to setCameraIndex.
	 */
	int CameraIndex = 0; // 记录当前的摄像头
	ProgressDialog progressDialog = null;
	

	/**
	 * Set by the pause and restart buttons; onPause and onResume read it to stop and restart
	 * playback.
	 */
	boolean isPlay = false;
	String url;
	String mid;
	String vid;
	String filename;
	/**
	 * Assigned on the download thread and read in the handler, which runs only after the message
	 * that thread sends once the download returns.
	 */
	HTTPDownload httpDownload;
	Handler mHandler;
	Bitmap bmp;
	
	/**
	 * Read from the intent extras and handed unchanged to VideoSurfaceView.
	 */
	float r;
	float g;
	float b;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The intent must carry these extras, and url must be non-null for the filename below.
		Bundle bundle = this.getIntent().getExtras();
		r = bundle.getFloat("r");
		g = bundle.getFloat("g");
		b = bundle.getFloat("b");
		
		
		url = bundle.getString("url");
		mid = bundle.getString("mid");
		vid = bundle.getString("vid");

		// Keeps the text after the last slash, so "a/b/clip.mp4" gives "clip.mp4"; with no slash,
		// lastIndexOf returns -1 and the whole url is kept.
		filename = url.substring(url.lastIndexOf("/") + 1);

		// 去掉状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Created on the main thread, so handleMessage runs there too, which lets the download
		// task's message add views to the layout.
		mHandler = new Handler()
		{	
			@Override
			public void handleMessage(Message msg) {
	            switch(msg.what){
	            case 1://下载结束，加载视频
	               try {  
	            	   // If setDataSource throws, as when the download produced no file, the page
	            	   // says that the video could not be had and closes.
	            	   String path = httpDownload.resultFile.getAbsolutePath();
	                   mMediaPlayer.setDataSource(path);    
	                   
	               } catch (Exception e) {   
	                  Log.e(TAG, e.getMessage(), e);   
	                  closeProgress();
	                  Toast.makeText(MediaPlayerSurfaceStubActivity.this, "影片下载失败", Toast.LENGTH_SHORT).show();
	                  finish();
	                  break;
	               }  
	               
	               // The video view is built only once its data source is set.
	               view = new GLSurfaceView(MediaPlayerSurfaceStubActivity.this);

					mVideoView = new VideoSurfaceView(getApplicationContext(),
							mMediaPlayer, MediaPlayerSurfaceStubActivity.this,
							view, progressListener,mid,vid,r,g,b);
					
					// Sharing the camera view's layout params makes the video view cover the same
					// area.
					ViewGroup.LayoutParams params = mOpenCvCameraView.getLayoutParams();
					
					mVideoView.setLayoutParams(params);  

					RelativeLayout ll = (RelativeLayout) findViewById(R.id.layout1);

					// Index 0 makes it the first child, drawn before the later children such as
					// the buttons and bars, so they stay visible above it.
					ll.addView(mVideoView,0);
					
					// The activity's own onResume ran before this view existed, so it is resumed
					// by hand here.
					mVideoView.onResume();
					
					closeProgress();
	            	break;
	            }			
				super.handleMessage(msg);
			}		
		};
		

		// No data source yet; it is set only when the download message arrives, and the player is
		// released in onDestroy.
		mMediaPlayer = new MediaPlayer();

		// 获得相机上的那块view
		if (mIsJavaCamera)
			mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.tutorial1_activity_java_surface_view);
		else
			mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.tutorial1_activity_native_surface_view);
		mOpenCvCameraView.setVisibility(View.VISIBLE);
		mOpenCvCameraView.setCvCameraViewListener(this);
		mOpenCvCameraView.setZOrderOnTop(false);	
		
		
		

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int densityDpi = dm.densityDpi;

		// Layout is designed for 1136x640; on a 1920x1080 screen xradio is about 1.69 and yradio
		// about 1.69.
		xradio = width / 1136.0;
		yradio = height / 640.0;// 根据手机的分辨率来调整放大或缩小的比例

		// 从xml中找到控件
		pauseBtn = (ImageView) findViewById(R.id.imageView5);
		cancelBtn = (ImageView) findViewById(R.id.imageView4);
		switchBtn = (ImageView) findViewById(R.id.imageView6);
		backBtn = (ImageView) findViewById(R.id.imageView3);

		topBar = (ImageView) findViewById(R.id.imageView1);
		bottomBar = (ImageView) findViewById(R.id.imageView2);

		// 进行布局的调整
		RelativeLayout.LayoutParams para2 = (RelativeLayout.LayoutParams) pauseBtn.getLayoutParams();
		// On 1920 wide this gives (int)(145*1920/1136) = 245 px.
		para2.width = (int) (145 * xradio);
		para2.height = (int) (47 * yradio);
		para2.bottomMargin = 17;
		// Centres the button: with width 1920 and button 245, leftMargin is 960 - 122 = 838.
		para2.leftMargin = width / 2 - para2.width / 2;
		pauseBtn.setLayoutParams(para2);
		pauseBtn.setOnClickListener(this); // 设置监听

		RelativeLayout.LayoutParams para21 = (RelativeLayout.LayoutParams) cancelBtn.getLayoutParams();
		para21.width = (int) (145 * xradio);
		para21.height = (int) (47 * yradio);
		para21.bottomMargin = 17;
		// Buttons are centred at one sixth, one half and five sixths of the width; here 320 - 122
		// = 198.
		para21.leftMargin = width / 6 - para21.width / 2;
		cancelBtn.setLayoutParams(para21);
		cancelBtn.setOnClickListener(this); // 设置监听

		RelativeLayout.LayoutParams para22 = (RelativeLayout.LayoutParams) switchBtn.getLayoutParams();
		para22.width = (int) (145 * xradio);
		para22.height = (int) (47 * yradio);
		para22.bottomMargin = 17;
		para22.leftMargin = width * 5 / 6 - para22.width / 2;
		switchBtn.setLayoutParams(para22);
		switchBtn.setOnClickListener(this); // 设置监听

		RelativeLayout.LayoutParams para23 = (RelativeLayout.LayoutParams) backBtn.getLayoutParams();
		para23.width = (int) (75 * xradio);
		para23.height = (int) (75 * yradio);
		para23.topMargin = 3;
		para23.leftMargin = 30;
		backBtn.setLayoutParams(para23);
		backBtn.setOnClickListener(this); // 设置监听
		// onTouch only swaps the image and returns false, so the click listener still fires.
		backBtn.setOnTouchListener(this); // 颜色的改变

		RelativeLayout.LayoutParams para24 = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
		para24.height = (int) (81 * yradio);
		topBar.setLayoutParams(para24);

		RelativeLayout.LayoutParams para25 = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
		para25.height = (int) (81 * yradio);
		bottomBar.setLayoutParams(para25);

		showProgress(this,
				"\uff7cv\uff64\ue6ffU\uff78\ufffd\uff64...");

		Handler h2 = new Handler();// 新建handler
		// The runnable is posted on the main thread and from there starts the download task.
		h2.postDelayed(run, 1000);// 延时1000毫秒执行线程runnable
		
	}

	Runnable run = new Runnable() {
		public void run() {
			// The argument passed to execute is ignored by doInBackground.
			new connectTask(url, "video/",filename).execute("");
		};
	};

	
	@Override
	public void onPause() {
		super.onPause();
		if (mOpenCvCameraView != null)
			mOpenCvCameraView.disableView();
		// Drawing and playing stop in the background; a stretch being recorded ends there.
		if (mVideoView != null) {
			mVideoView.onPause();
			if (isPlay && !isFinishing())
				mVideoView.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loading completes asynchronously; the camera is enabled in mLoaderCallback, which
		// restarts it after onPause disabled it.
		OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_9, this,
				mLoaderCallback);

		if (mVideoView != null) {
			mVideoView.onResume();
			// what was playing when the page went to the background goes on, as a new stretch
			if (isPlay)
				mVideoView.play();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onDestroy() {
		super.onDestroy();
		if (mOpenCvCameraView != null)
			mOpenCvCameraView.disableView();
		mMediaPlayer.release();
	}

	@Override
	public void onCameraViewStarted(int width, int height) {
	}

	@Override
	public void onCameraViewStopped() {
	}

	// 每次更新摄像机图像就会调用
	@Override
	public Mat onCameraFrame(final CameraBridgeViewBase.CvCameraViewFrame inputFrame) {

		// Until the video view exists, frames are neither copied nor drawn.
		if (mVideoView == null) {
			return null;
		} else {

			// The shared bitmap is sized from the frames and reused; later frames are copied into
			// it, and it is made anew when their size changes, as after a camera switch.
			if (VideoSurfaceView.bmp == null || VideoSurfaceView.bmp.getWidth() != inputFrame.rgba().cols()
					|| VideoSurfaceView.bmp.getHeight() != inputFrame.rgba().rows()) {
								
				VideoSurfaceView.bmp = Bitmap.createBitmap(inputFrame.rgba().cols(),
						inputFrame.rgba().rows(), Bitmap.Config.ARGB_8888);
			}

			// matToBitmap needs the bitmap to match the frame size, which the check above ensures.
			Utils.matToBitmap(inputFrame.rgba(), VideoSurfaceView.bmp);

			mVideoView.drawCamera();
			// The frame is returned for the camera view to show as well.
			return inputFrame.rgba();
		}
	}

	/**
	 * Downloads the video off the main thread and then signals mHandler with message 1.
	 */
	public class connectTask extends AsyncTask<String, String, Integer> {

		String url;
		String path;
		String filename;
		connectTask(String url,String path,String filename) {
			this.url = url;
			this.path = path;
			this.filename = filename;
			
		}

		@Override
		protected Integer doInBackground(String... message) {
			httpDownload = new HTTPDownload();
			httpDownload.downFile(url, path, filename,MediaPlayerSurfaceStubActivity.this);
			// The "record" folder is created and emptied before playback can start.
			httpDownload.fileUtils.creatSDDir("record");
			httpDownload.fileUtils.clearFiles("record");
			// This message is sent after every download attempt; the handler decides from the
			// result file whether playback can begin.
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
			return 0;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * Every callback is empty; the listener is only passed to VideoSurfaceView.
	 */
	public IProgressListener progressListener = new IProgressListener() {

		@Override
		public void onMediaStart() {

		}

		@Override
		public void onMediaProgress(float progress) {

		}

		@Override
		public void onMediaDone() {

		}

		@Override
		public void onMediaPause() {

		}

		@Override
		public void onMediaStop() {

		}

		@Override
		public void onError(Exception exception) {
		}
	};

	// OPENCV导入库
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			// On SUCCESS the camera view is enabled; any other status is handled by
			// BaseLoaderCallback.
			switch (status) {
			case LoaderCallbackInterface.SUCCESS: {
				Log.i(TAG, "OpenCV loaded successfully");
				if (mOpenCvCameraView != null) {

					mOpenCvCameraView.setZOrderOnTop(false);
					mOpenCvCameraView.enableView(); // 开启摄像头
				}
			}
				break;
			default: {
				super.onManagerConnected(status);
			}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {

		// Toggles isPlay and the video, swapping the button image to match.
		if (v == pauseBtn) {
			if (isPlay) {
				isPlay = false;
				mVideoView.pause();
				pauseBtn.setImageResource(R.drawable.cam_btn_start);
			} else {
				isPlay = true;
				mVideoView.play();
				pauseBtn.setImageResource(R.drawable.cam_btn_startr);
			}

		} else if (v == cancelBtn) {
			// After restarting, the state is reset to not playing so the next press of the pause
			// button plays.
			mVideoView.restart(); // 重新开始
			pauseBtn.setImageResource(R.drawable.cam_btn_start);
			isPlay = false;
		} else if (v == backBtn) {
			// Playback is stopped before the activity closes.
			mVideoView.stop();
			finish();
		} else if (v == switchBtn) {
			// The view is disabled before changing the index so that enabling it opens the other
			// camera; the new frame size is handled in onCameraFrame.
			if (CameraIndex == 0) {
				mOpenCvCameraView.disableView();
				mOpenCvCameraView.setCameraIndex(1);
				mOpenCvCameraView.enableView();
				CameraIndex = 1;
				switchBtn.setImageResource(R.drawable.cam_btn_toggleother);
			} else {
				mOpenCvCameraView.disableView();
				mOpenCvCameraView.setCameraIndex(0);
				mOpenCvCameraView.enableView();
				CameraIndex = 0;
				switchBtn.setImageResource(R.drawable.cam_btn_toggleself);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v == backBtn)
				backBtn.setImageResource(R.drawable.btn_backp);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (v == backBtn)
				backBtn.setImageResource(R.drawable.btn_back);
		}
		// Returning false leaves the event unconsumed so onClick still runs.
		return false;
	}

	public void showProgress(Activity activity, String msg) {
		// Indeterminate dialog with an empty title, kept in progressDialog for closeProgress.
		progressDialog = ProgressDialog.show(activity, "", msg, true);
	}

	public void closeProgress() {
		// Does nothing when no dialog was shown or it is already dismissed, so it can be called
		// from both the error and success paths.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}
}
