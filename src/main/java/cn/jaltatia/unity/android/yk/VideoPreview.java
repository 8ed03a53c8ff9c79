/*
 * Shows the recording kept in the record directory and uploads it with a caption. onCreate starts
 * processTask; while the directory holds two or more files, each pass appends the second listed
 * file onto the first with MediaComposer. progressListener then sends message 1, and the handler
 * renames merge.mp4 over the first file, deletes the second and starts another pass. With one file
 * or none left, message 2 loads that file into the video view, saves its thumbnail as snap.jpg and
 * closes the progress dialog. The upload button hands the file, thumbnail and caption to
 * UploadAsync, whose callbackCall reports the outcome and closes the screen.
 */
package cn.jaltatia.unity.android.yk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.MediaComposer;
import com.intel.inde.mp.Uri;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.android.VideoFormatAndroid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPreview extends Activity implements View.OnClickListener,
		View.OnTouchListener, UploadAsync.MyCallback, MediaPlayer.OnCompletionListener{
	/**
	 * Set in onCreate to the record directory with a trailing separator; processTask, handler case
	 * 2 and onClick all list recordings from it.
	 */
	String videoPath;
	ImageView cancelBtn, topBar;
	Button uploadBtn;
	CustomVideoView video;
	protected AndroidMediaObjectFactory factory;
	protected final String videoMimeType = "video/avc";
	/**
	 * Passed to VideoFormatAndroid in configureVideoEncoder; unlike the other encoder settings it
	 * is not final, so it can be changed before a merge starts.
	 */
	protected int videoBitRateInKBytes = 5000;
	protected final int videoFrameRate = 30;
	protected final int videoIFrameInterval = 1;
	protected final String audioMimeType = "audio/mp4a-latm";
	protected final int audioSampleRate = 48000;
	protected final int audioChannelCount = 2;
	/**
	 * 96 * 1024 = 98304, handed to setAudioBitrateInBytes in configureAudioEncoder.
	 */
	protected final int audioBitRate = 96 * 1024;
	EditText input;
	RelativeLayout layout;
	/**
	 * Read from the "mid" and "vid" intent extras and passed unchanged to UploadAsync.
	 */
	String id,vmetid;
	TextView title;
	/**
	 * Screen width over the 1136 design width; on a 1920-pixel-wide screen it is about 1.69, so a
	 * 75-unit width becomes (int)(75 * 1.69) = 126 pixels.
	 */
	double xradio;
	double yradio;
	int viewID;
	/**
	 * Stays null until message 2 finds a recording; onClick passes it to UploadAsync as it is.
	 */
	File videoPic;
	/**
	 * Only onMediaDone does anything. It hands the finished merge to mHandler as message 1, which
	 * puts the merged file in place, deletes the merged-in file and starts the next pass.
	 */
	public IProgressListener progressListener = new IProgressListener() {
		@Override
		public void onMediaStart() {
			try {
				VideoPreview.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			} catch (Exception e) {
			}
		}

		@Override
		public void onMediaProgress(float progress) {
			try {
				VideoPreview.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			} catch (Exception e) {
			}
		}

		@Override
		public void onMediaDone() {
			try {
				VideoPreview.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					}
				});
			} catch (Exception e) {
			}
		}

		public void onMediaPause() {
		}

		public void onMediaStop() {
		}

		public void onError(Exception exception) {
			try {
				VideoPreview.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			} catch (Exception e1) {
			}
		}
	};
	/**
	 * Created in onCreate before the first processTask runs, which is needed because
	 * doInBackground sends to it.
	 */
	Handler mHandler;
	ProgressDialog progressDialog = null;
	String share;
	/**
	 * deleteName and keepName are set by processTask just before a merge starts and read by
	 * handler case 1. The next pass starts only after they are read, so they are not overwritten
	 * early.
	 */
	String deleteName;
	String keepName;
	/**
	 * Thumbnail shown as the video background before playback and again after completion; onPlay
	 * clears it.
	 */
	BitmapDrawable bitmapDrawable = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resource ids here and below are looked up by name at runtime rather than through
		// generated constants.
		int layoutID = this.getResources().getIdentifier("videoview", "layout",
				this.getPackageName());
		layout = (RelativeLayout) LayoutInflater.from(this).inflate(layoutID,
				null);
		addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		// getExtras returns null when the intent carries no extras, so the starting code must
		// supply "mid" and "vid".
		Bundle bundle = VideoPreview.this.getIntent().getExtras();
		id = bundle.getString("mid");
		vmetid = bundle.getString("vid");
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		VideoPreview.this.videoPath = getApplicationContext().getFilesDir()
				.getAbsolutePath()
				+ File.separator + "record" + File.separator;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;
		int dpi = dm.densityDpi;
		
		// Scale factors relative to the 1136x640 design layout
		xradio = ( w_screen  / (double)1136 );
		yradio = ( h_screen  / (double)640 );
		
		        viewID = this.getResources().getIdentifier("button1", "id",this.getPackageName());
				uploadBtn = (Button) layout.findViewById(viewID);
				viewID = this.getResources().getIdentifier("imageView2", "id",this.getPackageName());
				cancelBtn = (ImageView) layout.findViewById(viewID);
				viewID = this.getResources().getIdentifier("imageView3", "id",this.getPackageName());
				topBar = (ImageView) layout.findViewById(viewID);
				viewID = this.getResources().getIdentifier("videoView1", "id",this.getPackageName());
				VideoPreview.this.video = (CustomVideoView) layout.findViewById(viewID);
				viewID =  this.getResources().getIdentifier("editText1", "id",this.getPackageName());
				input = (EditText) layout.findViewById(viewID);
				viewID =  this.getResources().getIdentifier("textView1", "id",this.getPackageName());
				title = (TextView) layout.findViewById(viewID);
				
				uploadBtn.setOnClickListener(this);
				
				RelativeLayout.LayoutParams buttonparms = (RelativeLayout.LayoutParams)cancelBtn.getLayoutParams();
				// Width and height scale by separate axis ratios, while the margins stay fixed
				// pixel values.
				buttonparms.width = (int) (75 * xradio);
				buttonparms.height = (int) (75 * yradio);
				buttonparms.topMargin = 3;
				buttonparms.leftMargin = 30;
				cancelBtn.setLayoutParams(buttonparms);
				cancelBtn.setOnClickListener(this);
				cancelBtn.setOnTouchListener(this);
		
		
				
				
				RelativeLayout.LayoutParams topBarParms = (RelativeLayout.LayoutParams)topBar.getLayoutParams();
				topBarParms.height = (int) (81 * yradio);
				topBar.setLayoutParams(topBarParms);
				
				RelativeLayout.LayoutParams inputparms = (RelativeLayout.LayoutParams)input.getLayoutParams();
				inputparms.width = (int) (600 * xradio);
				inputparms.height = (int) (78 * yradio);
				inputparms.leftMargin = 30;
				inputparms.bottomMargin = 10;
				input.setLayoutParams(inputparms);
				
				int maxLength = 20;    
			    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
			    
			    
				// 7680 / dpi is integer division done before scaling; at 480 dpi it gives 16, and
				// with yradio 1080 / 640 = 1.6875 the size is (int)(16 * 1.6875) = 27.
				title.setTextSize((int)(7680 / dpi * yradio));
				
				 // The play and pause callbacks come from CustomVideoView.
				 video.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {

		                  @Override
		                  public void onPlay() {
			                	  // Removes the thumbnail so it does not cover the video frames.
			                	  VideoPreview.this.video.setBackgroundDrawable(null);
		                  }

		                  @Override
		                  public void onPause() {
		                        System.out.println("Pause!");
		                  }
				 });
				MediaController mc = new MediaController(this);
				video.setMediaController(mc);
				video.requestFocus();
				// onCompletion restores the thumbnail once playback ends.
				video.setOnCompletionListener(this);
		
				mHandler = new Handler() {
		
					public void handleMessage(Message msg) {
		
						switch (msg.what) {
		
						case 1:
							// Merge finished: the merged file takes the first recording's place,
							// the appended clip is removed, and more are looked for
							new File(getFilesDir(), "merge.mp4").renameTo(new File(keepName));
							File deletefile = new File(deleteName);
		
							// Both branches start the next pass, so the delete result does not
							// change the flow.
							if (deletefile.delete()) {
								processTask ptask = new processTask("", "","");
								ptask.execute("");
							} else {
								processTask ptask = new processTask("", "","");
								ptask.execute("");
		
							}
							break;
						case 2:
		
							File file = new File(videoPath);
							// On an empty directory only the progress dialog is closed.
							if (file.listFiles().length != 0) {
								// Index 0 is the same entry processTask keeps as the merge target.
								VideoPreview.this.video.setVideoPath(file.listFiles()[0]
										.getAbsolutePath());
								// createVideoThumbnail can return null; the check below skips the
								// JPEG write, and snap.jpg is then left as created.
								Bitmap bt = ThumbnailUtils.createVideoThumbnail(file.listFiles()[0]
										.getAbsolutePath(), 			MediaStore.Images.Thumbnails.MINI_KIND);
								bitmapDrawable = new BitmapDrawable(bt);
								VideoPreview.this.video.setBackgroundDrawable(bitmapDrawable);
							    
								// The thumbnail is saved as snap.jpg in the files directory, out of
								// the record directory, at JPEG quality 90. onClick uploads it next
								// to the video.
								videoPic = new File(getFilesDir(), "snap.jpg");
								try {
									// createNewFile leaves an existing file alone; the
									// FileOutputStream below truncates it before writing.
									videoPic.createNewFile();
								} catch (IOException e2) {
									e2.printStackTrace();
								}
								ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
								if(bt !=null){		
							       bt.compress(Bitmap.CompressFormat.JPEG, 90, bos); 
							       byte[] bitmapdata = bos.toByteArray();
							       FileOutputStream fos;
								try {
									fos = new FileOutputStream(videoPic);
									fos.write(bitmapdata);
									 fos.flush();
								      fos.close();
								} catch (FileNotFoundException e1) {
									e1.printStackTrace();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							  
								}
								
								VideoPreview.this.closeProgress();
							} else {
								VideoPreview.this.closeProgress();
								return;
							}
		
							break;
		
						}
		
						super.handleMessage(msg);
					}
		
				};
				// This starts the first merge pass, on the record directory, made here if it is
				// not there yet. The progress dialog stays up until message 2 calls closeProgress.
				new File(videoPath).mkdirs();
				processTask ptask = new processTask("", "","");
				ptask.execute("");
				VideoPreview.this.showProgress(VideoPreview.this, "資料處理中...");
		
		
		
	}

	/**
	 * Sets the composer's target to H.264 ("video/avc") at the given size, videoBitRateInKBytes,
	 * 30 frames per second and a key-frame interval of 1. processTask passes 1280x720, so every
	 * merged file has that size whatever the sources are.
	 */
	protected void configureVideoEncoder(MediaComposer mediaComposer, int width,
			int height) {
		VideoFormatAndroid videoFormat = new VideoFormatAndroid(videoMimeType,
				width, height);
		videoFormat.setVideoBitRateInKBytes(videoBitRateInKBytes);
		videoFormat.setVideoFrameRate(videoFrameRate);
		videoFormat.setVideoIFrameInterval(videoIFrameInterval);
		mediaComposer.setTargetVideoFormat(videoFormat);
	}

	/**
	 * Sets the target audio to AAC-LC, two channels at 48000 Hz, with audioBitRate.
	 */
	protected void configureAudioEncoder(MediaComposer mediaComposer) {
		AudioFormatAndroid audioFormat = new AudioFormatAndroid(audioMimeType,
				audioSampleRate, audioChannelCount);
		audioFormat.setAudioBitrateInBytes(audioBitRate);
		audioFormat.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		mediaComposer.setTargetAudioFormat(audioFormat);
	}

	@Override
	public void onClick(View v) {
		// uploadBtn and cancelBtn are the only views given this listener, so the else branch
		// handles the cancel button.
		if (v == uploadBtn) {
			File file = new File(VideoPreview.this.videoPath);
			// With no recording there is nothing to upload, which the failure notice says.
			if (file.listFiles().length == 0) {
				VideoPreview.this.openDialog("", "上傳失敗", "");
				return;
			}
			// The first listed file is uploaded; after merging it holds all the recordings.
			UploadAsync upload = new UploadAsync(file.listFiles()[0],videoPic, input.getText().toString(),id,vmetid);
			upload.execute("");
			upload.callback = VideoPreview.this;
			VideoPreview.this.showProgress(VideoPreview.this, "上傳中...");
		} else {
			VideoPreview.this.finish();
		}

	}

	/**
	 * Each call replaces progressDialog, so closeProgress dismisses only the most recent dialog.
	 */
	public void showProgress(final Activity activity, String message) {
		progressDialog = ProgressDialog.show(activity, "", message, true);
	}

	public void closeProgress() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swaps the cancel image between pressed and normal drawables. Returning false leaves the
		// event unconsumed, so the click still reaches onClick.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v == cancelBtn) {
				cancelBtn.setImageResource(this.getResources().getIdentifier(
						 "btn_backp", "drawable",
						this.getPackageName()));
			}

		} else if(event.getAction() == MotionEvent.ACTION_UP){
			if (v == cancelBtn) {
				cancelBtn.setImageResource(this.getResources().getIdentifier(
						 "btn_back", "drawable",
						this.getPackageName()));
			}

		}

		return false;

	}

	@Override
	public void callbackCall(String result, String share) {
		VideoPreview.this.closeProgress();
		// Only the result "11" counts as success. Both notices close the activity once dismissed.
		if(result.equals("11")){	
			VideoPreview.this.openDialog("", "上傳成功", "");
		}else{
			VideoPreview.this.openDialog("", "上傳失敗", "");
		}
	}

	/**
	 * Each run does one step: either one merge of two files, or message 2 once one file or none
	 * remains. The loop goes on because handler case 1 starts a new task after each merge.
	 */
	public class processTask extends AsyncTask<String, String, Integer> {
		String url, path, filename;

		processTask(String url, String path, String filename) {
			this.url = url;
			this.path = path;
			this.filename = filename;
		}

		@Override
		protected Integer doInBackground(String... message) {
			File fileDir = new File(VideoPreview.this.videoPath);

			// If the path is not a directory, no message is sent.
			if (fileDir.isDirectory()) {
				if (fileDir.listFiles().length > 1) {
					// Append the second recording onto the first one
					Uri mediaUri1 = new Uri(fileDir.listFiles()[0]
							.getAbsolutePath());
					Uri mediaUri2 = new Uri(fileDir.listFiles()[1]
							.getAbsolutePath());
					// These are remembered so handler case 1 can delete the second file and put
					// the merged one in the first one's place once the merge is done.
					VideoPreview.this.deleteName = fileDir.listFiles()[1]
							.getAbsolutePath();
					VideoPreview.this.keepName = fileDir.listFiles()[0]
							.getAbsolutePath();
					// A new factory is built for each merge, with the application context.
					VideoPreview.this.factory = new AndroidMediaObjectFactory(
							getApplicationContext());
					MediaComposer mediaComposer = new MediaComposer(
							VideoPreview.this.factory,
							VideoPreview.this.progressListener);
					try {
						mediaComposer.addSourceFile(mediaUri1);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}

					try {
						// The merge is written beside the record directory, as writing it over
						// the first recording would overwrite that while it is read.
						mediaComposer
								.setTargetFile(getFilesDir() + File.separator + "merge.mp4");
					} catch (IOException e) {
						e.printStackTrace();
					}
					configureVideoEncoder(mediaComposer, 1280, 720);
					configureAudioEncoder(mediaComposer);
					try {
						mediaComposer.addSourceFile(mediaUri2);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					// Completion is reported through progressListener, whose onMediaDone sends
					// message 1.
					mediaComposer.start();

				} else {

					// Delivered to the handler on the main thread, where the view and the dialog
					// are updated.
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}

			}

			return 0;

		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

		}
	}
	
	/**
	 * Shows the text centered under the given title, with a single positive button.
	 */
	private void openDialog (String title,String text,String button){
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);        
	    builder.setTitle(title);        
	    builder.setMessage(text);       
	    builder.setPositiveButton("知道", null);  
	    AlertDialog dialog = builder.show();
	    // The notice says how the upload ended, and the screen closes once it is dismissed.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        @Override
	        public void onDismiss(DialogInterface d) {
	            VideoPreview.this.finish();
	        }
	    });
	    // The message view exists only after the dialog has been shown, so it is looked up after
	    // show.
	    TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
	    messageText.setGravity(Gravity.CENTER);       
	    dialog.show(); 
 	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Puts the thumbnail back as the background once playback reaches the end.
		VideoPreview.this.video.setBackgroundDrawable(bitmapDrawable);	
	}
}
