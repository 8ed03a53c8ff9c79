/*
 * Checks MyPage against the seeded test server: the profile and its counts, and the three tabs of
 * own videos, followed users and fans. It covers which rows open OtherPage, deleting a video, and
 * following or unfollowing from the lists. One test swaps in a server with no picture files, then
 * stops it, to show that Edit still opens with an empty picture.
 */
package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import server.AppServer;

public class MyPageTest extends ServerScreens {

	private MyPage page;
	private ListView list;

	/**
	 * The page opens on the own-videos list, so the expected row count is the user's number of
	 * videos.
	 */
	private void openMyPage(int videos) throws InterruptedException {
		page = fromVmCool(unity -> unity.MyPage("1001"));
		list = page.findViewById(R.id.listTask);
		waitFor(() -> list.getChildCount() == videos);
	}

	private String shown(int id) {
		return text(page.getWindow().getDecorView(), id);
	}

	/** Taps a tab and waits until its list has the given number of rows. */
	private void openTab(int tab, int rows) {
		page.findViewById(tab).performClick();
		waitForLoad();
		waitFor(() -> list.getChildCount() == rows);
	}

	@Test
	public void showsTheUsersProfileCountsAndOwnVideos() throws Exception {
		openMyPage(2);

		assertEquals("小明", shown(R.id.nickname));
		assertEquals("2", shown(R.id.videos));
		assertEquals("2", shown(R.id.focus));
		assertEquals("2", shown(R.id.fans));
		// Own videos come newest first.
		assertEquals("2026-11-03 18:30", text(row(list, 0), R.id.time));
		assertEquals("5", text(row(list, 0), R.id.commit));
		assertEquals("2", text(row(list, 0), R.id.cool));
		assertEquals("2026-11-01 09:00", text(row(list, 1), R.id.time));
	}

	@Test
	public void tabsReloadTheListAndAUserRowOpensTheirPage() throws Exception {
		openMyPage(2);

		openTab(R.id.imageFocus, 2);
		assertEquals(R.drawable.btn_attentp, image(page.getWindow().getDecorView(), R.id.imageFocus));
		assertEquals("Bob", text(row(list, 0), R.id.nickname));
		assertEquals("Carol", text(row(list, 1), R.id.nickname));
		// A user row opens OtherPage with the viewer as mid and the clicked user's id as vid.
		list.performItemClick(row(list, 1), 1, 1);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(OtherPage.class.getName(), intent.getComponent().getClassName());
		assertEquals("1001", intent.getStringExtra("mid"));
		assertEquals("1003", intent.getStringExtra("vid"));

		openTab(R.id.imageFans, 2);
		assertEquals("Dave", text(row(list, 1), R.id.nickname));
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("1004", shadowOf(page).getNextStartedActivity().getStringExtra("vid"));

		openTab(R.id.imageVideos, 2);
		assertEquals("2026-11-03 18:30", text(row(list, 0), R.id.time));
		// An own-video row opens no other screen.
		list.performItemClick(row(list, 0), 0, 0);
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void editOpensWithoutAHeadPictureAndAfterATabFailedToLoad() throws Exception {
		// a server with no pictures to give
		server.stop();
		// The new server keeps the seed data but has an empty files folder, so no head picture can
		// be fetched.
		Path noPictures = Files.createTempDirectory("server");
		Files.copy(Paths.get("stubs", "server", "seed.txt"), noPictures.resolve("seed.txt"));
		Files.createDirectory(noPictures.resolve("files"));
		server = AppServer.start(0, noPictures);
		// yk.server is pointed at the new server's port.
		System.setProperty("yk.server", "http://127.0.0.1:" + server.port());
		openMyPage(2);

		// With the server gone, the focus tab cannot load, and the list keeps its video rows.
		server.stop();
		page.findViewById(R.id.imageFocus).performClick();
		waitForLoad();
		assertEquals("2026-11-03 18:30", text(row(list, 0), R.id.time));
		page.findViewById(R.id.imageEdit).performClick();
		Intent edit = shadowOf(page).getNextStartedActivity();
		assertEquals(Edit.class.getName(), edit.getComponent().getClassName());
		assertEquals("小明", edit.getStringExtra("nick"));
		// With no picture fetched, Edit is still started, with an empty byte array as its picture.
		assertEquals(0, edit.getByteArrayExtra("picture").length);
	}

	@Test
	public void deletingAnOwnVideoDropsTheRowAndTheCount() throws Exception {
		openMyPage(2);

		// On an own-video row, this button deletes the video, and the videos count drops with it.
		tap(row(list, 0).findViewById(R.id.imageShare));
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("1", shown(R.id.videos));
		assertEquals("2026-11-01 09:00", text(row(list, 0), R.id.time));

		// Reopening the page shows the count the server now holds, not only the local change.
		openMyPage(1);
		assertEquals("1", shown(R.id.videos));
	}

	@Test
	public void unfollowingDropsTheRowAndFollowingBackCountsUpAndDown() throws Exception {
		openMyPage(2);

		openTab(R.id.imageFocus, 2);
		tap(row(list, 0).findViewById(R.id.imageAction));
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("1", shown(R.id.focus));
		assertEquals("Carol", text(row(list, 0), R.id.nickname));

		openTab(R.id.imageFans, 2);
		View dave = row(list, 1);
		// Both fans start with the follow image, as 1001 follows neither of them.
		assertEquals(R.drawable.btn_att, image(row(list, 0), R.id.imageAction));
		assertEquals(R.drawable.btn_att, image(dave, R.id.imageAction));
		tap(dave.findViewById(R.id.imageAction));
		waitFor(() -> image(dave, R.id.imageAction) == R.drawable.btn_att_cancel);
		assertEquals("2", shown(R.id.focus));
		// A freshly made row view shows the cancel image too, so the adapter's data changed, not
		// only the tapped view.
		assertEquals(R.drawable.btn_att_cancel, image(list.getAdapter().getView(1, null, list), R.id.imageAction));
		// A second tap unfollows again, and the focus count drops back.
		tap(dave.findViewById(R.id.imageAction));
		waitFor(() -> image(dave, R.id.imageAction) == R.drawable.btn_att);
		assertEquals("1", shown(R.id.focus));
	}
}
