/*
 * Profile-editing screen: it shows the picture, nickname and sex passed in the starting intent,
 * lets the user replace the picture from the camera or gallery and pick a sex, then uploads the
 * result. Every view is sized from a 640 by 1136 reference layout through xradio and yradio. The
 * picture is kept as head.jpg in the app's files directory. onCreate writes it first,
 * onActivityResult rewrites it, and the confirm dialog hands that file to UploadHead along with
 * mid, the nickname text and the sex code. When UploadHead reports back through
 * callbackCall(String), the progress dialog closes and control returns to MyPage with the same
 * mid.
 */
package cn.jaltatia.unity.android.yk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Edit extends Activity implements OnClickListener, OnTouchListener,Page1.DeleteCallback,UploadHead.MyCallback
{
	/**
	 * Horizontal and vertical scale factors from the reference canvas to the real screen. For
	 * example, a 720 by 1280 screen gives xradio 1.125 and yradio about 1.127, so the 75-unit back
	 * button becomes 84 by 84 pixels after truncation to int.
	 */
	double 		xradio;
	double 		yradio;
	/**
	 * User id taken from the intent. It goes to the upload and back to MyPage on both exits.
	 */
	String		mid;
	int 		viewID;
	PageData 	pageData;
	/**
	 * Always the file head.jpg under filesPath. Each new picture overwrites it, and the upload
	 * reads whatever it holds when the user confirms.
	 */
	File        headPic;
	String 		filesPath;
	
	String		nick;
	/**
	 * Sex code kept as "1", "0" or the empty string once the sex dialog has been used. Its value
	 * when the user confirms is the one uploaded.
	 */
	String		sex;

/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private ImageView imageTop		=   null;
	private ImageView imageReturn	=   null;
	private ImageView imageMe		=   null;
	private ImageView imageEdit		=   null;
	private ImageView imageIcon		=   null;
	private ImageView imageUserBar	=   null;
	private ImageView imageHead		=   null;
	private ImageView imageNickBar	=   null;
	private ImageView imageNick		=   null;
	private EditText  nickname		=   null;
	private ImageView imageSexBar	=   null;
	private ImageView imageSex		=   null;
	private ImageView imageArrow1	=   null;
	private ImageView imageArrow2	=   null;
	private ImageView imageArrow3	=   null;
	private TextView  Sex			=   null;
/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	ProgressDialog progressDialog = null;
	private Thread thread			=	null;
	int type = 1;
	
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The layout and every view id are resolved by name at runtime through getIdentifier, so
		// the names used here must match the resource names exactly.
		viewID =getResources().getIdentifier("edit", "layout",getPackageName());
		LayoutInflater factory= LayoutInflater.from(Edit.this);
		RelativeLayout layout = (RelativeLayout) factory.inflate(viewID,null);
		// The inflated layout is added over the window's content and fills it in both directions.
		addContentView(layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The extras must carry mid, nick, sex and picture. sex is dereferenced below, and
		// picture's length is read, so neither may be absent.
		Bundle bundle		=	getIntent().getExtras();
		                	  mid 	= bundle.getString("mid");
		                	  nick	= bundle.getString("nick");
		                	  sex	= bundle.getString("sex");
		                	  
		// Ends with a separator, so file names can be appended directly.
		filesPath=getApplicationContext().getFilesDir().getAbsolutePath()+File.separator;
		
		DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int screenWidth = dm.widthPixels; 
        int screenHeight = dm.heightPixels;
        int mDensity=dm.densityDpi;
        // Widths and horizontal margins use xradio, heights and vertical margins use yradio, so a
        // screen with a different aspect ratio stretches the layout rather than letterboxing it.
        xradio	=screenWidth/640.0;
		yradio	=screenHeight/1136.0;

		
////////////////////////////////////////////////查找ID//////////////////////////////////////////////////////////////
		viewID 		=getResources().getIdentifier("imageTop", "id",getPackageName());
		imageTop	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageReturn", "id",getPackageName());
		imageReturn	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageMe", "id",getPackageName());
		imageMe		=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageEdit", "id",getPackageName());
		imageEdit	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageIcon", "id",getPackageName());
		imageIcon	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageNickBar", "id",getPackageName());
		imageNickBar=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageNick", "id",getPackageName());
		imageNick	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageUserBar", "id",getPackageName());
		imageUserBar=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageHead", "id",getPackageName());
		imageHead	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("nickname", "id",getPackageName());
		nickname	=(EditText)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageSexBar", "id",getPackageName());
		imageSexBar	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageSex", "id",getPackageName());
		imageSex	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("Sex", "id",getPackageName());
		Sex	=(TextView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageArrow1", "id",getPackageName());
		imageArrow1	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageArrow2", "id",getPackageName());
		imageArrow2	=(ImageView)findViewById(viewID);
		
		viewID 		=getResources().getIdentifier("imageArrow3", "id",getPackageName());
		imageArrow3	=(ImageView)findViewById(viewID);
////////////////////////////////////////////////设置控件属性//////////////////////////////////////////////////////////////
		LayoutParams paramsReturn 	= (LayoutParams)imageReturn.getLayoutParams();
		paramsReturn.width			= (int)(75*xradio);
		paramsReturn.height 		= (int)(75*yradio);
		// These two margins are raw pixels, not scaled by the ratios like the other offsets.
		paramsReturn.topMargin		= 3;
		paramsReturn.leftMargin		= 30;
		imageReturn.setLayoutParams(paramsReturn);
		imageReturn.setOnClickListener(this);
		imageReturn.setOnTouchListener(this);
		
		LayoutParams paramsUserBar 	= (LayoutParams)imageUserBar.getLayoutParams();
		paramsUserBar.topMargin 	= (int)(126*yradio);
		paramsUserBar.height		= (int)(140*yradio);
		imageUserBar.setLayoutParams(paramsUserBar);
		imageUserBar.setOnClickListener(this);
		
		LayoutParams paramsTop 		= (LayoutParams)imageTop.getLayoutParams();
		paramsTop.height	 		= (int)(81*yradio);
		imageTop.setLayoutParams(paramsTop);
		
		LayoutParams paramsMe		= (LayoutParams)imageMe.getLayoutParams();
		paramsMe.width 				= (int)(148*xradio);
		paramsMe.height 			= (int)(48*yradio);
		paramsMe.leftMargin			= (int)(246*xradio);
		paramsMe.topMargin 			= (int)(16*yradio);
		imageMe.setLayoutParams(paramsMe);
		
		LayoutParams paramsEdit		= (LayoutParams)imageEdit.getLayoutParams();
		paramsEdit.width 			= (int)(104*xradio);
		paramsEdit.height 			= (int)(56*yradio);
		paramsEdit.leftMargin		= (int)(480*xradio);
		paramsEdit.topMargin 		= (int)(13*yradio);
		imageEdit.setLayoutParams(paramsEdit);
		imageEdit.setOnClickListener(this);
		
		LayoutParams paramsIcon		= (LayoutParams)imageIcon.getLayoutParams();
		paramsIcon.width			= (int)(120*xradio);
		paramsIcon.height			= (int)(120*yradio);
		paramsIcon.leftMargin		= (int)(450*xradio);
		paramsIcon.topMargin		= (int)(130*yradio);
		imageIcon.setLayoutParams(paramsIcon);
		
		byte[] b = bundle.getByteArray("picture");
		// decodeByteArray returns null if the bytes are not a decodable image. The icon is then
		// left empty and the JPEG write below is skipped.
		Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
		imageIcon.setImageBitmap(bmp);
		
		// Writes the incoming picture to head.jpg at once, so an upload that happens without a new
		// photo still carries the current picture.
		headPic = new File(filesPath,"head.jpg");
		
		try {
			// createNewFile only creates the file when it is absent and never empties an existing
			// one. A failure here is printed and the method carries on.
			headPic.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if(bmp != null)
		{
			// Re-encodes as JPEG at quality 90, whatever format the source bytes were in.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			
			byte[] bitmapdata = bos.toByteArray();
			FileOutputStream fos;
			try {
				
				// Opening the stream truncates head.jpg, so the new bytes fully replace an earlier
				// picture. If bmp was null this never runs, and the file keeps whatever it held
				// before.
				fos = new FileOutputStream(headPic);		
				fos.write(bitmapdata);
				fos.flush();
				fos.close();
		  
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		LayoutParams paramsNickBar	= (LayoutParams)imageNickBar.getLayoutParams();
		paramsNickBar.height 		= (int)(140*yradio);
		paramsNickBar.topMargin 	= (int)(280*yradio);
		imageNickBar.setLayoutParams(paramsNickBar);
		
		LayoutParams paramsHead 		= (LayoutParams)imageHead.getLayoutParams();
		paramsHead.width 				= (int)(120*xradio);
		paramsHead.height 				= (int)(44*yradio);
		paramsHead.leftMargin 			= (int)(40*xradio);
		paramsHead.topMargin			= (int)(320*yradio);
		imageHead.setLayoutParams(paramsHead);
		
		LayoutParams paramsNickname		= (LayoutParams)nickname.getLayoutParams();
		paramsNickname.width 			= (int)(180*xradio);
		paramsNickname.leftMargin 		= (int)(380*xradio);
		paramsNickname.topMargin		= (int)(310*yradio);
		nickname.setLayoutParams(paramsNickname);
		// Text size is 24 reference units times yradio, scaled by 320 over the screen density and
		// truncated. For example, with yradio 1.69 and densityDpi 480 that gives 24*1.69*320/480 =
		// 27.04, so 27 sp, about 81 pixels at density 3 and default font scale.
		nickname.setTextSize((int)(24*yradio*320/mDensity));
		// The field starts with the nick from the intent. The upload reads the field's current
		// text, not this saved value.
		nickname.setText(nick);
		nickname.setGravity(Gravity.RIGHT);
		
		LayoutParams paramsNick 		= (LayoutParams)imageNick.getLayoutParams();
		paramsNick.width 				= (int)(120*xradio);
		paramsNick.height 				= (int)(44*yradio);
		paramsNick.leftMargin 			= (int)(40*xradio);
		paramsNick.topMargin			= (int)(170*yradio);
		imageNick.setLayoutParams(paramsNick);
		
		LayoutParams paramsSexBar		= (LayoutParams)imageSexBar.getLayoutParams();
		paramsSexBar.height 			= (int)(140*yradio);
		paramsSexBar.topMargin 			= (int)(450*yradio);
		imageSexBar.setLayoutParams(paramsSexBar);
		imageSexBar.setOnClickListener(this);
		
		LayoutParams paramsSex 			= (LayoutParams)imageSex.getLayoutParams();
		paramsSex.width 				= (int)(80*xradio);
		paramsSex.height 				= (int)(44*yradio);
		paramsSex.leftMargin 			= (int)(50*xradio);
		paramsSex.topMargin				= (int)(490*yradio);
		imageSex.setLayoutParams(paramsSex);

		LayoutParams paramsSexText		= (LayoutParams)Sex.getLayoutParams();
		paramsSexText.width 			= (int)(120*xradio);
		paramsSexText.height 			= (int)(84*yradio);
		paramsSexText.leftMargin 		= (int)(480*xradio);
		paramsSexText.topMargin			= (int)(475*yradio);
		Sex.setLayoutParams(paramsSexText);
		Sex.setTextSize((int)(24*yradio*320/mDensity));
		// The empty code, "0" and "1" each map to one label, matching the three choices in
		// openDialog3. Any other code leaves the label as the layout defines it.
		if(sex.isEmpty())
		{
			Sex.setText("秘密");
		}
		else if(sex.equals("0"))
		{
			Sex.setText("女生");
		}
		else if(sex.equals("1"))
		{
			Sex.setText("男生");
		}

		LayoutParams paramsArrow1 		= (LayoutParams)imageArrow1.getLayoutParams();
		paramsArrow1.width 				= (int)(20*xradio);
		paramsArrow1.height 			= (int)(40*yradio);
		paramsArrow1.leftMargin 		= (int)(580*xradio);
		paramsArrow1.topMargin			= (int)(170*yradio);
		imageArrow1.setLayoutParams(paramsArrow1);
		
		LayoutParams paramsArrow2 		= (LayoutParams)imageArrow2.getLayoutParams();
		paramsArrow2.width 				= (int)(20*xradio);
		paramsArrow2.height 			= (int)(40*yradio);
		paramsArrow2.leftMargin 		= (int)(580*xradio);
		paramsArrow2.topMargin			= (int)(320*yradio);
		imageArrow2.setLayoutParams(paramsArrow2);
		
		LayoutParams paramsArrow3 		= (LayoutParams)imageArrow3.getLayoutParams();
		paramsArrow3.width 				= (int)(20*xradio);
		paramsArrow3.height 			= (int)(40*yradio);
		paramsArrow3.leftMargin 		= (int)(580*xradio);
		paramsArrow3.topMargin			= (int)(490*yradio);
		imageArrow3.setLayoutParams(paramsArrow3);
	}  
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	Drawable drawable_from_url(String url) throws MalformedURLException, IOException   
	{    
		// Makes a blocking HTTP request and decodes the response body into a bitmap. It therefore
		// has to run off the main thread, which Android refuses network access on.
		HttpURLConnection connection=(HttpURLConnection)new URL(url).openConnection();    
		// Sends a fixed browser-style User-agent header with the request.
		connection.setRequestProperty("User-agent","Mozilla/4.0");      
		connection.connect();
		InputStream input = connection.getInputStream();   
		Bitmap bitmap = BitmapFactory.decodeStream(input);    
		return new BitmapDrawable(bitmap);   
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			closeProgress();
		}
	};
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void showProgress(Activity activity, String text) 
	{
		// Shows an indeterminate spinner with an empty title and keeps it in progressDialog so
		// closeProgress can dismiss it later.
		progressDialog = ProgressDialog.show(activity, "", text, true);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void closeProgress() 
	{  
	    // Guards against being called before any dialog was shown or after it was already
	    // dismissed.
	    if (progressDialog != null && progressDialog.isShowing()) 
	    {
	        progressDialog.dismiss();
	    }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) 
	{			
		// Views are matched by identity against the fields bound in onCreate. The back button
		// returns to MyPage with only mid, so changes that were not uploaded are dropped.
		if (v == imageReturn) 
		{
			Intent intent = new Intent(); 
			intent.setClass(Edit.this, MyPage.class);
			
			Bundle bundle = new Bundle();
				   bundle.putString("mid",mid);
				   
		       intent.putExtras(bundle);
			startActivity(intent);
			finish();			
		}
		else if (v == imageEdit) 
		{
			// Saving goes through a confirmation first. Only its positive button starts the
			// upload.
			openDialog("","确认保存?","");
		}	
		else if (v == imageUserBar) 
		{
			// The user bar opens the picture-source choice, whose two buttons start the camera or
			// the gallery with request codes 0 and 1.
			openDialog2("","來源","");
		}
		else if (v == imageSexBar) 
		{
			// The sex bar opens a three-way choice that updates both the label and the sex field.
			openDialog3("","性別","");
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{

		// Swaps the back button between its pressed and normal images on press and release.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{  
			if (v == imageReturn) 
			{  
				imageReturn.setImageResource(getResources().getIdentifier("btn_backp", "drawable",getPackageName()));
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{  
			if (v == imageReturn) 
			{  
				imageReturn.setImageResource(getResources().getIdentifier("btn_back", "drawable",getPackageName()));
			}

		}
		
		// Returning false leaves the event unconsumed, so the click listener still fires and runs
		// onClick.
		return false;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void callbackCall(int pos) {
		
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void openDialog(String title, String text, String button) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);           
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setPositiveButton("确认",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				  
 		       // The upload carries the file at headPic, the current text of the nickname field
 		       // and the sex code. The progress dialog stays up until callbackCall(String) closes
 		       // it.
 		       UploadHead task = new UploadHead(headPic,mid,nickname.getText().toString(),sex);
 		       task.execute("");
 		       task.callback = Edit.this;
 		       showProgress(Edit.this,"上傳中...");
			}                
			
		});           
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{   

			}           
		});           
		// builder.show() creates and shows the dialog. The message view can only be found after
		// that, which is why centering comes afterwards.
		AlertDialog dialog = builder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void openDialog2(String title, String text, String button) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);           
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setPositiveButton("拍照",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{		
	            // No output location is given, so the camera app returns a small thumbnail in the
	            // result extras under "data", as read in onActivityResult.
	            Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
	            startActivityForResult(intent_camera, 0);
			}                
			
		});
		builder.setNeutralButton("相本",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
	              // Picks an image from external media. The chosen item's content Uri comes back
	              // through onActivityResult as request code 1.
	              Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	              startActivityForResult(pickIntent, 1);
			}                
			
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{   

			}           
		});           
		AlertDialog dialog = builder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void openDialog3(String title, String text, String button) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);           
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setPositiveButton("男生",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{		
				// Label and code change together. The code set here is the one the upload sends.
				Sex.setText("男生");
				sex="1";
			}                
			
		});
		builder.setNeutralButton("女生",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				Sex.setText("女生");
				sex="0";
			}                
			
		});
		builder.setNegativeButton("秘密",new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{   
				Sex.setText("秘密");
				// The empty code matches the isEmpty branch in onCreate, so reopening the screen
				// with it shows the same label.
				sex="";
			}           
		});           
		AlertDialog dialog = builder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
          // Cancelled or failed results skip both branches, leaving the picture and head.jpg
          // unchanged.
          if(resultCode== RESULT_OK)
          {
              if(requestCode==0)
              {       
                  // This is the camera thumbnail, so the saved JPEG has the thumbnail's
                  // resolution, not a full-size photo's.
                  Bitmap bmp = (Bitmap) data.getExtras().get("data");
                  imageIcon.setImageBitmap(bmp);
          		  // Same path as in onCreate, so the new picture overwrites the one written there.
          		  headPic = new File(filesPath,"head.jpg");
        		
        		try {
        			headPic.createNewFile();
        		} catch (IOException e) 
        		{
        			e.printStackTrace();
        		}
        		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        		if(bmp != null)
        		{
        			bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        			
        			byte[] bitmapdata = bos.toByteArray();
        			FileOutputStream fos;
        			try {
        				
        				fos = new FileOutputStream(headPic);		
        				fos.write(bitmapdata);
        				fos.flush();
        				fos.close();
        		  
        			} catch (FileNotFoundException e) {
        				e.printStackTrace();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        		}
              }
              else if(requestCode==1)
              {

                  Uri selectedImage = data.getData();
                  // The DATA column holds the file-system path of the media item, which is then
                  // decoded directly from disk.
                  String[] filePathColumn = {MediaStore.Images.Media.DATA};
                  Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null); 
                  // With no matching row, no DATA column or no path in it, as for an item kept
                  // elsewhere, the screen returns and the current picture and file stay unchanged.
                  if(cursor==null)return;
                  if(cursor.getCount()<1){cursor.close();return;}

                  cursor.moveToFirst();
                  int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                  if(columnIndex<0){cursor.close();return;}
                  String picturePath = cursor.getString(columnIndex);
                  cursor.close();
                  if(picturePath==null)return;
                  
                  // decodeFile loads the image at full resolution and returns null if the file
                  // cannot be decoded. The icon is then cleared, while head.jpg keeps its previous
                  // contents because the write is skipped.
                  Bitmap bmp = BitmapFactory.decodeFile(picturePath);
                  imageIcon.setImageBitmap(bmp);
          		  headPic = new File(filesPath,"head.jpg");
        		
        		try {
        			headPic.createNewFile();
        		} catch (IOException e) 
        		{
        			e.printStackTrace();
        		}
        		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        		if(bmp != null)
        		{
        			bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        			
        			byte[] bitmapdata = bos.toByteArray();
        			FileOutputStream fos;
        			try {
        				
        				fos = new FileOutputStream(headPic);		
        				fos.write(bitmapdata);
        				fos.flush();
        				fos.close();
        		  
        			} catch (FileNotFoundException e) {
        				e.printStackTrace();
        			} catch (IOException e) {
        				e.printStackTrace();
        			}
        		}
              }
          }
          // The superclass is called for every result, including the ones handled above.
          super.onActivityResult(requestCode, resultCode, data);
    }
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void callbackCall(String result) {
		// The result string is not examined. Any completion closes the spinner and returns to
		// MyPage with mid, the same way as the back button.
		closeProgress();
		Intent intent = new Intent(); 
		intent.setClass(Edit.this, MyPage.class);
		
		Bundle bundle = new Bundle();
			   bundle.putString("mid",mid);
			   
	       intent.putExtras(bundle);
		startActivity(intent);
		finish();	
	}
}
