package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class MyPageTest extends ServerScreens {

	@Test
	public void showsTheUsersProfileCountsAndOwnVideos() throws Exception {
		MyPage page = fromVmCool(unity -> unity.MyPage("1001"));
		ListView list = page.findViewById(R.id.listTask);
		waitFor(() -> list.getChildCount() == 2);

		assertEquals("小明", text(page.getWindow().getDecorView(), R.id.nickname));
		assertEquals("2", text(page.getWindow().getDecorView(), R.id.videos));
		assertEquals("2", text(page.getWindow().getDecorView(), R.id.focus));
		assertEquals("2", text(page.getWindow().getDecorView(), R.id.fans));
		assertEquals("2026-11-03 18:30", text(row(list, 0), R.id.time));
		assertEquals("5", text(row(list, 0), R.id.commit));
		assertEquals("2", text(row(list, 0), R.id.cool));
		assertEquals("2026-11-01 09:00", text(row(list, 1), R.id.time));
	}
}
