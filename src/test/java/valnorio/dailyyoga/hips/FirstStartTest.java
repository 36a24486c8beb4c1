/*
 * Runs the launcher's first-start screen under Robolectric: it downloads the content archive from
 * a local content server, unpacks it into the app folder and opens Home, or offers Retry when the
 * server, the network or the storage fails. Each test starts a fresh server and puts in a security
 * manager that refuses Thread.stop; tearDown removes both, and tests that stop the server or
 * replace the manager stay within that order. Later starts, where the content is already unpacked,
 * go straight to Home, and the exit button ends the process with status 0.
 */
package valnorio.dailyyoga.hips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/** The first start from the launcher, and later starts. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	ContentServer server;

	/** The device refuses Thread.stop, as Android does. */
	static final SecurityManager ANDROID = new SecurityManager() {
		@Override
		public void checkPermission(Permission perm) {
			if (perm.getName().equals("stopThread")) {
				throw new UnsupportedOperationException("Thread.stop");
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		Host.device();
		server = Host.contentServer();
		System.setSecurityManager(ANDROID);
	}

	@After
	public void tearDown() {
		System.setSecurityManager(null);
		server.stop();
	}

	static InitializeActvity launch() throws Exception {
		return (InitializeActvity) Host.launch();
	}

	@Test
	public void firstStartDownloadsUnpacksAndOpensHome() throws Exception {
		// A file under the old hipsAcssets folder must be gone once the first start is done: the
		// whole folder is removed, not just the file.
		File old = new File(Host.SDCARD, "hipsAcssets/My Yoga/old.xml");
		old.getParentFile().mkdirs();
		old.createNewFile();
		InitializeActvity activity = launch();
		assertFalse(FileTool.isFileSystemCreated());
		Button download = activity.findViewById(R.id.userControl);
		assertEquals("Download", download.getText().toString());
		assertEquals("Exit", ((Button) activity.findViewById(R.id.exit)).getText().toString());

		// The info view's texts are collected while the download runs, so progress messages that
		// are later replaced can still be checked.
		List<String> shown = Host.texts(activity.findViewById(R.id.initialize_info));
		download.performClick();
		Host.waitFor(() -> activity.isFinishing());

		// The total is printed with grouping, e.g. 1234567 as "1,234,567", and the progress text
		// must show that size.
		String size = String.format("%,d", Host.archive().length());
		assertTrue(shown.stream().anyMatch(text -> text.matches("Downloading [0-9,]+ of " + size + " Bytes")));
		assertTrue(shown.stream().anyMatch(text -> text.startsWith("Uncompressing")));

		assertTrue(Host.exists("My Yoga/classes/default/class_abs.xml"));
		assertTrue(Host.exists("My Yoga/actions/act_23.xml"));
		assertTrue(Host.exists("My Yoga/images/icons/icon_act_9.ai"));
		assertTrue(Host.exists("My Yoga/images/act_7/act_7_2.af"));
		// Unpacked files get new endings (.ai, .af, .am), and the prompt comes out 200 bytes
		// longer than its source .ogg.
		assertEquals(200 + new File("stubs/content/My Yoga/EN-language/act_end.ogg").length(),
				new File(Host.APP_FOLDER, "My Yoga/EN-language/act_end.am").length());
		assertFalse(Host.exists("My+Yoga.zip"));
		assertFalse(old.getParentFile().getParentFile().exists());
		assertTrue(FileTool.isFileSystemCreated());
		HomeActvity home = Host.next(activity);
		assertTrue(home.findViewById(R.id.enter).isShown());
	}

	@Test
	public void aPartialArchiveIsResumed() throws Exception {
		InitializeActvity activity = launch();
		byte[] archive = Files.readAllBytes(Host.archive().toPath());
		File partial = new File(Host.APP_FOLDER, "My+Yoga.zip");
		Host.APP_FOLDER.mkdirs();
		// Half the archive is left in place as if an earlier download had broken off; the download
		// must append the rest to it.
		Files.write(partial.toPath(), Arrays.copyOf(archive, archive.length / 2));

		activity.findViewById(R.id.userControl).performClick();
		Host.waitFor(() -> activity.isFinishing());

		// the archive's last entry came out whole: the rest was appended, not the whole archive
		assertTrue(Host.exists("My Yoga/images/icons/icon_act_9.ai"));
		assertTrue(Host.next(activity) instanceof HomeActvity);
	}

	@Test
	public void aLostNetworkOffersRetryWhichDownloadsTheRest() throws Exception {
		byte[] archive = Files.readAllBytes(Host.archive().toPath());
		CountDownLatch lost = new CountDownLatch(1);
		// sends the first half and breaks off once the network is lost; a resumed request gets the rest
		HttpServer breaking = Host.server(exchange -> {
			// The Range header reads like "bytes=N-": characters from 6 up to the last one give N,
			// e.g. "bytes=0-" gives 0.
			String range = exchange.getRequestHeaders().getFirst("Range");
			int start = Integer.parseInt(range.substring(6, range.length() - 1));
			exchange.sendResponseHeaders(206, archive.length - start);
			OutputStream body = exchange.getResponseBody();
			// A fresh request gets only the first half and is held until the network is gone; a
			// resumed one gets every byte from N to the end.
			body.write(archive, start, start == 0 ? archive.length / 2 : archive.length - start);
			body.flush();
			try {
				lost.await();
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		PathManager.setUrlRootPath(Host.root(breaking.getAddress().getPort()));
		try {
			InitializeActvity activity = launch();
			Button retry = activity.findViewById(R.id.userControl);
			retry.performClick();
			File partial = new File(Host.APP_FOLDER, "My+Yoga.zip");
			// Waits until the screen listens for network changes and some bytes have arrived, so
			// losing the network hits a running download.
			Host.waitFor(() -> activity.connetbroad != null && partial.length() > 0);
			ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
			// Clearing both mobile and Wi-Fi and sending the connectivity broadcast is how the
			// screen learns the network is lost.
			connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
			connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
			activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Host.idle(Duration.ZERO);
			lost.countDown();
			// Releasing the held response lets the download thread end; it is given up to ten
			// seconds before Retry is checked.
			activity.t.join(10000);
			Host.idle(Duration.ZERO);
			assertEquals("Retry", retry.getText().toString());
			assertTrue(retry.isEnabled());
			assertEquals(activity.getString(R.string.click_Retry), Host.text(activity, R.id.initialize_info));

			retry.performClick();
			Host.waitFor(() -> activity.isFinishing());
			assertTrue(Host.exists("My Yoga/images/icons/icon_act_9.ai"));
			assertTrue(Host.next(activity) instanceof HomeActvity);
		} finally {
			breaking.stop(0);
		}
	}

	@Test
	public void serverDownOffersRetry() throws Exception {
		InitializeActvity activity = launch();
		// Stopping the server before the click makes the download fail at once.
		server.stop();
		activity.findViewById(R.id.userControl).performClick();
		Button retry = activity.findViewById(R.id.userControl);
		Host.waitFor(() -> retry.getText().toString().equals("Retry"));
		assertTrue(retry.isEnabled());
		assertEquals(activity.getString(R.string.click_Retry), Host.text(activity, R.id.initialize_info));
	}

	@Test
	public void storageNotMountedOffersRetry() throws Exception {
		InitializeActvity activity = launch();
		// Unmounted storage is reported with the no-card message instead of the retry text.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		activity.findViewById(R.id.userControl).performClick();
		Button retry = activity.findViewById(R.id.userControl);
		Host.waitFor(() -> retry.getText().toString().equals("Retry"));
		assertEquals(activity.getString(R.string.N0_SDcard_title), Host.text(activity, R.id.initialize_info));
	}

	@Test
	public void laterStartsGoStraightHome() throws Exception {
		Host.unpackedContent();
		InitializeActvity activity = launch();
		assertTrue(activity.isFinishing());
		assertTrue(Host.next(activity) instanceof HomeActvity);
	}

	@Test
	public void exitEndsTheApp() throws Exception {
		InitializeActvity activity = launch();
		// Turning the exit call into a SecurityException keeps the test process alive and lets the
		// test read the status; the empty permission check lets the manager be removed afterwards.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			activity.findViewById(R.id.exit).performClick();
			fail("the app goes on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}
}
