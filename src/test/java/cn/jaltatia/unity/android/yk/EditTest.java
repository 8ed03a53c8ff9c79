/*
 * Walks a profile edit from MyPage to Edit against the test server. The test switches the sex,
 * renames the user, and returns a gallery pick that has no file path, then a camera photo. It
 * saves and checks both the reopened MyPage and the profile stored on the server. The photo's
 * bytes, as Edit wrote them to head.jpg, must equal the picture the server then serves.
 */
package cn.jaltatia.unity.android.yk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class EditTest extends ServerScreens {

	/** A gallery whose picture has no file path, as one kept elsewhere has none. */
	public static class PathlessGallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever columns are asked for, the one row holds null in each, so the picked
			// picture has no path.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { null });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Presses a button of the dialog on screen. */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void savedProfileIsUploadedAndShownOnMyPage() throws Exception {
		// The profile starts from the server's stored data for user 1001.
		MyPage myPage = fromVmCool(unity -> unity.MyPage("1001"));
		waitForLoad();
		myPage.findViewById(R.id.imageEdit).performClick();
		Edit edit = next(myPage);
		EditText nickname = edit.findViewById(R.id.nickname);
		assertEquals("小明", nickname.getText().toString());
		assertEquals("男生", text(edit.getWindow().getDecorView(), R.id.Sex));

		edit.findViewById(R.id.imageSexBar).performClick();
		// The neutral button of the sex dialog switches the shown sex to the other one.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("女生", text(edit.getWindow().getDecorView(), R.id.Sex));
		nickname.setText("Ming");

		edit.findViewById(R.id.imageUserBar).performClick();
		// Here the neutral button opens the gallery pick, and later the positive button opens the
		// camera.
		press(AlertDialog.BUTTON_NEUTRAL);
		IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The provider is registered under the authority of the returned content URI, so Edit's
		// query reaches PathlessGallery.
		Robolectric.setupContentProvider(PathlessGallery.class, "gallery.test");
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
		edit.findViewById(R.id.imageUserBar).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A small solid bitmap, passed as the "data" extra, stands for the camera photo.
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF336699);
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// These bytes are the head picture Edit made from the photo; they are compared later with
		// what the server holds.
		byte[] head = Files.readAllBytes(new File(edit.getFilesDir(), "head.jpg").toPath());

		edit.findViewById(R.id.imageEdit).performClick();
		// The positive button of the save dialog confirms the save, after which Edit finishes and
		// opens MyPage.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(edit::isFinishing);
		MyPage shown = next(edit);
		waitFor(() -> "Ming".equals(text(shown.getWindow().getDecorView(), R.id.nickname)));
		// The stored profile is read straight from the server, so this checks the upload itself
		// and not only the screen. The switched sex is stored as "0".
		PageData saved = new PlatformMod().getMyPageData("1001", "1");
		assertEquals("0", saved.sex);
		try (InputStream picture = new URL(saved.pic).openStream()) {
			assertArrayEquals(head, picture.readAllBytes());
		}
	}
}
