/*
 * Tests the plug-in broadcast receiver and the download, unzip and queue helpers directly, without
 * starting activities. setUp writes 10000 seeded random bytes as served/music/song.music in a
 * temporary folder, starts a ContentServer over served on a free port, and points DownLoadItem's
 * root URL and local rootPath at it and at local/. tearDown stops the server and deletes the
 * folder. DownLoadItem's root, path and listener are static, so setUp resets all three, and a test
 * that changes one affects every later item in that same test.
 */
package valnorio.dailyyoga.hips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/** The plug-in relay, and the parts that callers use. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
	Application app = RuntimeEnvironment.getApplication();
	File folder;
	ContentServer server;
	/**
	 * The length 10000 is the total that appears in every completion event, such as "10000/10000".
	 */
	byte[] data = new byte[10000];

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("parts").toFile();
		// A fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(data);
		new File(folder, "served/music").mkdirs();
		Files.write(new File(folder, "served/music/song.music").toPath(), data);
		// Port 0 lets the system pick a free port, which getPort reads back.
		server = new ContentServer(new File(folder, "served"), 0);
		DownLoadItem.setUrlRootPath(Host.root(server.getPort()));
		DownLoadItem.rootPath = folder.getPath() + "/local/";
		// Clears a listener that an earlier test may have left on the static field.
		DownLoadItem.setDownLoadingListener(null);
	}

	@After
	public void tearDown() {
		server.stop();
		Host.delete(folder);
	}

	/** The system's delivery: to each receiver whose filter in the manifest takes the intent. */
	long relayed(String packageName) throws Exception {
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
		assertEquals(AddPlugBroadcast.class.getName(), receivers.get(0).activityInfo.name);
		for (ResolveInfo receiver : receivers) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(app, added);
		}
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> AddPlugBroadcast.PLUGS_DATE_UPDATE_ACT.equals(intent.getAction())
						&& packageName.equals(intent.getStringExtra(AddPlugBroadcast.ADD_PLUG_PACKAGE_NAME)))
				.count();
	}

	@Test
	public void theManifestsReceiverRelaysOnlyYogaPlugIns() throws Exception {
		// Both packages are installed, so only the name differs, and the 1 against 0 shows the
		// receiver decides by package name.
		shadowOf(app.getPackageManager()).addPackage("valnorio.yogaplug.hips2");
		shadowOf(app.getPackageManager()).addPackage("com.example.other");
		assertEquals(1, relayed("valnorio.yogaplug.hips2"));
		assertEquals(0, relayed("com.example.other"));
	}

	/**
	 * Each completion is recorded as "name state size/total", so a whole run can be compared as
	 * one list.
	 */
	List<String> events = new ArrayList<String>();

	DownLoadItem item() {
		DownLoadItem item = new DownLoadItem("song", "music");
		item.setCompleteListener((name, state, size, total) -> events.add(name + " " + state + " " + size + "/" + total));
		return item;
	}

	/**
	 * An item named "song" of type "music" is saved as rootPath plus music/song.music.
	 */
	byte[] local() throws Exception {
		return Files.readAllBytes(new File(folder, "local/music/song.music").toPath());
	}

	@Test
	public void anItemDownloadsAndA416CountsAsComplete() throws Exception {
		item().run();
		assertArrayEquals(data, local());
		// The second run finds the file already whole and still reports it as complete.
		item().run();
		// a server whose 416 carries a page and its length
		HttpServer pages = Host.server(exchange -> {
			byte[] page = "<html>416 Requested Range Not Satisfiable</html>".getBytes();
			exchange.sendResponseHeaders(416, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		// Moves the static root to the server that answers 416, so only the third item asks it.
		DownLoadItem.setUrlRootPath(Host.root(pages.getAddress().getPort()));
		item().run();
		pages.stop(0);
		// All three runs report state 0 with 10000/10000, so the 416 answer, page and all, counts
		// as a finished download of the local file.
		assertEquals(List.of("song.music 0 10000/10000", "song.music 0 10000/10000", "song.music 0 10000/10000"), events);

		// setRedowmLoad removes the local copy.
		item().setRedowmLoad();
		assertFalse(new File(folder, "local/music/song.music").exists());
	}

	@Test
	public void aPreviewItemsPathIsWhereItDownloads() throws Exception {
		new File(folder, "served/prew").mkdirs();
		Files.write(new File(folder, "served/prew/song.prew").toPath(), data);
		// Preview items use the "prew" type for both the served folder and the extension.
		DownLoadItem item = new DownLoadItem("song", "prew");
		item.run();
		assertArrayEquals(data, Files.readAllBytes(new File(item.getPath()).toPath()));
	}

	@Test
	public void anInterruptedItemKeepsItsBytesAndResumes() throws Exception {
		DownLoadItem item = item();
		// The listener fires on progress; the first report with bytes interrupts the item, so run
		// stops partway through.
		DownLoadItem.setDownLoadingListener((name, state, size, total) -> {
			if (size > 0) {
				item.interrupt();
			}
		});
		item.run();
		assertTrue(item.isInterrupted());
		long kept = local().length;
		// Some bytes are kept, but fewer than the whole 10000.
		assertTrue(kept > 0 && kept < data.length);

		// stopped: interrupted between two reads, or its read failed once disconnected
		assertFalse(events.get(0).startsWith("song.music 0 "));

		DownLoadItem.setDownLoadingListener(null);
		// A fresh item with no listener picks up from the kept bytes; its event is second in the
		// list and reports the full size.
		item().run();
		assertArrayEquals(data, local());
		assertEquals("song.music 0 10000/10000", events.get(1));
	}

	/**
	 * Sets the preference and the main-looper handler fields that the helper needs, as a caller
	 * would before using it.
	 */
	DownloadHelp help(String url) {
		DownloadHelp help = new DownloadHelp("song.zip", folder.getPath() + "/help/", url);
		help.netMusic = app.getSharedPreferences("netMusic", 0);
		help.outHandler = new Handler(Looper.getMainLooper());
		return help;
	}

	@Test
	public void downloadHelpTakesAWholeAnswerFromTheStartAndFailsWithoutAnAnswer() throws Exception {
		File local = new File(folder, "help/song.zip");
		local.getParentFile().mkdirs();
		// The first 4000 bytes stand in for a partial earlier download.
		Files.write(local.toPath(), Arrays.copyOf(data, 4000));
		// a server that ignores Range: 200 and the whole file
		HttpServer whole = Host.server(exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		assertTrue(help(Host.root(whole.getAddress().getPort()) + "song.zip").writeStreamToFile());
		whole.stop(0);
		// The result is exactly the 10000 served bytes, not 4000 + 10000 = 14000, so a full 200
		// answer replaces the partial file instead of being appended.
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		// The size is saved as a float under "IntenetSize" followed by the file name.
		assertEquals(data.length, app.getSharedPreferences("netMusic", 0).getFloat("IntenetSizesong.zip", 0), 0);

		// The content server has no song.zip at its root, so this download reports failure.
		assertFalse(help(DownLoadItem.urlRootPath + "song.zip").writeStreamToFile());
	}

	@Test
	public void theQueueRunsOneTaskAtATime() {
		List<String> ran = new ArrayList<String>();
		UnSycQueue queue = new UnSycQueue();
		UnSycTask[] tasks = new UnSycTask[3];
		for (int i = 0; i < 3; i++) {
			String name = "task" + i;
			tasks[i] = new UnSycTask() {
				public void run(UnSycQueue q) {
					ran.add(name);
				}
			};
		}
		queue.add(tasks[0]);
		queue.add(tasks[1]);
		// Adding tasks before start runs none of them.
		assertEquals(List.of(), ran);
		queue.start();
		queue.add(tasks[2]);
		// Start runs the first task; adding a task while one is running does not start another.
		assertEquals(List.of("task0"), ran);
		queue.remove(tasks[0]);
		// Removing the running task starts the next one.
		assertEquals(List.of("task0", "task1"), ran);
		queue.stop();
		queue.remove(tasks[1]);
		// After stop, removing a task starts nothing; the next start resumes with task2.
		assertEquals(List.of("task0", "task1"), ran);
		queue.start();
		assertEquals(List.of("task0", "task1", "task2"), ran);
	}

	static void entry(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	/**
	 * Builds an archive with an icon, a pose image, a language prompt, a nested zip and an entry
	 * that climbs out of the target folder, then checks each of them after unpacking.
	 */
	@Test
	public void unpackingRenamesHidesPromptsOpensNestedArchivesAndStaysInItsFolder() throws Exception {
		File nested = new File(folder, "nested.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(nested))) {
			entry(zip, "deep.png", new byte[] { 7 });
		}
		File archive = new File(folder, "content.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			entry(zip, "My Yoga/icons/icon.png", new byte[] { 1 });
			entry(zip, "My Yoga/act/act_1.jpg", new byte[] { 2 });
			entry(zip, "My Yoga/EN-language/start.ogg", new byte[] { 3, 4 });
			entry(zip, "My Yoga/images.zip", Files.readAllBytes(nested.toPath()));
			entry(zip, "../outside.txt", new byte[] { 5 });
		}
		File dest = new File(folder, "dest");
		dest.mkdirs();

		// The TextView receives progress text; the last argument is null.
		assertTrue(UnzipFile.zipToFile(archive.getPath(), dest.getPath(), new TextView(app), null));
		assertTrue(new File(dest, "My Yoga/icons/icon.ai").exists());
		assertTrue(new File(dest, "My Yoga/act/act_1.af").exists());
		byte[] prompt = Files.readAllBytes(new File(dest, "My Yoga/EN-language/start.am").toPath());
		// The prompt grows from 2 bytes to 202: 200 bytes come first and the original 3 and 4
		// follow at positions 200 and 201.
		assertEquals(202, prompt.length);
		assertEquals((byte) 199, prompt[199]);
		assertArrayEquals(new byte[] { 3, 4 }, new byte[] { prompt[200], prompt[201] });
		// The nested images.zip is unpacked into an images folder, with the same renaming.
		assertTrue(new File(dest, "My Yoga/images/deep.ai").exists());
		// The "../" entry is not written beside the target folder.
		assertFalse(new File(folder, "outside.txt").exists());
	}
}
