/*
 * Checks OtherPage reached three ways: from MyPage's focus tab, started directly with mid and vid,
 * and with an unknown user. It covers the shown profile, counts and video rows, and the follow
 * button switching between its two images. It also checks that a row of the page's own focus tab
 * reloads the same page for that user, and that a failed load leaves the screen open and empty.
 */
package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OtherPageTest extends ServerScreens {

	@Test
	public void followedUserPageShowsTheirProfileVideosAndFollowToggle() throws Exception {
		MyPage myPage = fromVmCool(unity -> unity.MyPage("1001"));
		waitForLoad();
		myPage.findViewById(R.id.imageFocus).performClick();
		waitForLoad();
		ListView myList = myPage.findViewById(R.id.listTask);
		waitFor(() -> myList.getChildCount() == 2);
		// The second followed user's row is the one whose page is opened.
		myList.performItemClick(row(myList, 1), 1, 1);
		OtherPage page = next(myPage);
		View screen = page.getWindow().getDecorView();
		ListView list = page.findViewById(R.id.listTask);
		waitFor(() -> list.getChildCount() == 1);

		assertEquals("Carol", text(screen, R.id.pagename));
		assertEquals("Carol", text(screen, R.id.nickname));
		assertEquals("1", text(screen, R.id.videos));
		assertEquals("1", text(screen, R.id.focus));
		assertEquals("1", text(screen, R.id.fans));
		assertEquals("2026-11-04 08:15", text(row(list, 0), R.id.time));
		// A user already followed shows the cancel image; two taps unfollow and then follow again.
		assertEquals(R.drawable.btn_att_cancel, image(screen, R.id.imageEdit));
		page.findViewById(R.id.imageEdit).performClick();
		waitFor(() -> image(screen, R.id.imageEdit) == R.drawable.btn_att);
		page.findViewById(R.id.imageEdit).performClick();
		waitFor(() -> image(screen, R.id.imageEdit) == R.drawable.btn_att_cancel);

		// The page's own focus tab lists whom this user follows. Tapping a row loads that user
		// into the same page rather than a new one.
		page.findViewById(R.id.imageFocus).performClick();
		waitForLoad();
		waitFor(() -> list.getChildCount() == 1 && "Bob".equals(text(row(list, 0), R.id.nickname)));
		list.performItemClick(row(list, 0), 0, 0);
		waitFor(() -> "Bob".equals(text(screen, R.id.pagename)));
		assertEquals("1", text(screen, R.id.focus));
		assertEquals("2", text(screen, R.id.fans));
	}

	@Test
	public void startedWithMidAndVidItShowsThatUserNotYetFollowed() {
		// Started directly, the page loads user 1004, whom 1001 does not follow, so the follow
		// image shows.
		Intent intent = new Intent().putExtra("mid", "1001").putExtra("vid", "1004");
		OtherPage page = Robolectric.buildActivity(OtherPage.class, intent).setup().get();
		waitForLoad();
		assertEquals("Dave", text(page.getWindow().getDecorView(), R.id.pagename));
		assertEquals(R.drawable.btn_att, image(page.getWindow().getDecorView(), R.id.imageEdit));
	}

	@Test
	public void aPageThatCannotBeHadLeavesTheScreenStanding() {
		// No user 9999 exists on the server. Even after a tap on the follow button, the page stays
		// with an empty nickname.
		Intent intent = new Intent().putExtra("mid", "1001").putExtra("vid", "9999");
		OtherPage page = Robolectric.buildActivity(OtherPage.class, intent).setup().get();
		waitForLoad();
		page.findViewById(R.id.imageEdit).performClick();
		idle();
		assertEquals("", text(page.getWindow().getDecorView(), R.id.nickname));
	}
}
