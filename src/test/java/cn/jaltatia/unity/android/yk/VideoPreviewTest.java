package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VideoPreviewTest extends ServerScreens {

	private final File record = new File(RuntimeEnvironment.getApplication().getFilesDir(), "record");

	private File recording(String name, String content) throws Exception {
		record.mkdirs();
		File file = new File(record, name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	private VideoPreview openPreview(String mid) {
		Intent intent = new Intent().putExtra("mid", mid).putExtra("vid", "7");
		VideoPreview preview = Robolectric.buildActivity(VideoPreview.class, intent).setup().get();
		waitFor(() -> !preview.progressDialog.isShowing());
		return preview;
	}

	/** The upload's notice stays until it is read, and then the screen closes. */
	private static void noticeSays(VideoPreview preview, String message) {
		waitFor(() -> !preview.progressDialog.isShowing());
		assertFalse(preview.isFinishing());
		assertDialogSays(message);
		idle();
		assertTrue(preview.isFinishing());
	}

	@Test
	public void twoRecordingsAreMergedIntoOneThatIsShown() throws Exception {
		recording("001.mp4", "first ");
		recording("002.mp4", "second");
		VideoPreview preview = openPreview("1001");

		File[] left = record.listFiles();
		assertEquals(1, left.length);
		assertEquals("first second".length(), left[0].length());
		assertEquals(left[0].getAbsolutePath(), shadowOf(preview.video).getVideoPath());
	}

	@Test
	public void uploadSendsTheRecordingWithACaptionOfAtMost20Characters() throws Exception {
		File clip = recording("001.mp4", "the recorded clip");
		VideoPreview preview = openPreview("1001");
		assertArrayEquals(new String[] { "001.mp4" }, record.list());
		((EditText) preview.findViewById(R.id.editText1)).setText("a caption that is far too long");
		preview.findViewById(R.id.button1).performClick();
		noticeSays(preview, "上傳成功");

		DetailData uploaded = new PlatformMod().getMyPageData("1001", "1").detailList.get(0);
		assertEquals("a caption that is fa", uploaded.vmdes);
		try (InputStream video = new URL(uploaded.vlocate).openStream()) {
			assertArrayEquals(Files.readAllBytes(clip.toPath()), video.readAllBytes());
		}
	}

	@Test
	public void aRefusedUploadSaysItFailed() throws Exception {
		recording("001.mp4", "the recorded clip");
		VideoPreview preview = openPreview("9999");
		preview.findViewById(R.id.button1).performClick();
		noticeSays(preview, "上傳失敗");
	}

	@Test
	public void withNoRecordingUploadSaysItFailed() throws Exception {
		record.mkdirs();
		VideoPreview preview = openPreview("1001");
		preview.findViewById(R.id.button1).performClick();
		noticeSays(preview, "上傳失敗");
	}
}
