/*
 * Exercises the interactive video screens end to end: download the clip, play it with recording
 * into files/record/, cancel, and finish. Recordings are checked by file name after each button
 * press. The tests cover the page opened through fromVmCool, the page that closes on a failed
 * download, and MediaPlayerSurfaceStubActivity, where the activity's pause and resume also split
 * stretches.
 */
package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class InteractiveVideoTest extends ServerScreens {

	/**
	 * The same folder that VideoSurfaceView records into and that the clip is downloaded under.
	 */
	private final File files = RuntimeEnvironment.getApplication().getFilesDir();
	private final File record = new File(files, "record");
	private String url;

	@Before
	public void knowTheClip() {
		url = "http://127.0.0.1:" + server.port() + "/files/clip.mp4";
		// the host plays the downloaded clip: Robolectric's player needs to know its length
		String downloaded = new File(files, "video/clip.mp4").getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded), new MediaInfo(1000, 0));
	}

	/** Waits for the download step to put the video view under the buttons. */
	private static void waitForVideoView(Activity screen) {
		ViewGroup layout = (ViewGroup) screen.findViewById(R.id.imageView1).getParent();
		// The video view becomes the first child of the buttons' parent once the download step has
		// added it.
		waitFor(() -> layout.getChildAt(0) instanceof VideoSurfaceView);
	}

	private String[] recordings() {
		// File.list gives no fixed order, so the names are sorted before being compared.
		String[] names = record.list();
		Arrays.sort(names);
		return names;
	}

	private static void click(Activity screen, int button) {
		screen.findViewById(button).performClick();
	}

	@Test
	public void playRecordsCancelDeletesAndTheEndOpensThePreview() throws Exception {
		// The key colour is pure green (0, 1, 0), and 1001 and 7 come back as the preview's mid
		// and vid.
		InteractiveVideo screen = fromVmCool(unity -> unity.InteractiveVideo(url, 0f, 1f, 0f, "1001", "7"));
		waitForVideoView(screen);
		assertFalse(screen.progressDialog.isShowing());
		View screenView = screen.getWindow().getDecorView();
		assertArrayEquals(new String[0], recordings());

		// Playing opens the first stretch and switches the play button to its recording image.
		click(screen, R.id.imageView5);
		assertArrayEquals(new String[] { "001.mp4" }, recordings());
		assertEquals(R.drawable.cam_btn_startr, image(screenView, R.id.imageView5));
		// Cancel restarts: the stretch is closed, the file deleted, and the button image reset.
		click(screen, R.id.imageView4);
		assertArrayEquals(new String[0], recordings());
		assertEquals(R.drawable.cam_btn_start, image(screenView, R.id.imageView5));

		// Because restart reset the numbering, this play records 001.mp4 again. The clip's 1000 ms
		// then run out, and completion finishes the page and starts VideoPreview.
		click(screen, R.id.imageView5);
		waitFor(screen::isFinishing);
		assertArrayEquals(new String[] { "001.mp4" }, recordings());
		Intent preview = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoPreview.class.getName(), preview.getComponent().getClassName());
		assertEquals("1001", preview.getStringExtra("mid"));
		assertEquals("7", preview.getStringExtra("vid"));
	}

	@Test
	public void aVideoThatCannotBeDownloadedClosesThePageWithANotice() throws Exception {
		String missing = "http://127.0.0.1:" + server.port() + "/files/none.mp4";
		// The missing file makes the download step fail, after which the page closes and shows a
		// notice.
		InteractiveVideo screen = fromVmCool(unity -> unity.InteractiveVideo(missing, 0f, 1f, 0f, "1001", "7"));
		waitFor(screen::isFinishing);
		assertFalse(screen.progressDialog.isShowing());
		assertEquals("影片下载失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textureTrackingPageTogglesPlayAndPauseIntoStretches() {
		// This activity is started with its extras directly, including the key colour as separate
		// floats.
		Intent intent = new Intent().putExtra("url", url).putExtra("mid", "1001").putExtra("vid", "7")
				.putExtra("r", 0f).putExtra("g", 1f).putExtra("b", 0f);
		ActivityController<MediaPlayerSurfaceStubActivity> controller =
				Robolectric.buildActivity(MediaPlayerSurfaceStubActivity.class, intent).setup();
		MediaPlayerSurfaceStubActivity screen = controller.get();
		waitForVideoView(screen);
		assertFalse(screen.progressDialog.isShowing());
		View screenView = screen.getWindow().getDecorView();

		// The first tap plays and records 001.mp4.
		click(screen, R.id.imageView5);
		assertEquals(R.drawable.cam_btn_startr, image(screenView, R.id.imageView5));
		// in the background playing pauses, and it goes on, as a new stretch, when the page is back
		controller.pause().resume();
		assertArrayEquals(new String[] { "001.mp4", "002.mp4" }, recordings());
		// Tapping while playing pauses, and the next tap plays again into 003.mp4.
		click(screen, R.id.imageView5);
		assertEquals(R.drawable.cam_btn_start, image(screenView, R.id.imageView5));
		click(screen, R.id.imageView5);
		assertArrayEquals(new String[] { "001.mp4", "002.mp4", "003.mp4" }, recordings());
		assertTrue(new File(files, "video/clip.mp4").length() > 0);
	}
}
