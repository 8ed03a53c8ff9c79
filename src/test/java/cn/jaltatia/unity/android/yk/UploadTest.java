package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The uploads against a server whose reply is not JSON. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private HttpServer notJson;
	private File file;

	@Before
	public void startServer() throws Exception {
		notJson = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notJson.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] page = "<html>busy</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		notJson.start();
		System.setProperty("yk.server", "http://127.0.0.1:" + notJson.getAddress().getPort());
		file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
	}

	@After
	public void stopServer() {
		System.clearProperty("yk.server");
		notJson.stop(0);
		file.delete();
	}

	@Test
	public void aReplyThatIsNotJsonGivesResult10() throws Exception {
		UploadAsync video = new UploadAsync(file, file, "caption", "1001", "7");
		video.uploadFile(file, file, "1001", "caption", "7");
		assertEquals("10", video.result);

		UploadHead head = new UploadHead(file, "1001", "Ming", "1");
		head.uploadFile(file, "1001", "Ming", "1");
		assertEquals("10", head.result);
	}
}
