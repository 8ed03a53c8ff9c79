package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VmCoolTest {

	private final VmCool vmCool = Robolectric.buildActivity(VmCool.class).setup().get();

	/** Calls VmCool from a thread of its own, as Unity's scripts do, and returns what it started. */
	private Intent callFromUnity(Consumer<VmCool> call) throws InterruptedException {
		Thread unity = new Thread(() -> call.accept(vmCool));
		unity.start();
		unity.join();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(vmCool).getNextStartedActivity();
	}

	@Test
	public void eachMethodStartsItsScreenWithTheExtrasUnityPassed() throws Exception {
		Intent intent = callFromUnity(unity -> unity.MyPage("1001"));
		assertEquals(MyPage.class.getName(), intent.getComponent().getClassName());
		assertEquals("1001", intent.getStringExtra("mid"));
		intent = callFromUnity(unity -> unity.FriendCenter("1001"));
		assertEquals(FriendCenter.class.getName(), intent.getComponent().getClassName());
		assertEquals("1001", intent.getStringExtra("mid"));
		intent = callFromUnity(unity -> unity.VideoPlaza("1001"));
		assertEquals(VideoPlaza.class.getName(), intent.getComponent().getClassName());
		assertEquals("1001", intent.getStringExtra("mid"));

		intent = callFromUnity(unity -> unity.InteractiveVideo("http://host/v/clip.mp4", 0f, 1f, 0f, "1001", "7"));
		assertEquals(InteractiveVideo.class.getName(), intent.getComponent().getClassName());
		Bundle extras = intent.getExtras();
		assertEquals("http://host/v/clip.mp4", extras.getString("url"));
		assertEquals("1001", extras.getString("mid"));
		assertEquals("7", extras.getString("vid"));
		assertEquals(0f, extras.getFloat("r"), 0f);
		assertEquals(1f, extras.getFloat("g"), 0f);
		assertEquals(0f, extras.getFloat("b"), 0f);
	}
}
