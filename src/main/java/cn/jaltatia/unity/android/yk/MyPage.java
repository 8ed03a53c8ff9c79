/*
 * Shows a profile page for the user id in mid: a head picture, a nickname, three counts and a list
 * that switches among three tabs. onCreate sizes the views for the screen and starts a worker
 * thread that loads PageData through PlatformMod for tab 1, downloads pictures and posts message 0
 * (or 1 when nothing came back) to handler. On the main thread, handler fills the views and
 * installs a Page1, Page2 or Page3 adapter. Tab taps in onClick set type and repeat that load with
 * their own tab number. The adapters call callbackCall, which changes the list or counts in
 * pageData and rebuilds the adapter.
 */
package cn.jaltatia.unity.android.yk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Acts as the click and touch listener for its own views and as the DeleteCallback handed to every
 * adapter it creates.
 */
public class MyPage extends Activity implements View.OnClickListener, View.OnTouchListener, Page1.DeleteCallback {
    
    //控件
    private ImageView imageTop = null;
    /**
     * The back button; onClick finishes the page from it, and onTouch swaps its pressed and normal
     * images.
     */
    private ImageView imageReturn = null;
    private ImageView imageMe = null;
    private ImageView imageEdit = null;
    private ImageView imageIcon = null;
    private ImageView imageVideos = null;
    private ImageView imageFocus = null;
    private ImageView imageFans = null;
    /**
     * Only resized in onCreate; nothing else reads it.
     */
    private ImageView imageUserBar = null;
    private TextView nickname = null;
    private TextView videos = null;
    private TextView focus = null;
    private TextView fans = null;
    private ListView listTask = null;
    //ProgressDialog
    ProgressDialog progressDialog =null;
    //变量
    double xradio = 0;
    double yradio = 0;
    /**
     * Scratch holder for the id of each view as it is looked up by name.
     */
    int viewID = 0;
    /**
     * Holds the most recent loader thread; each load assigns a new one.
     */
    private Thread thread = null;
    /**
     * Null until the first load that returns data. Worker threads assign it, and handler, onClick,
     * listener and callbackCall read it.
     */
    PageData pageData;
    /**
     * Read from the launching intent and passed on to every load, adapter and started activity.
     */
    String mid;
    //1:我的视频2:我关注的3:关注我的
    int type = 1;
    
    //消息处理
    @SuppressLint("HandlerLeak") 
    private Handler handler = new Handler(){
      // Runs on the main thread. Every message first closes the progress dialog. Message 1, sent
      // when the load returned null, stops there, so the views keep what they showed. Message 0
      // copies pageData into the views and picks the adapter by the value type has when the
      // message is handled.
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        closeProgress();
        switch (msg.what) {
        default:
            break;
        case 0:
            
            // imageHead is null after a failed download, and passing null clears the icon.
            imageIcon.setImageDrawable(pageData.imageHead);
            nickname.setText(pageData.nick);
            videos.setText(pageData.videos);
            focus.setText(pageData.focus);
            fans.setText(pageData.fans);
            
            // With a null detailList, the list keeps whatever adapter it had before.
            if(pageData.detailList != null){
            
                if (type == 1){
                    // The video tab opens nothing on a row tap, so the item click listener that tabs
                    // 2 and 3 set is cleared. Only tabs 2 and 3 open OtherPage on a tap.
                    Page1 page = new Page1(MyPage.this, getApplicationContext(),pageData.detailList, mid);
                    page.callback = MyPage.this;
                    listTask.setAdapter(page);
                    listTask.setOnItemClickListener(null);
                } 
                else if(type == 2){
                    Page2 page = new Page2(MyPage.this, getApplicationContext(),pageData.detailList, mid);
                    page.callback = MyPage.this;
                    listTask.setAdapter(page);
                    // Unlike tab 1, rows here open OtherPage through listener.
                    listTask.setOnItemClickListener(listener);
                }
                else if(type == 3){
                    Page3 page = new Page3(MyPage.this, getApplicationContext(),pageData.detailList, mid);
                    page.callback = MyPage.this;
                    listTask.setAdapter(page);
                    listTask.setOnItemClickListener(listener);
                }
            }
            
            break;
        }
      }    
    };
    
    
    //列表点击事件
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        // The tapped position is used as an index into pageData.detailList, the list the adapter
        // was built from. That row's id goes to OtherPage as vid, together with mid.
        public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
        {
            Intent intent = new Intent();
            intent.setClass(MyPage.this, OtherPage.class);
            Bundle bundle = new Bundle();
            bundle.putString("mid", mid);
            bundle.putString("vid", pageData.detailList.get(position).id);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and every view id are found by name at runtime; getIdentifier returns 0 for
        // an unknown name.
        int layoutID = getResources().getIdentifier("mypage", "layout", getPackageName());
        RelativeLayout myLayout = (RelativeLayout) LayoutInflater.from(this).inflate(layoutID, null);   
        // addContentView puts the inflated layout into the window, filling it in both directions.
        addContentView(myLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The launching intent must carry extras. getExtras() returns null when there are none,
        // and this line then throws.
        mid = getIntent().getExtras().getString("mid");
        
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int screenWidth = dm.widthPixels; 
        int screenHeight =  dm.heightPixels; 
        int dpi = dm.densityDpi;
        
        // scale against a 640x1136 design layout
        xradio = screenWidth/640.0;
        yradio = screenHeight/1136.0;
                
        // viewID is reused for each lookup, so it only holds the last id found.
        viewID = getResources().getIdentifier("imageTop", "id", getPackageName());
        imageTop = (ImageView)findViewById(viewID);
        viewID = getResources().getIdentifier("imageReturn", "id", getPackageName());
        imageReturn = (ImageView)findViewById(viewID);
        viewID = getResources().getIdentifier("imageMe", "id", getPackageName());
        imageMe = (ImageView)findViewById(viewID);
        viewID = getResources().getIdentifier("imageEdit", "id", getPackageName());
        imageEdit = (ImageView)findViewById(viewID);
        viewID = getResources().getIdentifier("imageIcon", "id", getPackageName());
        imageIcon = (ImageView)findViewById(viewID);
        viewID = getResources().getIdentifier("imageVideos", "id", getPackageName());
        imageVideos = (ImageView)findViewById(viewID);
        viewID = getResources().getIdentifier("imageFocus", "id", getPackageName());
        imageFocus = (ImageView)findViewById(viewID);
        viewID = getResources().getIdentifier("imageFans", "id", getPackageName());
        imageFans = (ImageView)findViewById(viewID);
        viewID = getResources().getIdentifier("imageUserBar", "id", getPackageName());
        imageUserBar = (ImageView)findViewById(viewID);
        viewID = getResources().getIdentifier("nickname", "id", getPackageName());
        nickname = (TextView)findViewById(viewID);
        viewID = getResources().getIdentifier("videos", "id", getPackageName());
        videos = (TextView)findViewById(viewID);
        viewID = getResources().getIdentifier("focus", "id", getPackageName());
        focus = (TextView)findViewById(viewID);
        viewID = getResources().getIdentifier("fans", "id", getPackageName());
        fans = (TextView)findViewById(viewID);
        viewID = getResources().getIdentifier("listTask", "id", getPackageName());
        listTask = (ListView)findViewById(viewID); 
        
        
        // Sizes are design pixels times the ratio, truncated by the int cast. On a 720x1280 screen
        // xradio is 1.125 and yradio about 1.127, so the 75x75 back button becomes 84x84. The
        // margins of 3 and 30 here are raw pixels and are not scaled.
        RelativeLayout.LayoutParams para2;
        para2 = (RelativeLayout.LayoutParams)imageReturn.getLayoutParams();
        para2.width = (int) (75 * xradio);
        para2.height = (int) (75 * yradio);
        para2.topMargin = 3;
        para2.leftMargin = 30;
        imageReturn.setLayoutParams(para2);
        imageReturn.setOnClickListener(this);
        imageReturn.setOnTouchListener(this);
        
        para2 = (RelativeLayout.LayoutParams)imageUserBar.getLayoutParams();
        para2.height = (int) (140 * yradio);
        imageUserBar.setLayoutParams(para2);
        
        para2 = (RelativeLayout.LayoutParams)imageTop.getLayoutParams();
        para2.height = (int) (81 * yradio);
        imageTop.setLayoutParams(para2);
             
        para2 = (RelativeLayout.LayoutParams)imageMe.getLayoutParams();
        para2.width = (int) (148 * xradio);
        para2.height = (int) (48 * yradio);
        para2.leftMargin = (int) (246 * xradio);
        para2.topMargin = (int) (16 * yradio);
        imageMe.setLayoutParams(para2);
         
        para2 = (RelativeLayout.LayoutParams)imageEdit.getLayoutParams();
        para2.width = (int) (104 * xradio);
        para2.height = (int) (56 * yradio);
        para2.leftMargin = (int) (480 * xradio);
        para2.topMargin = (int) (13 * yradio);
        imageEdit.setLayoutParams(para2);
        imageEdit.setOnClickListener(this);
        
        para2 = (RelativeLayout.LayoutParams)imageIcon.getLayoutParams();
        para2.width = (int) (120 * xradio);
        para2.height = (int) (120 * yradio);
        para2.leftMargin = (int) (20 * xradio);
        para2.topMargin = (int) (90 * yradio);
        imageIcon.setLayoutParams(para2);
        
        para2 = (RelativeLayout.LayoutParams)imageVideos.getLayoutParams();
        para2.width = (int) (120 * xradio);
        para2.height = (int) (84 * yradio);
        para2.leftMargin = (int) (47 * xradio);
        para2.topMargin = (int) (225 * yradio);
        imageVideos.setLayoutParams(para2);
        imageVideos.setOnClickListener(this);
        
        para2 = (RelativeLayout.LayoutParams)imageFocus.getLayoutParams();
        para2.width = (int) (120 * xradio);
        para2.height = (int) (84 * yradio);
        para2.leftMargin = (int) (260 * xradio);
        para2.topMargin = (int) (225 * yradio);
        imageFocus.setLayoutParams(para2);
        imageFocus.setOnClickListener(this);
        
        para2 = (RelativeLayout.LayoutParams)imageFans.getLayoutParams();
        para2.width = (int) (120 * xradio);
        para2.height = (int) (84 * yradio);
        para2.leftMargin = (int) (475 * xradio);
        para2.topMargin = (int) (225 * yradio);
        imageFans.setLayoutParams(para2);
        imageFans.setOnClickListener(this);
        
        
        para2 = (RelativeLayout.LayoutParams)nickname.getLayoutParams();
        para2.topMargin = (int) (120 * yradio);
        nickname.setLayoutParams(para2);
        // The text size is the design size times yradio times 320/dpi, truncated to int.
        // setTextSize reads it in scaled pixels, so the dpi factor offsets density scaling. The
        // products stay in double, so 320/dpi is no integer division. At 720x1280 and 320 dpi, 24
        // gives (int)27.04 = 27; at 480 dpi with the same yradio it gives 18.
        nickname.setTextSize((int) (24 * yradio * 320 / dpi));  
        
        para2 = (RelativeLayout.LayoutParams)videos.getLayoutParams();
        para2.topMargin = (int) (225 * yradio);
        para2.leftMargin = (int) (97 * xradio);
        videos.setLayoutParams(para2);
        videos.setTextSize((int) (16 * yradio * 320 / dpi));  
        
        para2 = (RelativeLayout.LayoutParams)focus.getLayoutParams();
        para2.topMargin = (int) (225 * yradio);
        para2.leftMargin = (int) (310 * xradio);
        focus.setLayoutParams(para2);
        focus.setTextSize((int) (16 * yradio * 320 / dpi));  
        
        para2 = (RelativeLayout.LayoutParams)fans.getLayoutParams();
        para2.topMargin = (int) (225 * yradio);
        para2.leftMargin = (int) (525 * xradio);
        fans.setLayoutParams(para2);
        fans.setTextSize((int) (16 * yradio * 320 / dpi));  
        
        // Final so the anonymous thread below can capture it.
        final PlatformMod lm = new PlatformMod();
        // The network load and the picture downloads run here, off the main thread. Views are
        // touched only through handler.
        thread = new Thread()
        {
            @Override  
            public void run()  
            {
                // The string argument mirrors type, here "1" for the video tab. Only a load that
                // returned data replaces pageData, from this worker thread, and the handler reads it
                // later; after a failed load the page keeps what it shows.
                PageData page = lm.getMyPageData(mid, "1");
                if(page == null){
                    handler.sendEmptyMessage(1);
                }else{
                    pageData = page;
                 
                    try {
                        // A failed download is only logged, so imageHead stays null and the page
                        // still loads.
                        pageData.imageHead = drawable_from_url(pageData.pic);
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    
                    // Video pictures are fetched only for short lists. With 2 rows this makes 2
                    // downloads; with 3 or more rows this thread fetches none. A failed row
                    // download is only logged, and that row's imageVideo stays unset.
                    if(pageData.detailList.size()<3){
                    for(int i=0;i<pageData.detailList.size();i++){
                        DetailData detail = pageData.detailList.get(i);
                        try {
                                detail.imageVideo = drawable_from_url(detail.vimage);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Posted only after pageData and its pictures are in place, so handler sees
                    // the finished data.
                    handler.sendEmptyMessage(0);
                }
            }   
        };
        thread.start();
        // The dialog is shown after the thread starts. It still exists before any reply is
        // handled, because handler's messages queue on the main thread, which is busy in onCreate
        // until it returns.
        showProgress(this,"加載中...");
        
    }
    
    
    
  //把网络图片转成Drawable
    Drawable drawable_from_url(String url)
            throws java.net.MalformedURLException, java.io.IOException  
    {
        // Fetches the URL with a plain GET and decodes the whole response body as one bitmap.
        HttpURLConnection httpConn = (HttpURLConnection)(new URL(url).openConnection());  
        try {
            httpConn.setRequestProperty("User-agent", "Mozilla/4.0");  
            httpConn.connect();  
            InputStream in = httpConn.getInputStream();  
            // decodeStream returns null for data it cannot decode. The result is then a
            // BitmapDrawable without a bitmap, not an exception.
            Bitmap bitmaps = BitmapFactory.decodeStream(in);
            in.close();
            return(new BitmapDrawable(bitmaps));
        } finally {
            // The connection is released in finally, so it also closes when connect or reading
            // throws.
            httpConn.disconnect();
        }
    }
    
    //显示progress
    public void showProgress(Activity context,String msg){
        
        // An indeterminate dialog with an empty title. It is kept in the field so closeProgress
        // can dismiss it.
        progressDialog = ProgressDialog.show(context, "", msg,true);
    }
    
    //关闭progress
    public void closeProgress(){
        // Checked so that closing is harmless when no dialog was shown or it is already gone.
        if(null!=progressDialog && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    
    @Override
    public void onClick(View v) {
        if ( v == imageReturn ) {
            finish();
        }
        else if ( v == imageEdit && pageData != null ) {
            Intent intent = new Intent();
            intent.setClass(MyPage.this, Edit.class);
            Bundle bundle = new Bundle();
            bundle.putString("mid", mid);
            bundle.putString("nick", pageData.nick);
            bundle.putString("sex", pageData.sex);
            
            // This needs pageData to be loaded. Without a downloaded head picture the "picture"
            // extra is empty, and Edit shows no picture.
            Bitmap bitmap=pageData.imageHead == null ? null : ((BitmapDrawable)pageData.imageHead).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 90. Without a bitmap, nothing is written and an empty array is sent.
            if(bitmap != null) bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            
            byte[] b = baos.toByteArray();
            intent.putExtra("picture", b);
            intent.putExtras(bundle);
            startActivity(intent);
            // This page finishes after starting Edit, so Edit does not return to it.
            finish();
        }
        else if ( v == imageVideos ) {
            // The chosen tab gets the drawable whose name ends in p, and the other two get their
            // plain drawable.
            imageVideos.setImageResource(getResources().getIdentifier("btn_hvideop", "drawable", getPackageName()));
            imageFocus.setImageResource(getResources().getIdentifier("btn_attent", "drawable", getPackageName()));
            imageFans.setImageResource(getResources().getIdentifier("btn_fans", "drawable", getPackageName()));
            type=1;
            
            // Same load as in onCreate: tab "1", head picture, and video pictures when fewer than
            // 3 rows.
            final PlatformMod lm = new PlatformMod();
            thread = new Thread()
            {
                @Override  
                public void run()  
                {
                    PageData page = lm.getMyPageData(mid, "1");
                    if(page == null){
                        handler.sendEmptyMessage(1);
                    }else{
                        pageData = page;
                     
                        try {
                            pageData.imageHead = drawable_from_url(pageData.pic);
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        
                        if(pageData.detailList.size()<3){
                        for(int i=0;i<pageData.detailList.size();i++){
                            DetailData detail = pageData.detailList.get(i);
                            try {
                                    detail.imageVideo = drawable_from_url(detail.vimage);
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
            showProgress(this,"加載中...");
            
        }
        else if ( v == imageFocus ) {
            // The focus tab loads with "2". Its rows are handed to Page2, and tapping a row opens
            // OtherPage.
            imageVideos.setImageResource(getResources().getIdentifier("btn_hvideo", "drawable", getPackageName()));
            imageFocus.setImageResource(getResources().getIdentifier("btn_attentp", "drawable", getPackageName()));
            imageFans.setImageResource(getResources().getIdentifier("btn_fans", "drawable", getPackageName()));
            type = 2;
            
            final PlatformMod lm = new PlatformMod();
            thread = new Thread()
            {
                @Override  
                public void run()  
                {
                    PageData page = lm.getMyPageData(mid, "2");
                    if(page == null){
                        handler.sendEmptyMessage(1);
                    }else{
                        pageData = page;
                     
                        try {
                            pageData.imageHead = drawable_from_url(pageData.pic);
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        
                        // On tabs 2 and 3 each row gets a head picture from pic into imageHead
                        // instead of a video picture, and only for lists under 7 rows. With 6 rows
                        // that is 6 downloads; with 7 there are none.
                        if(pageData.detailList.size()<7){
                        for(int i=0;i<pageData.detailList.size();i++){
                            DetailData head = pageData.detailList.get(i);
                            try {
                                head.imageHead = drawable_from_url(head.pic);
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
            showProgress(this,"加載中...");
        }
        else if ( v == imageFans ) {
            // The fans tab loads with "3". Its rows are handed to Page3, and tapping a row also
            // opens OtherPage.
            imageVideos.setImageResource(getResources().getIdentifier("btn_hvideo", "drawable", getPackageName()));
            imageFocus.setImageResource(getResources().getIdentifier("btn_attent", "drawable", getPackageName()));
            imageFans.setImageResource(getResources().getIdentifier("btn_fansp", "drawable", getPackageName()));
            type = 3;
            
            final PlatformMod lm = new PlatformMod();
            thread = new Thread()
            {
                @Override  
                public void run()  
                {
                    PageData page = lm.getMyPageData(mid, "3");
                    if(page == null){
                        handler.sendEmptyMessage(1);
                    }else{
                        pageData = page;
                        try {
                            pageData.imageHead = drawable_from_url(pageData.pic);
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        
                        if(pageData.detailList.size()<7){
                        for(int i=0;i<pageData.detailList.size();i++){
                            DetailData head = pageData.detailList.get(i);
                            try {
                                head.imageHead = drawable_from_url(head.pic);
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
            showProgress(this,"加載中...");
        }
    }
    
    /**
     * Swaps the back button between its pressed and normal drawables. Returning false leaves the
     * event unconsumed, so the tap still reaches onClick.
     */
    public boolean onTouch(View v, MotionEvent event) {
        
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(v == imageReturn){
                imageReturn.setImageResource(getResources().getIdentifier("btn_backp", "drawable", getPackageName()));
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            if(v == imageReturn){
                imageReturn.setImageResource(getResources().getIdentifier("btn_back", "drawable", getPackageName()));
            }
        }
        return false;
    }



    @Override
    public void callbackCall(int position) {
        if (type == 1){
            pageData.detailList.remove(position);
            videos.setText(String.valueOf(pageData.detailList.size()));
            Page1 page = new Page1(MyPage.this, getApplicationContext(),pageData.detailList, mid);
            page.callback = MyPage.this;
            // No item click listener is set here; on tab 1 handler has already cleared it.
            listTask.setAdapter(page);
        }
        else if(type == 2){
            pageData.detailList.remove(position);
            focus.setText(String.valueOf(pageData.detailList.size()));
            Page2 page = new Page2(MyPage.this, getApplicationContext(),pageData.detailList, mid);
            page.callback = MyPage.this;
            listTask.setAdapter(page);
            // The listener is set again along with the new adapter, so row taps still open
            // OtherPage.
            listTask.setOnItemClickListener(listener);
        }
        else{
            // pageData.focus must hold a decimal integer, or Integer.valueOf throws
            // NumberFormatException. Position 0 adds one and any other position subtracts one:
            // with "10", position 0 gives 11 and position 4 gives 9. Both the focus text and
            // pageData.focus take the new count.
            int count = Integer.valueOf(pageData.focus);
            if(position==0){
                count++;
                focus.setText(String.valueOf(count));
            }else{
                count--;
                focus.setText(String.valueOf(count));
            }
            pageData.focus = String.valueOf(count);
            
            
        }
}


}
