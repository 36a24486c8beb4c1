/*
 * Drives the exercise screen under Robolectric with a fake clock: each test lets the main looper
 * run for a stretch of time through Host.idle and then reads the countdown, the pose name,
 * dialogs, players and stored preferences. Tests either come in through Home's enter button or
 * build ExerciseActvity directly. Before each test, the device and the unpacked content are
 * prepared, so poses, icons and frames can be read from the unpacked files. The preferences named
 * in the tests ("SharedSelect", "MediaPlay", "backMusic", "backVolumSet", "FrontVolumSet") are the
 * state shared between the screens and these checks.
 */
package valnorio.dailyyoga.hips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

/** The exercise session, started from Home's enter button. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.device();
		Host.unpackedContent();
	}

	/**
	 * Idling with a zero duration runs only what is already due, so the first pose is shown before
	 * the test reads it.
	 */
	ExerciseActvity enter() throws Exception {
		HomeActvity home = Host.home();
		home.findViewById(R.id.enter).performClick();
		ExerciseActvity exercise = Host.next(home);
		Host.idle(Duration.ZERO);
		return exercise;
	}

	static String name(ExerciseActvity exercise) {
		return Host.text(exercise, R.id.actname);
	}

	SharedPreferences prefs(String name) {
		return context.getSharedPreferences(name, 0);
	}

	@Test
	public void aSessionRunsEveryPoseToTheEndDialog() throws Exception {
		// Ticking extra pose 1 in "SharedSelect" adds it to the session; the expected order below
		// puts it before the session's last pose.
		prefs("SharedSelect").edit().putBoolean("1", true).commit();
		ExerciseActvity exercise = enter();
		String[] actnames = context.getResources().getStringArray(R.array.actnames);
		// Eighteen session poses (0 to 17), then extra pose 1, then pose 18: twenty names in all.
		List<String> expected = new ArrayList<String>(Arrays.asList(actnames).subList(0, 18));
		expected.add(context.getResources().getStringArray(R.array.g_actnames)[1]);
		expected.add(actnames[18]);

		List<String> seen = new ArrayList<String>();
		seen.add(name(exercise));
		// A pose of 30 seconds starts at "30"; after ten seconds it shows 30 - 10 = 20 and a
		// progress of 10, as Act.updateRun shows seconds left and seconds passed.
		assertEquals("30", Host.text(exercise, R.id.timerText));
		Host.idle(Duration.ofSeconds(10));
		assertEquals("20", Host.text(exercise, R.id.timerText));
		assertEquals(10, ((ProgressBar) exercise.findViewById(R.id.progress)).getProgress());
		assertTrue(((ImageView) exercise.findViewById(R.id.updatecanvers)).getDrawable() instanceof BitmapDrawable);
		// Steps of half a second are short enough to see each pose; the size guard ends the loop
		// if no end dialog ever comes, so the test fails instead of hanging.
		while (ShadowAlertDialog.getLatestAlertDialog() == null && seen.size() <= expected.size()) {
			Host.idle(Duration.ofMillis(500));
			if (!name(exercise).equals(seen.get(seen.size() - 1))) {
				seen.add(name(exercise));
			}
		}
		assertEquals(expected, seen);

		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.session_end), shadowOf(end).getMessage());
		end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(Duration.ZERO);
		assertTrue(exercise.isFinishing());
	}

	@Test
	public void thePlayBoxAndTheInstructionsPauseTheClock() throws Exception {
		// A known screen timeout is set first, so the test can check that the screen changes it
		// while running and restores it on stop.
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		ActivityController<ExerciseActvity> controller = Robolectric.buildActivity(ExerciseActvity.class).setup();
		ExerciseActvity exercise = controller.get();
		Host.idle(Duration.ofSeconds(5));
		assertEquals("25", Host.text(exercise, R.id.timerText));
		CheckBox play = exercise.findViewById(R.id.play);
		// Unticking the play box pauses the clock: ten seconds later the countdown still reads 25;
		// ticking it again lets five more seconds bring it to 20.
		play.performClick();
		Host.idle(Duration.ofSeconds(10));
		assertEquals("25", Host.text(exercise, R.id.timerText));
		play.performClick();
		Host.idle(Duration.ofSeconds(5));
		assertEquals("20", Host.text(exercise, R.id.timerText));

		// Opening the instructions shows the first pose's text and pauses the clock as well, so
		// five more seconds leave it at 20.
		exercise.findViewById(R.id.ibutton).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(context.getResources().getStringArray(R.array.actinstructions)[0],
				Host.text(info.getWindow().getDecorView().findViewById(R.id.content)));
		assertFalse(play.isChecked());
		Host.idle(Duration.ofSeconds(5));
		assertEquals("20", Host.text(exercise, R.id.timerText));
		// Cancelling the dialog resumes play; the 20 seconds left then run out, and exactly one
		// finish broadcast is counted.
		info.cancel();
		Host.idle(Duration.ofSeconds(20));
		assertTrue(play.isChecked());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> "BroadCast_Finish_Command".equals(intent.getAction())).count());

		// While the screen runs, the timeout reads -1; pausing and stopping the activity puts
		// 60000 back.
		assertEquals(-1, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
		controller.pause().stop();
		assertEquals(60000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void withPromptsOffThePoseEndsAtOnce() throws Exception {
		// With the prompts switched off, the first pose moves on after exactly its 30 seconds, and
		// no prompt player is ever made.
		prefs("MediaPlay").edit().putBoolean("MediaPlayOn", false).commit();
		ExerciseActvity exercise = enter();
		Host.idle(Duration.ofSeconds(30));
		assertEquals(context.getResources().getStringArray(R.array.actnames)[1], name(exercise));
		assertNull(exercise.mMediaPlayer);
	}

	@Test
	public void backgroundMusicFollowsTheChoice() throws Exception {
		// With nothing chosen, the default music plays and loops.
		ExerciseActvity exercise = Robolectric.buildActivity(ExerciseActvity.class).setup().get();
		assertTrue(exercise.mBackAudio.isPlaying());
		assertTrue(exercise.mBackAudio.isLooping());

		File song = new File(Host.SDCARD, "song.ogg");
		song.createNewFile();
		// The chosen file's path is handed to Host.music before the choice is stored in
		// "backMusic", and the new screen then plays from that path.
		Host.music(song.getPath());
		prefs("backMusic").edit().putBoolean("defultMusic", false).putBoolean("selectMusic", true)
				.putString("musicpath", song.getPath()).putString("musicName", "song.ogg").commit();
		exercise = Robolectric.buildActivity(ExerciseActvity.class).setup().get();
		assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(exercise.mBackAudio).getDataSource());
		assertTrue(exercise.mBackAudio.isPlaying());

		// a file that is there but can't be played: no music, and its slider is left alone
		ShadowMediaPlayer.addException(DataSource.toDataSource(song.getPath()), new IOException("not audio"));
		exercise = Robolectric.buildActivity(ExerciseActvity.class).setup().get();
		assertNull(exercise.mBackAudio);
		exercise.findViewById(R.id.volumsize).performClick();
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.volumset_back)).setProgress(70);

		// Once the chosen file is gone, the screen plays nothing and resets the choice: noMusic is
		// set, selectMusic cleared and musicName removed.
		song.delete();
		exercise = Robolectric.buildActivity(ExerciseActvity.class).setup().get();
		assertNull(exercise.mBackAudio);
		assertTrue(prefs("backMusic").getBoolean("noMusic", false));
		assertFalse(prefs("backMusic").getBoolean("selectMusic", true));
		assertNull(prefs("backMusic").getString("musicName", null));
	}

	@Test
	public void aRingingCallPausesAndIdleResumes() throws Exception {
		// Background music is off here, so only the pose clock reacts to the call.
		prefs("backMusic").edit().putBoolean("noMusic", true).commit();
		ExerciseActvity exercise = Robolectric.buildActivity(ExerciseActvity.class).setup().get();
		Host.idle(Duration.ofSeconds(5));
		CheckBox play = exercise.findViewById(R.id.play);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call unticks the play box; ten seconds later the countdown is still 25, and an
		// idle call state ticks it again.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(play.isChecked());
		Host.idle(Duration.ofSeconds(10));
		assertEquals("25", Host.text(exercise, R.id.timerText));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(play.isChecked());
	}

	@Test
	public void aCallAfterTheScreenStoppedLeavesItsReleasedPlayerAlone() throws Exception {
		HomeActvity home = Host.home();
		home.findViewById(R.id.enter).performClick();
		ActivityController<ExerciseActvity> controller = Host.opened(home);
		// The player is made to act as a real one does when called in a wrong state; the test
		// passes only if call-state changes after the screen stopped raise nothing.
		shadowOf(controller.get().mBackAudio).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		controller.pause().stop();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	@Test
	public void theVolumeDialogSetsVolumesAndSwitches() throws Exception {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Music volume 7 is set before entering, so the device slider must start at 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		ExerciseActvity exercise = enter();
		exercise.findViewById(R.id.volumsize).performClick();
		Dialog volume = ShadowDialog.getLatestDialog();
		View view = volume.getWindow().getDecorView();
		SeekBar device = view.findViewById(R.id.volumset_divic);
		assertTrue(((View) device.getParent()).getBackground() instanceof ColorDrawable);
		assertEquals(7, device.getProgress());
		// The volume-down key in the dialog lowers the stream from 7 to 6; moving the slider to 3
		// sets the stream to 3.
		volume.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		device.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		((SeekBar) view.findViewById(R.id.volumset_audio)).setProgress(40);
		assertEquals(40, prefs("FrontVolumSet").getInt("FrontAudioSize", 0));
		((SeekBar) view.findViewById(R.id.volumset_back)).setProgress(70);
		// Background slider 70 sets the player's volume to 70 / 100 = 0.7 and stores 70.
		assertEquals(0.7f, shadowOf(exercise.mBackAudio).getLeftVolume(), 0.001);
		assertEquals(70, prefs("backVolumSet").getInt("backAudioSize", 0));

		((CheckBox) view.findViewById(R.id.volumset_audio_check)).setChecked(false);
		assertFalse(prefs("MediaPlay").getBoolean("MediaPlayOn", true));
		assertFalse(view.findViewById(R.id.volumset_audio).isEnabled());
		((CheckBox) view.findViewById(R.id.volumset_back_check)).setChecked(false);
		assertNull(exercise.mBackAudio);
		assertFalse(prefs("backVolumSet").getBoolean("backVolumSet", true));
		view.findViewById(R.id.dailog_ok).performClick();
		assertFalse(volume.isShowing());
	}
}
