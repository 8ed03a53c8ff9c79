package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PlatformModTest extends ServerScreens {

	private PlatformMod platform;

	@Before
	public void pointAtTheServer() {
		platform = new PlatformMod();
	}

	private static List<String> idsAndMarks(PageData page) {
		List<String> rows = new ArrayList<>();
		for (DetailData row : page.detailList) {
			rows.add(row.id + ":" + row.hyfocus);
		}
		return rows;
	}

	@Test
	public void myPageTypesReadVideosFollowedUsersAndFans() {
		PageData videos = platform.getMyPageData("1001", "1");
		assertEquals("2", videos.videos);
		assertEquals("Sunset", videos.detailList.get(0).vmdes);
		assertEquals(List.of("1002:2", "1003:2"), idsAndMarks(platform.getMyPageData("1001", "2")));
		assertEquals(List.of("1002:2", "1004:1"), idsAndMarks(platform.getMyPageData("1001", "3")));

		PageData unknown = platform.getMyPageData("9999", "1");
		assertNull(unknown.nick);
		assertTrue(unknown.detailList.isEmpty());
	}

	@Test
	public void otherPageMarksRowsFromTheViewersSide() {
		PageData fans = platform.getOtherPageData("1002", "3", "1001");
		assertEquals("31", fans.rm);
		assertEquals(List.of("1002:3", "1004:1"), idsAndMarks(fans));
		PageData followed = platform.getOtherPageData("1003", "2", "1004");
		assertEquals("30", followed.rm);
		assertEquals(List.of("1001:1"), idsAndMarks(followed));
		assertEquals(List.of("1002:2"), idsAndMarks(platform.getOtherPageData("1001", "2", "1003")));
	}

	@Test
	public void anAnswerOtherThan200GivesNoData() {
		assertNull(platform.getDetailData("1001", "99"));
		assertNull(platform.getOtherPageData("1001", "1", "9999"));
	}
}
