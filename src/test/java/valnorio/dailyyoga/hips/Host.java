package valnorio.dailyyoga.hips;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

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

	/** External storage at /sdcard, mounted, without the app's content; every sound lasts 0.5 s. */
	public static void device() {
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(APP_FOLDER);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The content server stand-in, serving My+Yoga.zip made from stubs/content; the app points at it. */
	public static ContentServer contentServer() throws IOException {
		if (served == null) {
			served = Files.createTempDirectory("served").toFile();
			ContentServer.pack(CONTENT, archive());
		}
		ContentServer server = new ContentServer(served, 0);
		PathManager.setUrlRootPath("http://127.0.0.1:" + server.getPort() + "/");
		return server;
	}

	public static File archive() {
		return new File(served, "My+Yoga.zip");
	}

	/** The content as a finished first start leaves it. */
	public static void unpackedContent() throws IOException {
		contentServer().stop();
		APP_FOLDER.mkdirs();
		UnzipFile.zipToFile(archive().getPath(), APP_FOLDER.getPath(),
				new TextView(RuntimeEnvironment.getApplication()), null);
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

	/** Opens the activity that from started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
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
