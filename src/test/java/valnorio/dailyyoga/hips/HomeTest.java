/*
 * Robolectric tests that drive Home's screen: each builds HomeActvity on a device that setUp has
 * prepared, then clicks views, menu items or Back and checks the intent Home started, the newest
 * dialog, or the music preferences. The started helper idles the main looper before taking the
 * next started intent, so work Home posted before launching an activity has run. The last test
 * removes the Chinese language folder and points the app at a local content server that at first
 * lacks the archive. It then follows the failed download through Retry to the unpacked files.
 */
package valnorio.dailyyoga.hips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;

/** Home's buttons and menu, the music choice and picker, Back, the language pack. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same preference file Home writes the music choice to, so the tests read the saved state
	 * without going through the dialog.
	 */
	SharedPreferences backMusic = context.getSharedPreferences("backMusic", 0);

	@Before
	public void setUp() throws Exception {
		// Order matters: device() deletes the app folder, so unpacking must come after it or the
		// content would be wiped.
		Host.device();
		Host.unpackedContent();
	}

	/**
	 * Idling for zero time runs only tasks already due. Each call then takes one started intent
	 * off the queue, so calls must follow the clicks in order, and the result is null if nothing
	 * was started.
	 */
	static Intent started(Activity activity) {
		Host.idle(Duration.ZERO);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void buttonsAndMenuOpenTheirTargets() throws Exception {
		HomeActvity home = Host.home();
		home.findViewById(R.id.enter).performClick();
		assertEquals(ExerciseActvity.class.getName(), started(home).getComponent().getClassName());
		home.findViewById(R.id.study).performClick();
		Intent study = started(home);
		assertEquals(SessionActvity.class.getName(), study.getComponent().getClassName());
		assertEquals("class_abs", study.getStringExtra("sessione_XML_Name"));
		home.findViewById(R.id.tips).performClick();
		assertEquals(shopActivity.class.getName(), started(home).getComponent().getClassName());

		// Unlike the three buttons above, this one starts no activity; it shows a dialog holding
		// the tips text.
		home.findViewById(R.id.yogaseries).performClick();
		Dialog tips = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.tipsmassege), Host.text(tips.findViewById(R.id.content)));

		home.findViewById(R.id.about).performClick();
		// Item 0 of the About list starts a chooser, and the mail intent sits inside it as
		// EXTRA_INTENT, which is why the extra is unwrapped before checking action and address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent mail = started(home).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "advisor@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// clickMenuItem takes an item id. Id 5 first shows a dialog whose neutral button opens the
		// page, while id 8 opens its page directly.
		shadowOf(home).clickMenuItem(5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals("http://app.example/index.php", started(home).getDataString());
		shadowOf(home).clickMenuItem(8);
		assertEquals("http://app.example/products.php", started(home).getDataString());
	}

	@Test
	public void theMusicChoiceIsKeptAndRestored() throws Exception {
		HomeActvity home = Host.home();
		home.findViewById(R.id.share).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// On a first open the default music is checked and the picked-music button is disabled.
		assertTrue(((RadioButton) dialog.findViewById(R.id.rb_defultMusic)).isChecked());
		assertFalse(dialog.findViewById(R.id.rb_selectMusic).isEnabled());
		// The click alone writes both flags; no confirm button is pressed, so the choice is saved
		// as soon as it is made.
		dialog.findViewById(R.id.rb_noMusic).performClick();
		assertTrue(backMusic.getBoolean("noMusic", false));
		assertFalse(backMusic.getBoolean("defultMusic", true));
		// Dismissing makes the next reopen show a fresh dialog, so the checks below prove the
		// choice was read back from the preferences.
		dialog.dismiss();

		home.findViewById(R.id.share).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((RadioButton) dialog.findViewById(R.id.rb_noMusic)).isChecked());
		assertFalse(((RadioButton) dialog.findViewById(R.id.rb_defultMusic)).isChecked());
	}

	/**
	 * Copies the adapter's items in order into a plain list, so a test can find an entry with
	 * indexOf or compare the whole listing with equals.
	 */
	static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i));
		}
		return items;
	}

	@Test
	public void thePickedFileBecomesTheSelectedMusic() throws Exception {
		File music = new File(Host.SDCARD, "Music");
		// Leftovers from an earlier run would change the listing checked below.
		Host.delete(music);
		new File(music, "zdir").mkdirs();
		new File(music, "a.ogg").createNewFile();
		// The names make the order visible: the folder "zdir/" comes first, then "B.ogg" before
		// "a.ogg", because 'B' (66) sorts before 'a' (97) in a case-sensitive order.
		new File(music, "B.ogg").createNewFile();
		// The controller is kept so that Home can be paused, stopped and restarted around the
		// picker, as the system does when another screen covers it.
		ActivityController<HomeActvity> controller = Robolectric.buildActivity(HomeActvity.class).setup();
		HomeActvity home = controller.get();
		home.findViewById(R.id.share).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.RL_selectMusic).performClick();
		controller.pause().stop();

		// The activity Home started last, built from its intent, is the file picker.
		TestActivity picker = Host.next(home);
		int folder = items(picker.list).indexOf("Music/");
		picker.list.performItemClick(null, folder, folder);
		assertEquals(Arrays.asList("zdir/", "B.ogg", "a.ogg"), items(picker.list));
		// Position 2 is "a.ogg" in the listing just checked; picking a file closes the picker and
		// saves its full path.
		picker.list.performItemClick(null, 2, 2);
		assertTrue(picker.isFinishing());
		assertEquals(new File(music, "a.ogg").getPath(), backMusic.getString("musicpath", null));

		// Coming back to Home updates the dialog that is still open: the label shows only the file
		// name, and the picked-music button becomes enabled and checked.
		controller.restart().resume();
		assertEquals("a.ogg", Host.text(dialog.findViewById(R.id.tv_select)));
		assertTrue(((RadioButton) dialog.findViewById(R.id.rb_selectMusic)).isChecked());
		assertTrue(dialog.findViewById(R.id.rb_selectMusic).isEnabled());
		assertFalse(((RadioButton) dialog.findViewById(R.id.rb_defultMusic)).isChecked());
		assertTrue(backMusic.getBoolean("selectMusic", false));
		Host.delete(music);
	}

	@Test
	public void backShowsTheExitDialog() throws Exception {
		HomeActvity home = Host.home();
		// Back does not close Home at once; it opens an exit dialog.
		home.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.Top_Rated), shadowOf(exit).getTitle().toString());
		exit.findViewById(R.id.myyoga).performClick();
		assertEquals("https://market.android.com/details?id=example.myyoga&feature=search_result",
				started(home).getDataString());
		exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals("http://www.app.example/daily-yoga.php", started(home).getDataString());

		home.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The finish is checked after an idle, so anything Home posted to the main looper has run.
		Host.idle(Duration.ZERO);
		assertTrue(home.isFinishing());
	}

	@Test
	public void aMissingLanguageFolderIsDownloadedAfterARetryAndUnpacked() throws Exception {
		// With its folder gone, Home finds the Chinese pack missing once the default locale is set
		// to China below.
		Host.delete(new File(Host.APP_FOLDER, "My Yoga/CH-language"));
		// The served folder starts empty, so the first request finds no archive and Home reports a
		// lost network.
		File served = Files.createTempDirectory("refusing").toFile();
		ContentServer server = new ContentServer(served, 0);
		PathManager.setUrlRootPath(Host.root(server.getPort()));
		// The default locale is process-wide, so it is saved here and restored in finally for the
		// tests that follow.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.CHINA);
		try {
			Host.home();
			// Home's check runs off the main thread, so the loop keeps running the main looper
			// until the dialog shows up.
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(context.getString(R.string.Network_disconnected_title), shadowOf(refused).getTitle().toString());
			// The archive is put in place before Retry, so the second request finds it.
			Files.copy(Host.archive().toPath(), new File(served, "My+Yoga.zip").toPath());
			// a Retry that downloads on the main thread waits there for itself: the watchdog ends it
			Thread main = Thread.currentThread();
			Thread watchdog = new Thread(() -> {
				try {
					Thread.sleep(5000);
					main.interrupt();
				} catch (InterruptedException returned) {
				}
			});
			watchdog.start();
			long clicked = System.currentTimeMillis();
			refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Host.idle(Duration.ZERO);
			// Stops the watchdog's sleep so it cannot interrupt the main thread later; its catch
			// ends the thread quietly.
			watchdog.interrupt();
			// Passing in under 5 s shows that the watchdog did not have to end the click.
			assertTrue(System.currentTimeMillis() - clicked < 5000);
			Host.waitFor(() -> !Host.exists("My+Yoga.zip"));
		} finally {
			Locale.setDefault(locale);
			server.stop();
			Host.delete(served);
		}
		// After Retry the newest dialog is the download dialog. It must be closed by now, and no
		// connectivity receiver may be left registered.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.Language_DownLoad), shadowOf(dialog).getTitle().toString());
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(receiver -> receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progressbar)).getProgress());
		// The speed and time-left text keeps its format after the download ends.
		assertTrue(Host.text(dialog.findViewById(R.id.downLoadText1)).matches("\\d+kb/s  Time left : \\d+ s"));
		assertTrue(Host.exists("My Yoga/CH-language/act_end.am"));
	}
}
