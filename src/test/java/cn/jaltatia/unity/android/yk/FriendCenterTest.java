/*
 * Checks that FriendCenter lists the users 1001 follows, one row per user with their fan count and
 * newest video's time and counts. It also checks that unfollowing a row removes it both from the
 * list and from the server's friend data.
 */
package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class FriendCenterTest extends ServerScreens {

	@Test
	public void listsFollowedUsersWithTheirNewestVideoAndUnfollowDropsTheRow() throws Exception {
		FriendCenter center = fromVmCool(unity -> unity.FriendCenter("1001"));
		ListView list = center.findViewById(R.id.listTask);
		waitFor(() -> list.getChildCount() == 2);

		assertEquals("Bob", text(row(list, 0), R.id.nickname));
		assertEquals("粉絲:2", text(row(list, 0), R.id.fans));
		assertEquals("2026-11-02 12:00", text(row(list, 0), R.id.time));
		assertEquals("3", text(row(list, 0), R.id.cool));
		assertEquals("1", text(row(list, 0), R.id.commit));
		assertEquals("Carol", text(row(list, 1), R.id.nickname));
		assertEquals("2026-11-04 08:15", text(row(list, 1), R.id.time));

		// The action button of the first row unfollows that user, and the second user moves up to
		// row 0.
		tap(row(list, 0).findViewById(R.id.imageAction));
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Carol", text(row(list, 0), R.id.nickname));
		assertEquals(1, new PlatformMod().getFriendData("1001").size());
	}
}
