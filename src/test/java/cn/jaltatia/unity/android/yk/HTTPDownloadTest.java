/*
 * Tests HTTPDownload.downFile against the test server and hand-made sockets. It returns 0 and
 * reuses a file already present without contacting the server. It returns -1 and leaves no file
 * when the download is missing or cut off. A separate check shows that its clearFiles helper
 * returns even when the folder holds a non-empty directory.
 */
package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HTTPDownloadTest extends ServerScreens {

	/**
	 * A bare activity is enough, because downFile only needs a Context for its files folder.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

	@Test
	public void aFileAlreadyThereIsReusedWithoutAsking() throws Exception {
		File cached = new File(activity.getFilesDir(), "video/clip.mp4");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "cached".getBytes("UTF-8"));
		// With the server down, any request would fail, so the 0 result shows that the cached file
		// was used.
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

	@Test
	public void aDownloadCutOffMidwayLeavesNoFile() throws Exception {
		// Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread serve = new Thread(() -> {
				try (Socket client = cut.accept()) {
					InputStream request = client.getInputStream();
					// The last four bytes read are shifted into one int until they equal CR LF CR
					// LF, the blank line that ends the request headers.
					for (int last = 0; last != 0x0d0a0d0a; ) {
						last = (last << 8) | request.read();
					}
					// one chunk of the body, then the connection ends
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes("UTF-8"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			serve.start();
			HTTPDownload download = new HTTPDownload();
			// The connection closes before the chunked body's final zero-size chunk arrives, so
			// the download is incomplete.
			assertEquals(-1, download.downFile("http://127.0.0.1:" + cut.getLocalPort() + "/cut.mp4", "video/", "cut.mp4", activity));
			assertFalse(new File(activity.getFilesDir(), "video/cut.mp4").exists());
			serve.join();
		}
	}

	@Test
	public void clearingTheRecordFolderPassesOverADirectoryThatIsNotEmpty() throws Exception {
		File record = new File(activity.getFilesDir(), "record");
		new File(record, "old").mkdirs();
		Files.write(new File(record, "old/kept.mp4").toPath(), new byte[1]);
		Files.write(new File(record, "001.mp4").toPath(), new byte[1]);
		HTTPDownload download = new HTTPDownload();
		// The download is done first so that download.fileUtils is set up before clearFiles is
		// called.
		download.downFile("http://127.0.0.1:" + server.port() + "/files/clip.mp4", "video/", "clip.mp4", activity);

		// On a daemon thread with a 5-second join, a clearFiles that never returns fails the
		// assertion instead of hanging the run. The daemon flag means the thread cannot keep the
		// JVM alive.
		Thread clear = new Thread(() -> download.fileUtils.clearFiles("record"));
		clear.setDaemon(true);
		clear.start();
		clear.join(5000);
		assertFalse("clearFiles does not return", clear.isAlive());
		// The loose file is deleted, while the non-empty directory is left in place.
		assertArrayEquals(new String[] { "old" }, record.list());
	}
}
