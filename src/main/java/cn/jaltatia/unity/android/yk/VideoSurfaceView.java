/*
 * Drives the camera-keyed video playback and its recording across two threads. The UI thread calls
 * play, pause, restart and stop, which drive the MediaPlayer and open or close a GLCapture; the GL
 * thread runs VideoRender. The player decodes into a SurfaceTexture whose frames VideoRender
 * latches on each draw, while drawCamera flags the shared static bmp for upload. Each GL frame is
 * drawn once to the screen and, while a capture is open, a second time into the capture. The
 * capture field is guarded by this view's monitor, and after stop has released the player none of
 * the other controls may be called.
 */
package cn.jaltatia.unity.android.yk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.intel.inde.mp.GLCapture;
import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plays the interactive video with the camera keyed into it: wherever a video pixel is close to
 * the key colour (r, g, b, each 0 to 1), the newest camera frame shows instead. What is drawn is
 * also captured into files/record/, one file per stretch of playback, named so that they list in
 * recording order. When the video ends, VideoPreview is started with the recordings.
 */
public class VideoSurfaceView extends GLSurfaceView implements MediaPlayer.OnCompletionListener {
	private static final String TAG = "VideoSurfaceView";
	// how far, in RGB units of 0 to 1, a video pixel may be from the key colour to show the camera
	private static final float KEY_TOLERANCE = 0.3f;

	/** The newest camera frame, written by the activities' onCameraFrame. */
	static Bitmap bmp;

	/**
	 * Supplied by the caller with its data source already set, since play only prepares and starts
	 * it.
	 */
	private final MediaPlayer mMediaPlayer;
	private final Activity activity;
	private final IProgressListener progressListener;
	/**
	 * mid and vid are not read here beyond being passed on, under the same keys, to VideoPreview.
	 */
	private final String mid;
	private final String vid;
	/**
	 * Holds one file per recorded stretch; restart empties it.
	 */
	private final File recordDir;
	private final VideoRender mRenderer;
	/**
	 * Null whenever no stretch is being recorded. startCapture and stopCapture write it on the UI
	 * thread and onDrawFrame reads it on the GL thread, always under this view's monitor.
	 */
	private GLCapture capture;
	/**
	 * prepare must be called at most once; restart and stop check this so that seekTo and stop are
	 * never sent to an unprepared player.
	 */
	private boolean prepared = false;
	/**
	 * Number of the last stretch since the last restart. The third play after a restart records to
	 * 003.mp4, and the three-digit padding keeps names sorting in order up to 999.
	 */
	private int stretch = 0;

	/**
	 * view is the activity's spare GLSurfaceView; this view draws itself and does not use it.
	 */
	public VideoSurfaceView(Context context, MediaPlayer mp, Activity activity, GLSurfaceView view,
			IProgressListener progressListener, String mid, String vid, float r, float g, float b) {
		super(context);
		this.mMediaPlayer = mp;
		this.activity = activity;
		this.progressListener = progressListener;
		this.mid = mid;
		this.vid = vid;
		recordDir = new File(context.getFilesDir(), "record");
		// Lets onCompletion open the preview when the video ends.
		mMediaPlayer.setOnCompletionListener(this);
		// Must come before setRenderer, because the shaders need an OpenGL ES 2.0 context.
		setEGLContextClientVersion(2);
		mRenderer = new VideoRender(r, g, b);
		setRenderer(mRenderer);
	}

	/** Hands the newest camera frame in bmp to the renderer. */
	public void drawCamera() {
		// The upload happens on the GL thread at the next frame. If bmp is still null, the flag
		// stays set until a frame is there.
		mRenderer.cameraChanged = true;
	}

	/** Starts (the first time: prepares and starts) playback and a new recorded stretch. */
	public void play() {
		try {
			// prepare is synchronous. If it fails, nothing starts and no stretch file is created.
			if (!prepared) {
				mMediaPlayer.prepare();
				prepared = true;
			}
		} catch (IOException | IllegalStateException e) {
			Log.e(TAG, "cannot prepare the video", e);
			return;
		}
		mMediaPlayer.start();
		// Each call opens a new file, so every pause and play pair yields one more stretch.
		startCapture();
	}

	/** Pauses playback and closes the stretch being recorded. */
	public void pause() {
		if (mMediaPlayer.isPlaying()) {
			// Pausing is skipped when the player is not running. stopCapture still runs, so a
			// pause always closes any open stretch.
			mMediaPlayer.pause();
		}
		stopCapture();
	}

	/** Stops recording, deletes the recorded stretches and goes back to the start of the video. */
	public void restart() {
		// The open stretch is closed first, so no file is still being written while the folder is
		// emptied.
		stopCapture();
		File[] recordings = recordDir.listFiles();
		if (recordings != null) {
			for (File recording : recordings) {
				// Only plain files are removed; listFiles returns null when the folder does not
				// exist yet.
				recording.delete();
			}
		}
		// Numbering starts again, so the next play writes 001.mp4.
		stretch = 0;
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		if (prepared) {
			mMediaPlayer.seekTo(0);
		}
	}

	/** Stops playback and recording and releases the player. */
	public void stop() {
		stopCapture();
		// stop is only valid on a prepared player; release is done in every case.
		if (prepared) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.release();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The last stretch is closed and the player released before VideoPreview starts, so it
		// finds finished files.
		stop();
		Intent intent = new Intent();
		intent.setClass(activity, VideoPreview.class);
		Bundle bundle = new Bundle();
		bundle.putString("mid", mid);
		bundle.putString("vid", vid);
		intent.putExtras(bundle);
		activity.startActivity(intent);
		// Finishing the activity keeps back navigation from returning to a video that has ended.
		activity.finish();
	}

	/**
	 * Shares this view's monitor with onDrawFrame, so a frame never sees a half-set capture.
	 */
	private synchronized void startCapture() {
		// Called on every start because the folder may not exist yet on the first play.
		recordDir.mkdirs();
		stretch++;
		capture = new GLCapture(new AndroidMediaObjectFactory(getContext()), progressListener);
		try {
			capture.setTargetFile(new File(recordDir, String.format(Locale.US, "%03d.mp4", stretch)).getAbsolutePath());
		} catch (IOException e) {
			// On a failed target file the error goes to the listener and capture stays null, so
			// frames are drawn but not recorded.
			progressListener.onError(e);
			capture = null;
			return;
		}
		capture.start();
	}

	private synchronized void stopCapture() {
		if (capture != null) {
			capture.stop();
			capture = null;
		}
	}

	/**
	 * Runs on the GL thread. All GL names it holds are valid only in the context made in
	 * onSurfaceCreated.
	 */
	private class VideoRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
		/**
		 * The video coordinate goes through the SurfaceTexture matrix. The camera coordinate flips
		 * t because a bitmap uploaded with texImage2D has its top row at t = 0. For example, the
		 * top-left corner (-1, 1) has t = 1, which samples camera t = 0, the bitmap's top row.
		 */
		private static final String VERTEX_SHADER =
				"uniform mat4 uSTMatrix;\n"
				+ "attribute vec4 aPosition;\n"
				+ "attribute vec4 aTextureCoord;\n"
				+ "varying vec2 vVideoCoord;\n"
				+ "varying vec2 vCameraCoord;\n"
				+ "void main() {\n"
				+ "  gl_Position = aPosition;\n"
				+ "  vVideoCoord = (uSTMatrix * aTextureCoord).xy;\n"
				+ "  vCameraCoord = vec2(aTextureCoord.x, 1.0 - aTextureCoord.y);\n"
				+ "}\n";
		/**
		 * Worked case: with key (0, 1, 0) and a video pixel (0.1, 0.9, 0.1), the distance is
		 * sqrt(0.03), about 0.17, which is under 0.3, so the camera shows. The flag is a float
		 * compared with 0.5 because GLSL ES 1.0 has no boolean uniforms.
		 */
		private static final String FRAGMENT_SHADER =
				"#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vVideoCoord;\n"
				+ "varying vec2 vCameraCoord;\n"
				+ "uniform samplerExternalOES sVideo;\n"
				+ "uniform sampler2D sCamera;\n"
				+ "uniform vec3 uKey;\n"
				+ "uniform float uHasCamera;\n"
				+ "void main() {\n"
				+ "  vec4 video = texture2D(sVideo, vVideoCoord);\n"
				+ "  if (uHasCamera > 0.5 && distance(video.rgb, uKey) < " + KEY_TOLERANCE + ")\n"
				+ "    gl_FragColor = texture2D(sCamera, vCameraCoord);\n"
				+ "  else\n"
				+ "    gl_FragColor = video;\n"
				+ "}\n";
		// x, y, s, t of a quad covering the view, drawn as a triangle strip
		private final float[] quad = {
				-1f, -1f, 0f, 0f,
				1f, -1f, 1f, 0f,
				-1f, 1f, 0f, 1f,
				1f, 1f, 1f, 1f };
		/**
		 * A direct buffer in native order, as glVertexAttribPointer needs: 16 floats times 4 bytes
		 * is 64 bytes.
		 */
		private final FloatBuffer vertices;
		/**
		 * Stays identity until the first video frame is latched.
		 */
		private final float[] stMatrix = new float[16];
		private final float r, g, b;
		private int program, videoTexture, cameraTexture;
		private int aPosition, aTextureCoord, uSTMatrix, uKey, uHasCamera, sVideo, sCamera;
		private SurfaceTexture surfaceTexture;
		/**
		 * Set by onFrameAvailable on another thread and cleared by onDrawFrame, both under this
		 * renderer's monitor.
		 */
		private boolean frameAvailable = false;
		/**
		 * Until the first camera upload, the shader shows the video alone, even over key-coloured
		 * pixels.
		 */
		private boolean hasCamera = false;
		volatile boolean cameraChanged = false;

		VideoRender(float r, float g, float b) {
			this.r = r;
			this.g = g;
			this.b = b;
			vertices = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			vertices.put(quad).position(0);
			android.opengl.Matrix.setIdentityM(stMatrix, 0);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// GLSurfaceView calls this again if the context is recreated. Every GL name is then
			// made anew, and the player gets a new SurfaceTexture.
			program = createProgram();
			aPosition = GLES20.glGetAttribLocation(program, "aPosition");
			aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
			uSTMatrix = GLES20.glGetUniformLocation(program, "uSTMatrix");
			uKey = GLES20.glGetUniformLocation(program, "uKey");
			uHasCamera = GLES20.glGetUniformLocation(program, "uHasCamera");
			sVideo = GLES20.glGetUniformLocation(program, "sVideo");
			sCamera = GLES20.glGetUniformLocation(program, "sCamera");

			int[] textures = new int[2];
			GLES20.glGenTextures(2, textures, 0);
			videoTexture = textures[0];
			cameraTexture = textures[1];
			// An external texture receives the decoded video, and a plain 2D texture receives the
			// camera bitmap.
			setUpTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
			setUpTexture(GLES20.GL_TEXTURE_2D, cameraTexture);

			surfaceTexture = new SurfaceTexture(videoTexture);
			surfaceTexture.setOnFrameAvailableListener(this);
			Surface surface = new Surface(surfaceTexture);
			mMediaPlayer.setSurface(surface);
			surface.release();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// updateTexImage must run on the GL thread. At most one frame is latched per draw, and
			// its transform is read straight after it.
			synchronized (this) {
				if (frameAvailable) {
					surfaceTexture.updateTexImage();
					surfaceTexture.getTransformMatrix(stMatrix);
					frameAvailable = false;
				}
			}
			// bmp is read once into a local, so a replacement by the camera thread between the
			// check and the upload does no harm.
			Bitmap camera = bmp;
			if (cameraChanged && camera != null) {
				cameraChanged = false;
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, camera, 0);
				hasCamera = true;
			}
			draw();
			// The scene is drawn a second time into the encoder's surface between
			// beginCaptureFrame and endCaptureFrame. A false from beginCaptureFrame skips that
			// frame.
			synchronized (VideoSurfaceView.this) {
				if (capture != null && capture.beginCaptureFrame()) {
					draw();
					capture.endCaptureFrame();
				}
			}
		}

		@Override
		public synchronized void onFrameAvailable(SurfaceTexture texture) {
			frameAvailable = true;
		}

		/**
		 * The video is bound to texture unit 0 and the camera to unit 1. Each vertex is 16 bytes
		 * (x, y, s, t); the position starts at float 0 and the texture coordinate at float 2.
		 */
		private void draw() {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glUseProgram(program);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
			GLES20.glUniform1i(sVideo, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
			GLES20.glUniform1i(sCamera, 1);
			GLES20.glUniformMatrix4fv(uSTMatrix, 1, false, stMatrix, 0);
			GLES20.glUniform3f(uKey, r, g, b);
			GLES20.glUniform1f(uHasCamera, hasCamera ? 1f : 0f);
			vertices.position(0);
			GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, vertices);
			GLES20.glEnableVertexAttribArray(aPosition);
			vertices.position(2);
			GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
			GLES20.glEnableVertexAttribArray(aTextureCoord);
			// Four strip vertices make the two triangles of the full-view quad.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}

		/**
		 * Linear filtering and edge clamping apply to both textures; external textures accept only
		 * clamp-to-edge wrapping.
		 */
		private void setUpTexture(int target, int texture) {
			GLES20.glBindTexture(target, texture);
			GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}

		/**
		 * When linking fails, the info log is written out; the handle is returned either way.
		 */
		private int createProgram() {
			int program = GLES20.glCreateProgram();
			GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(program);
			int[] linked = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
			if (linked[0] != GLES20.GL_TRUE) {
				Log.e(TAG, "cannot link the program: " + GLES20.glGetProgramInfoLog(program));
			}
			return program;
		}

		/**
		 * When compiling fails, the shader's log is written out.
		 */
		private int loadShader(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			int[] compiled = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0) {
				Log.e(TAG, "cannot compile a shader: " + GLES20.glGetShaderInfoLog(shader));
			}
			return shader;
		}
	}
}
