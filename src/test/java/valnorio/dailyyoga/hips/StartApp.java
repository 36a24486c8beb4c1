package valnorio.dailyyoga.hips;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;

/**
 * The app's start in its host, not a test (the test run leaves it out): Robolectric launches the
 * launcher that the manifest names, on a device whose storage holds no content yet, against the
 * content server stand-in. It prints each screen reached and what it shows, clicks Download and
 * follows the app to Home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.device();
		ContentServer server = Host.contentServer();
		Activity activity = Host.launch();
		show(activity);
		if (!activity.isFinishing()) {
			System.out.println(">> click Download");
			activity.findViewById(R.id.userControl).performClick();
			Host.waitFor(() -> activity.isFinishing());
			show(activity);
		}
		show(Host.next(activity));
		server.stop();
	}

	static void show(Activity activity) {
		System.out.println("== screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
