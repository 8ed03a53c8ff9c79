/*
 * The README's example: it does Unity's part, which is not served, inside the Android host here
 * (Robolectric), and no more. It starts VmCool, calls the one method named on the command line
 * with the arguments given there, from a thread of its own as Unity's scripts do, follows the
 * screen that VmCool starts, lets it work against the server that yk.server names, and prints what
 * the screen shows. It is not a test; stubs/start.sh runs it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.jaltatia.unity.android.yk.VmCool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("example.args", "MyPage 1001").trim().split("\\s+");
		VmCool vmCool = Robolectric.buildActivity(VmCool.class).setup().get();
		Thread unity = new Thread(call(vmCool, args));
		unity.start();
		unity.join();
		shadowOf(Looper.getMainLooper()).idle();

		Intent intent = shadowOf(vmCool).getNextStartedActivity();
		Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
		// three seconds for the screen's threads and the main looper (its clock too)
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		System.out.println(screenClass.getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.message) != null) {
			System.out.println("  dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
	}

	private static Runnable call(VmCool vmCool, String[] a) {
		switch (a[0]) {
		case "MyPage":
			return () -> vmCool.MyPage(a[1]);
		case "FriendCenter":
			return () -> vmCool.FriendCenter(a[1]);
		case "VideoPlaza":
			return () -> vmCool.VideoPlaza(a[1]);
		case "InteractiveVideo":
			float r = Float.parseFloat(a[2]), g = Float.parseFloat(a[3]), b = Float.parseFloat(a[4]);
			return () -> vmCool.InteractiveVideo(a[1], r, g, b, a[5], a[6]);
		default:
			throw new IllegalArgumentException("VmCool has no method " + a[0]);
		}
	}

	/** Prints the visible texts under view, and a line of texts for each row of a list or grid. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AdapterView) {
			ViewGroup rows = (ViewGroup) view;
			for (int i = 0; i < rows.getChildCount(); i++) {
				List<String> texts = new ArrayList<>();
				collect(rows.getChildAt(i), texts);
				System.out.println(indent + "row " + (i + 1) + ": " + String.join(" | ", texts));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
	}
}
