/*
 * A full-screen activity that shows a camera preview through OpenCV and plays a downloaded video
 * with it. onCreate reads a colour, the video URL and the mid and vid strings from the intent
 * extras, and sizes the controls from a 1136 by 640 design. It then shows a progress dialog; a
 * second later connectTask downloads the video, empties "record/" and posts message 1 to mHandler.
 * The handler sets the MediaPlayer source and adds a VideoSurfaceView, after which onCameraFrame
 * copies each frame into its static bitmap and calls drawCamera. Buttons start, restart or stop
 * the video and switch cameras.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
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

public class InteractiveVideo extends Activity implements CameraBridgeViewBase.CvCameraViewListener2,View.OnClickListener,View.OnTouchListener{
    private static final String TAG = "MediaPlayerSurfaceStubActivity";
    private VideoSurfaceView mVideoView = null;
    private MediaPlayer mMediaPlayer = null;
    private CameraBridgeViewBase mOpenCvCameraView;
    private GLSurfaceView view = null;
    static {
        if (!OpenCVLoader.initDebug()) {
            Log.d("ERROR", "Unable to load OpenCV");
        } else {
            Log.d("SUCCESS", "OpenCV loaded");
        }
    }

    private boolean mIsJavaCamera = true;
    RelativeLayout layout;
    /**
     * Tracks the open camera. It starts at 1 to match the setCameraIndex(1) call in onCreate, and
     * onClick flips it between 0 and 1.
     */
    int CameraIndex=1;
    Bitmap bmp;
    private ImageView pauseBtn,cancelBtn,switchBtn,backBtn,topBar,bottomBar;
    int viewID;
    /**
     * Scale factors from a 1136 by 640 design layout to the real screen, used for the sizes of the
     * buttons and bars.
     */
    double xradio,yradio;
    HTTPDownload httpDownload;
    ProgressDialog progressDialog = null;
    float r,g,b;
    String url;
    String mid,vid;
    String filename;
    /**
     * True from the pause-button tap that starts playback until a tap on cancel; onPause and
     * onResume read it to pause and resume the video.
     */
    boolean isPlay=false;
    /**
     * On SUCCESS, enables the camera view so frames start to arrive; any other status goes to the
     * base class handling.
     */
    private BaseLoaderCallback  mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");

                    if (mOpenCvCameraView != null) {
                        mOpenCvCameraView.setZOrderOnTop(false);
                        mOpenCvCameraView.enableView();
                    }
                } break;
                default:
                {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };
    Handler mHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime through getIdentifier, so each of
        // these names must exist in the app's resources.
        int layoutID=getResources().getIdentifier("interactivevideo", "layout", getPackageName());
        layout =(RelativeLayout)LayoutInflater.from(this).inflate(layoutID, null);
        addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        Bundle bundle=this.getIntent().getExtras();
        r=bundle.getFloat("r");
        g=bundle.getFloat("g");
        b=bundle.getFloat("b");
        url=bundle.getString("url");
        mid=bundle.getString("mid");
        vid=bundle.getString("vid");
        // Keeps the text after the last slash as the local file name: a URL ending in
        // /media/clip.mp4 gives clip.mp4. With no slash, lastIndexOf returns -1, the substring
        // starts at 0, and the whole URL is used.
        filename=url.substring(url.lastIndexOf("/")+1);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Created on the main thread, so handleMessage runs there even though connectTask sends
        // from its background thread. Message 1 means the download step has ended, whether it
        // succeeded or not.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // 接收消息并且去更新UI线程上的控件内容
                switch (msg.what) {
                    case 1:
                        try {
                            // If the download produced no file, resultFile is null. With no video
                            // to play the page says so and closes.
                            String path=httpDownload.resultFile.getAbsolutePath();
                            mMediaPlayer.setDataSource(path);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            closeProgress();
                            Toast.makeText(InteractiveVideo.this, "影片下载失败", Toast.LENGTH_SHORT).show();
                            finish();
                            break;
                        }
                        // The video view is built only now, after the data source is set. Until
                        // then mVideoView is null, and onCameraFrame, onPause and onResume skip
                        // it.
                        view=new GLSurfaceView(InteractiveVideo.this);
                        mVideoView = new VideoSurfaceView(getApplicationContext(), mMediaPlayer,InteractiveVideo.this,view,progressListener,mid,vid,r,g,b);
                        // Sharing the camera view's layout params places the video in the same
                        // area, and index 0 draws it beneath the other children, such as the
                        // buttons.
                        ViewGroup.LayoutParams params = mOpenCvCameraView.getLayoutParams();
                        mVideoView.setLayoutParams(params);
                        layout.addView(mVideoView,0);
                        // Called on the new view directly, because the activity's own onResume ran
                        // earlier while mVideoView was still null.
                        mVideoView.onResume();
                        closeProgress();
                }

                super.handleMessage(msg);

            }
        };
        mMediaPlayer = new MediaPlayer();
        viewID=getResources().getIdentifier("tutorial1_activity_java_surface_view", "id", getPackageName());
        mOpenCvCameraView = (CameraBridgeViewBase) layout.findViewById(viewID);
        mOpenCvCameraView.setVisibility(SurfaceView.VISIBLE);
        mOpenCvCameraView.setCvCameraViewListener(this);
        mOpenCvCameraView.setZOrderOnTop(false);
        mOpenCvCameraView.setCameraIndex(1);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth  = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int densityDpi = dm.densityDpi;
        // Example on a 1920 by 1080 screen: xradio is 1920/1136, about 1.690, and yradio is
        // 1080/640 = 1.6875. The pause button therefore becomes (int)245.07 = 245 by (int)79.3 =
        // 79 pixels.
        xradio=screenWidth/1136.0;
        yradio=screenHeight/640.0;
        //暂停按钮
        viewID=getResources().getIdentifier("imageView5", "id", getPackageName());
        pauseBtn=(ImageView)layout.findViewById(viewID);
        //取消按钮
        viewID=getResources().getIdentifier("imageView4", "id", getPackageName());
        cancelBtn=(ImageView)layout.findViewById(viewID);
        //切换摄像头按钮
        viewID=getResources().getIdentifier("imageView6", "id", getPackageName());
        switchBtn=(ImageView)layout.findViewById(viewID);
        //后退按钮
        viewID=getResources().getIdentifier("imageView3", "id", getPackageName());
        backBtn=(ImageView)layout.findViewById(viewID);
        //上边栏
        viewID=getResources().getIdentifier("imageView1", "id", getPackageName());
        topBar=(ImageView)layout.findViewById(viewID);
        //下边栏
        viewID=getResources().getIdentifier("imageView2", "id", getPackageName());
        bottomBar=(ImageView)layout.findViewById(viewID);
        //计算
        RelativeLayout.LayoutParams para2;
        para2   =   (RelativeLayout.LayoutParams) pauseBtn.getLayoutParams();
        para2.width = (int)(145* xradio);
        para2.height = (int)(47* yradio);
        para2.bottomMargin=17;
        // Centres the button horizontally: 1920/2 - 245/2 = 960 - 122 = 838 pixels from the left.
        // Cancel and switch are centred at one sixth and five sixths of the width. Margins such as
        // 17 are raw pixels and are not scaled.
        para2.leftMargin=screenWidth/2-para2.width/2;
        pauseBtn.setLayoutParams(para2);
        pauseBtn.setOnClickListener(this);
        para2=(RelativeLayout.LayoutParams) cancelBtn.getLayoutParams();
        para2.width = (int)(145* xradio);
        para2.height = (int)(47* yradio);
        para2.bottomMargin=17;
        para2.leftMargin=screenWidth/6-para2.width/2;
        cancelBtn.setLayoutParams(para2);
        cancelBtn.setOnClickListener(this);
        para2=(RelativeLayout.LayoutParams) switchBtn.getLayoutParams();
        para2.width = (int)(145* xradio);
        para2.height = (int)(47* yradio);
        para2.bottomMargin=17;
        para2.leftMargin=screenWidth*5/6-para2.width/2;
        switchBtn.setLayoutParams(para2);
        switchBtn.setOnClickListener(this);
        switchBtn.setImageResource(getResources().getIdentifier("cam_btn_toggleother", "drawable", getPackageName()));
        //后退按钮
        para2=(RelativeLayout.LayoutParams) backBtn.getLayoutParams();
        para2.width = (int)(75* xradio);
        para2.height = (int)(75* yradio);
        para2.topMargin=3;
        para2.leftMargin=30;
        backBtn.setLayoutParams(para2);
        backBtn.setOnClickListener(this);
        // The touch listener only swaps the pressed image; clicks still reach onClick.
        backBtn.setOnTouchListener(this);
        //上边栏
        para2=(RelativeLayout.LayoutParams) topBar.getLayoutParams();
        para2.height = (int)(81* yradio);
        topBar.setLayoutParams(para2);
        //下边栏
        para2=(RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        para2.height = (int)(81* yradio);
        bottomBar.setLayoutParams(para2);
        // Called directly with SUCCESS, because the libraries were loaded in the static block, so
        // the camera view is enabled here rather than after a loader service answers.
        mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        //开始下载影片
        showProgress(this,"影片下载中...");
        Handler h2=new Handler();
        // The download starts one second later, on the main thread's looper, once the progress
        // dialog is already showing.
        h2.postDelayed(run, 1000);

    }
    Runnable run=new Runnable() {

        @Override
        public void run() {
            // The video goes into "video/" under the app files directory, with the trailing slash
            // that HTTPDownload's concatenation needs.
            new connectTask(url,"video/",filename).execute("");
        }

    };
    @Override
    public void onPause()
    {
        super.onPause();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        // Drawing and playing stop in the background; a stretch being recorded ends there.
        if(mVideoView!=null){
            mVideoView.onPause();
            // When the activity is finishing, playback is not paused here; onDestroy releases the
            // player instead.
            if(isPlay && !isFinishing())
                mVideoView.pause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // the camera view disabled in onPause is opened again
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.enableView();

        if(mVideoView!=null)
        {
            mVideoView.onResume();
            // what was playing when the page went to the background goes on, as a new stretch
            if(isPlay)
                mVideoView.play();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        // Releases the player that mVideoView was built with; it cannot be used after this.
        mMediaPlayer.release();
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
    }

    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // Frames are ignored until the download has finished and the video view exists.
        if(mVideoView==null)
            return null;
        // The bitmap is allocated at the size of the frames, again when that changes, as
        // after a switch to a camera of another resolution.
        if(VideoSurfaceView.bmp==null || VideoSurfaceView.bmp.getWidth()!=inputFrame.rgba().cols() || VideoSurfaceView.bmp.getHeight()!=inputFrame.rgba().rows())
            VideoSurfaceView.bmp = Bitmap.createBitmap(inputFrame.rgba().cols(), inputFrame.rgba().rows(), Bitmap.Config.ARGB_8888);
        if(inputFrame.rgba() != null){
            // Copies the frame's RGBA pixels into the shared static bitmap and then asks
            // mVideoView to draw; the same Mat is returned to the camera view.
            Utils.matToBitmap(inputFrame.rgba(), VideoSurfaceView.bmp);
            mVideoView.drawCamera();
        }
        return inputFrame.rgba();
    }

    @Override
    public void onClick(View v) {
        // A tap while already playing does nothing; the icon and isPlay change back only through
        // cancel.
        if(v==pauseBtn){
            if(!isPlay){
                isPlay=true;
                mVideoView.play();
                pauseBtn.setImageResource(getResources().getIdentifier("cam_btn_startr", "drawable", getPackageName()));
            }
        }else if(v==cancelBtn){
            // Cancel restarts the video view, shows the start icon again and clears isPlay, so the
            // pause button can start playback anew.
            mVideoView.restart();
            pauseBtn.setImageResource(getResources().getIdentifier("cam_btn_start", "drawable", getPackageName()));
            isPlay=false;
        }else if(v==backBtn){
            mVideoView.stop();
            finish();
        }else if(v==switchBtn){
            // The view is disabled before setCameraIndex and enabled after it, so the current
            // camera is closed and the chosen one opened. The icon then shows which camera is
            // active.
            if(CameraIndex==0){
                mOpenCvCameraView.disableView();
                mOpenCvCameraView.setCameraIndex(1);
                mOpenCvCameraView.enableView();
                CameraIndex=1;
                switchBtn.setImageResource(getResources().getIdentifier("cam_btn_toggleother", "drawable", getPackageName()));
            }else{
                mOpenCvCameraView.disableView();
                mOpenCvCameraView.setCameraIndex(0);
                mOpenCvCameraView.enableView();
                CameraIndex=0;
                switchBtn.setImageResource(getResources().getIdentifier("cam_btn_toggleself", "drawable", getPackageName()));
            }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            if(v == backBtn){
                backBtn.setImageResource(getResources().getIdentifier("btn_backp", "drawable",getPackageName()));
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP){
            if(v == backBtn){
                backBtn.setImageResource(getResources().getIdentifier("btn_back", "drawable",getPackageName()));
            }
        }
        // Returning false leaves the event unconsumed, so the click listener still fires on
        // release.
        return false;
    }
    /**
     * Runs the download on AsyncTask's background thread and always posts message 1 afterwards,
     * whatever downFile returned. The handler learns of a failure from a null resultFile.
     */
    public class connectTask extends AsyncTask<String,String,Integer>{

        String filename;
        String path;
        String url;
        connectTask(String url,String path,String filename){
            this.url=url;
            this.path=path;
            this.filename=filename;
        }
        @Override
        protected Integer doInBackground(String... message) {
            httpDownload=new HTTPDownload();
            httpDownload.downFile(url,path,filename,InteractiveVideo.this);
            // Uses the FileUtils that downFile created. The directory is made first because
            // clearFiles needs it to exist, and then its entries are deleted.
            httpDownload.fileUtils.creatSDDir("record");
            httpDownload.fileUtils.clearFiles("record");
            Message msg = new Message();
            msg.what = 1;
            // 发送这个消息到消息队列中
            mHandler.sendMessage(msg);
            return 0;
        }

        @Override
        protected void onProgressUpdate(String...progress ){

            super.onProgressUpdate(progress);
        }


    }
    public void showProgress(Activity mainContext,String message){
        // Shows an indeterminate dialog with no title. The handler closes it once the video view
        // is in place or the download has failed.
        progressDialog=ProgressDialog.show(mainContext, "",message, true);
    }
    public void closeProgress(){
        // A second call finds the dialog hidden and does nothing.
        if(progressDialog!=null&&progressDialog.isShowing())
            progressDialog.dismiss();
    }
    protected Resources mResources;
    /**
     * Every callback is empty; the listener is only passed to VideoSurfaceView's constructor.
     */
    public IProgressListener progressListener = new IProgressListener()
    {
        @Override
        public void onError(final Exception exception)
        {
        }

        @Override
        public void onMediaDone()
        {

        }

        @Override
        public void onMediaPause()
        {

        }
        @Override
        public void onMediaStart()
        {

        }
        @Override
        public void onMediaStop()
        {

        }
        @Override
        public void onMediaProgress(final float progress)
        {

        }
    };

}
