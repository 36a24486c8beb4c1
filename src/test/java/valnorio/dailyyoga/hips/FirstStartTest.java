package valnorio.dailyyoga.hips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;

/** Jobs 1 and 2: the first start from the launcher, and later starts. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	ContentServer server;

	@Before
	public void setUp() throws Exception {
		Host.device();
		server = Host.contentServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The launcher named by the manifest, as the system starts it. */
	InitializeActvity launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("valnorio.dailyyoga.hips");
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		return (InitializeActvity) Robolectric.buildActivity(type, launch).setup().get();
	}

	@Test
	public void firstStartDownloadsUnpacksAndOpensHome() throws Exception {
		InitializeActvity activity = launch();
		Button download = activity.findViewById(R.id.userControl);
		assertEquals("Download", download.getText().toString());
		assertEquals("Exit", ((Button) activity.findViewById(R.id.exit)).getText().toString());

		download.performClick();
		Host.waitFor(() -> activity.isFinishing());

		assertTrue(Host.exists("My Yoga/classes/default/class_abs.xml"));
		assertFalse(Host.exists("My+Yoga.zip"));
		HomeActvity home = Host.next(activity);
		assertTrue(home.findViewById(R.id.enter).isShown());
	}
}
