package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rows that show a video: Page1 (my page), OtherPage1, Friend and Detail. */
public class VideoRowsTest extends ServerScreens {

	private static Activity loaded(Activity screen) {
		ListView list = screen.findViewById(R.id.listTask);
		waitFor(() -> list.getChildCount() > 0);
		return screen;
	}

	private List<Activity> screensWithVideoRows() throws InterruptedException {
		Intent otherPage = new Intent().putExtra("mid", "1001").putExtra("vid", "1002");
		Intent plazaDetail = new Intent().putExtra("mid", "1001").putExtra("vmetid", "3");
		return List.of(
				loaded(fromVmCool(unity -> unity.MyPage("1001"))),
				loaded(Robolectric.buildActivity(OtherPage.class, otherPage).setup().get()),
				loaded(fromVmCool(unity -> unity.FriendCenter("1001"))),
				loaded(Robolectric.buildActivity(PlazaDetail.class, plazaDetail).setup().get()));
	}

	@Test
	public void tappingTheVideoPlaysItsAddress() throws Exception {
		for (Activity screen : screensWithVideoRows()) {
			ListView list = screen.findViewById(R.id.listTask);
			tap(row(list, 0).findViewById(R.id.imageVideo));
			Intent play = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, play.getAction());
			assertEquals("video/*", play.getType());
			assertEquals("http://127.0.0.1:" + server.port() + "/files/clip.mp4", play.getDataString());
		}
	}

	@Test
	public void shareButtonsSayThatSharingIsNotPossibleYet() throws Exception {
		for (Activity screen : screensWithVideoRows()) {
			ListView list = screen.findViewById(R.id.listTask);
			tap(row(list, 0).findViewById(R.id.wb));
			assertDialogSays("暂时无法分享");
			tap(row(list, 0).findViewById(R.id.wechat));
			assertDialogSays("暂时无法分享");
		}
	}
}
