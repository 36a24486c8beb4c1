package valnorio.dailyyoga.hips;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/**
 * The host's part of the tests and the start: the device's storage, its media player, the content
 * server stand-in, and the activities that the app starts.
 */
public class Host {
	/** FileTool reads /sdcard; the host's external storage is made that same folder. */
	public static final File SDCARD = new File("/sdcard");
	public static final File APP_FOLDER = new File(SDCARD, ".hipsAcssets");
	static final File CONTENT = new File("stubs/content");
	static File served;

	static final Set<DataSource> MUSIC = new HashSet<DataSource>();

	/**
	 * External storage at /sdcard, mounted, without the app's content. A prompt lasts 0.5 s; music
	 * lasts longer than any test, as the host's player loops wrongly over long steps of its clock.
	 */
	public static void device() {
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(APP_FOLDER);
		MUSIC.clear();
		music("android.resource://valnorio.dailyyoga.hips/" + R.drawable.backgroud);
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(MUSIC.contains(source) ? 3600000 : 500, 0));
	}

	public static void music(String source) {
		MUSIC.add(DataSource.toDataSource(source));
	}

	/** The content server stand-in, serving My+Yoga.zip made from stubs/content; the app points at it. */
	public static ContentServer contentServer() throws IOException {
		archive();
		ContentServer server = new ContentServer(served, 0);
		PathManager.setUrlRootPath(root(server.getPort()));
		return server;
	}

	/** A server of the test's own on this machine, whose handler answers every request. */
	public static HttpServer server(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** The address of a server on this machine, at its port. */
	public static String root(int port) {
		return "http://127.0.0.1:" + port + "/";
	}

	/** My+Yoga.zip as the stand-in serves it, packed once. */
	public static File archive() throws IOException {
		if (served == null) {
			served = Files.createTempDirectory("served").toFile();
			ContentServer.pack(CONTENT, new File(served, "My+Yoga.zip"));
		}
		return new File(served, "My+Yoga.zip");
	}

	/** The content as a finished first start leaves it. */
	public static void unpackedContent() throws IOException {
		APP_FOLDER.mkdirs();
		UnzipFile.zipToFile(archive().getPath(), APP_FOLDER.getPath(),
				new TextView(RuntimeEnvironment.getApplication()), null);
	}

	/** Moves the host's clock on, running what falls due. */
	public static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	public static HomeActvity home() {
		return Robolectric.buildActivity(HomeActvity.class).setup().get();
	}

	/** Starts the launcher that the manifest names, as the system does. */
	public static Activity launch() throws ClassNotFoundException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("valnorio.dailyyoga.hips");
		return Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
	}

	/** Opens the activity that from started last, as the system would. */
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		return Host.<T>opened(from).get();
	}

	/** The same, with its controller, so that a test can stop it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> opened(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	public static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	public static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Every text that the view shows from now on, in turn. */
	public static List<String> texts(TextView view) {
		List<String> texts = new CopyOnWriteArrayList<String>();
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	public static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}

	public static boolean exists(String path) {
		return Files.exists(Paths.get(APP_FOLDER.getPath(), path));
	}
}
