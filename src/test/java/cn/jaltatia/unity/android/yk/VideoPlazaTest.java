package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class VideoPlazaTest extends ServerScreens {

	private VideoPlaza plaza;
	private GridView grid;

	private void openPlaza(String mid) throws InterruptedException {
		plaza = fromVmCool(unity -> unity.VideoPlaza(mid));
		grid = plaza.findViewById(R.id.gridTask);
		waitFor(() -> grid.getChildCount() == 5);
	}

	/** The videos of the grid, in the order shown. */
	private List<String> shownVideos() {
		List<String> ids = new ArrayList<>();
		for (PlazaData item : ((Plaza) grid.getAdapter()).data) {
			ids.add(item.vid);
		}
		return ids;
	}

	/** What the progress dialog on screen says. */
	private static String progress() {
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private void openTab(int tab, int cells) {
		plaza.findViewById(tab).performClick();
		waitForLoad();
		waitFor(() -> grid.getAdapter().getCount() == cells && grid.getChildCount() == cells);
	}

	@Test
	public void tabsOrderTheGridAndCoolToggles() throws Exception {
		openPlaza("1001");
		assertEquals(List.of("4", "2", "3", "1", "5"), shownVideos());
		assertEquals(R.drawable.top1_nlab, image(row(grid, 0), R.id.top));
		assertEquals(R.drawable.button_cool_h, image(row(grid, 2), R.id.cool));
		assertEquals(R.drawable.button_cool, image(row(grid, 0), R.id.cool));

		View cool = row(grid, 0).findViewById(R.id.cool);
		tap(cool);
		waitFor(() -> image(row(grid, 0), R.id.cool) == R.drawable.button_cool_h);
		assertEquals("1", new PlatformMod().getDetailData("1001", "4").get(0).cool);
		assertEquals(R.drawable.button_cool_h, image(grid.getAdapter().getView(0, null, grid), R.id.cool));
		tap(cool);
		assertEquals("取消酷...", progress());
		waitFor(() -> image(row(grid, 0), R.id.cool) == R.drawable.button_cool);

		openTab(R.id.imageHot, 5);
		assertEquals(List.of("3", "2", "5", "4", "1"), shownVideos());
		assertEquals(R.drawable.top1_plab, image(row(grid, 0), R.id.top));
		openTab(R.id.imageRecomm, 3);
		assertEquals(List.of("2", "3", "5"), shownVideos());
		assertEquals(R.drawable.top1_rlab, image(row(grid, 0), R.id.top));
		openTab(R.id.imageNew, 5);
		assertEquals("4", shownVideos().get(0));

		server.stop();
		tap(row(grid, 0).findViewById(R.id.cool));
		waitForLoad();
		assertEquals(R.drawable.button_cool, image(row(grid, 0), R.id.cool));
	}

	@Test
	public void aVisitorTappingCoolIsAskedToSignUpAndNothingIsSent() throws Exception {
		openPlaza("0000");
		tap(row(grid, 0).findViewById(R.id.cool));
		idle();
		assertDialogSays("请先注册影酷会员");
		assertEquals(R.drawable.button_cool, image(row(grid, 0), R.id.cool));
		assertEquals("0", new PlatformMod().getDetailData("1001", "4").get(0).cool);
	}

	@Test
	public void aTappedVideoOpensItsDetailWithFollowToggle() throws Exception {
		openPlaza("1001");
		tap(row(grid, 2).findViewById(R.id.imageVideo));
		PlazaDetail detail = next(plaza);
		ListView list = detail.findViewById(R.id.listTask);
		waitFor(() -> list.getChildCount() == 1);
		View video = row(list, 0);
		assertEquals("Bob", text(video, R.id.nickname));
		assertEquals("2026-11-02 12:00", text(video, R.id.fans));
		assertEquals("3", text(video, R.id.cool));
		assertEquals(R.drawable.btn_att_cancel, image(video, R.id.imageAction));

		tap(video.findViewById(R.id.imageAction));
		waitFor(() -> image(video, R.id.imageAction) == R.drawable.btn_att);
		assertEquals(R.drawable.btn_att, image(list.getAdapter().getView(0, null, list), R.id.imageAction));
		tap(video.findViewById(R.id.imageAction));
		assertEquals("關注中...", progress());
		waitFor(() -> image(video, R.id.imageAction) == R.drawable.btn_att_cancel);

		server.stop();
		tap(video.findViewById(R.id.imageAction));
		waitForLoad();
		assertEquals(R.drawable.btn_att_cancel, image(video, R.id.imageAction));
	}
}
