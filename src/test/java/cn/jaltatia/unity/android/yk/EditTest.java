package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class EditTest extends ServerScreens {

	/** Presses a button of the dialog on screen. */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void savedProfileIsUploadedAndShownOnMyPage() throws Exception {
		MyPage myPage = fromVmCool(unity -> unity.MyPage("1001"));
		waitForLoad();
		myPage.findViewById(R.id.imageEdit).performClick();
		Edit edit = next(myPage);
		EditText nickname = edit.findViewById(R.id.nickname);
		assertEquals("小明", nickname.getText().toString());
		assertEquals("男生", text(edit.getWindow().getDecorView(), R.id.Sex));

		edit.findViewById(R.id.imageSexBar).performClick();
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("女生", text(edit.getWindow().getDecorView(), R.id.Sex));
		nickname.setText("Ming");

		edit.findViewById(R.id.imageUserBar).performClick();
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_PICK, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());
		edit.findViewById(R.id.imageUserBar).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF336699);
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		byte[] head = Files.readAllBytes(new File(edit.getFilesDir(), "head.jpg").toPath());

		edit.findViewById(R.id.imageEdit).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(edit::isFinishing);
		MyPage shown = next(edit);
		waitFor(() -> "Ming".equals(text(shown.getWindow().getDecorView(), R.id.nickname)));
		PageData saved = new PlatformMod().getMyPageData("1001", "1");
		assertEquals("0", saved.sex);
		try (InputStream picture = new URL(saved.pic).openStream()) {
			assertArrayEquals(head, picture.readAllBytes());
		}
	}
}
