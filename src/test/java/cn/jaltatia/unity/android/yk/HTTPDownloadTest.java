package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HTTPDownloadTest extends ServerScreens {

	private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

	@Test
	public void aFileAlreadyThereIsReusedWithoutAsking() throws Exception {
		File cached = new File(activity.getFilesDir(), "video/clip.mp4");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "cached".getBytes("UTF-8"));
		server.stop();

		HTTPDownload download = new HTTPDownload();
		assertEquals(0, download.downFile("http://127.0.0.1:" + server.port() + "/files/clip.mp4", "video/", "clip.mp4", activity));
		assertEquals(cached.getAbsolutePath(), download.resultFile.getAbsolutePath());
		assertEquals("cached", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
	}

	@Test
	public void aFailedDownloadReturnsMinusOne() {
		HTTPDownload download = new HTTPDownload();
		assertEquals(-1, download.downFile("http://127.0.0.1:" + server.port() + "/files/none.mp4", "video/", "none.mp4", activity));
		assertFalse(new File(activity.getFilesDir(), "video/none.mp4").exists());
	}
}
