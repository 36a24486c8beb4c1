/*
 * Tests the session list that Home's study button opens, and the study screen opened from one of
 * its rows. sessionList goes through Home each time, so the list gets Home's real intent.
 * study(position) clicks a row, checks the extras passed on and builds StudyActvity from that
 * intent. Time on the study screen moves only when Host.idle advances the main looper's clock.
 */
package valnorio.dailyyoga.hips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import actionmodle.Act;

/** The session list from Home's study button, and the study screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionStudyTest {
	Resources resources = RuntimeEnvironment.getApplication().getResources();

	@Before
	public void setUp() throws Exception {
		Host.device();
		Host.unpackedContent();
	}

	SessionActvity sessionList() throws Exception {
		HomeActvity home = Host.home();
		home.findViewById(R.id.study).performClick();
		// Builds the activity Home started last, which is the session list.
		return Host.next(home);
	}

	/**
	 * Asks the adapter for a new row view instead of reading the ListView's children, so the row
	 * reflects the current state, such as saved ticks.
	 */
	static View row(SessionActvity session, int position) {
		ListView list = session.findViewById(R.id.actlist);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void theListShowsThePoolAndKeepsTicks() throws Exception {
		SessionActvity session = sessionList();
		assertEquals(resources.getString(R.string.session_title), Host.text(session, R.id.title));
		// The session holds four poses, positions 0 to 3.
		assertEquals(4, ((ListView) session.findViewById(R.id.actlist)).getAdapter().getCount());
		View row = row(session, 2);
		assertEquals(resources.getStringArray(R.array.g_actnames)[2], Host.text(row.findViewById(R.id.actname)));
		assertNotNull(((ImageView) row.findViewById(R.id.acticon)).getDrawable());
		CheckBox tick = row.findViewById(R.id.actcheck);
		assertFalse(tick.isChecked());
		tick.performClick();
		// A tick is saved in "SharedSelect" under the row's position as a string key.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("SharedSelect", 0).getBoolean("2", false));

		// A new list reads the ticks back: row 2 stays ticked and row 1 unticked.
		assertTrue(((CheckBox) row(sessionList(), 2).findViewById(R.id.actcheck)).isChecked());
		assertFalse(((CheckBox) row(sessionList(), 1).findViewById(R.id.actcheck)).isChecked());
	}

	ActivityController<StudyActvity> study(int position) throws Exception {
		SessionActvity session = sessionList();
		ListView list = session.findViewById(R.id.actlist);
		list.performItemClick(row(session, position), position, position);
		Intent intent = shadowOf(session).getNextStartedActivity();
		// The extras carry the tapped position and the session name on to the study screen.
		assertEquals(position, intent.getIntExtra("ActIndex", -1));
		assertEquals("class_abs", intent.getStringExtra("sessionName"));
		return Robolectric.buildActivity(StudyActvity.class, intent).setup();
	}

	@Test
	public void studyOpensOnTheTappedPoseAndPlaysOnToTheNext() throws Exception {
		ActivityController<StudyActvity> controller = study(1);
		StudyActvity study = controller.get();
		assertEquals(resources.getStringArray(R.array.g_actnames)[1], Host.text(study, R.id.actname));
		assertEquals(resources.getStringArray(R.array.g_actinstructions)[1], Host.text(study, R.id.content));
		assertNotNull(((ImageView) study.findViewById(R.id.updatecanvers)).getDrawable());
		assertEquals("30", Host.text(study, R.id.timerText));

		Button play = study.findViewById(R.id.play);
		play.performClick();
		Host.idle(Duration.ofSeconds(5));
		assertEquals("25", Host.text(study, R.id.timerText));
		// Once playing, the button reads Pause; a second click pauses, and the count stays at 25.
		assertEquals("Pause", play.getText().toString());
		play.performClick();
		Host.idle(Duration.ofSeconds(5));
		assertEquals("25", Host.text(study, R.id.timerText));
		play.performClick();
		// 25 s finish pose 1 and the next pose starts from 30; the remaining 2 s leave 28 shown.
		Host.idle(Duration.ofSeconds(27));
		assertEquals(resources.getStringArray(R.array.g_actnames)[2], Host.text(study, R.id.actname));
		assertEquals("28", Host.text(study, R.id.timerText));

		// Pausing the screen stops play, so the clock moving on changes nothing.
		controller.pause();
		assertFalse(study.displayStudyWindows.prevPlay);
		Host.idle(Duration.ofSeconds(5));
		assertEquals("28", Host.text(study, R.id.timerText));

		study.findViewById(R.id.about).performClick();
		Intent chooser = shadowOf(study).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// About starts a chooser whose inner intent is a mail of type message/rfc822.
		assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// destroyed without finish(), as on a rotation: what the screen holds is let go
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.stop().destroy();
		// Destroying the screen releases its wake lock and unregisters its finish receiver.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(receiver -> receiver.intentFilter.hasAction(Act.FINISH_COMMAND)));
	}

	@Test
	public void afterTheLastPoseStudyPauses() throws Exception {
		StudyActvity study = study(3).get();
		study.findViewById(R.id.play).performClick();
		// 31 s passes the last pose's 30, but there is no next pose: the screen stays on pose 3
		// with play stopped and the button reading Play.
		Host.idle(Duration.ofSeconds(31));
		assertEquals(resources.getStringArray(R.array.g_actnames)[3], Host.text(study, R.id.actname));
		assertFalse(study.displayStudyWindows.prevPlay);
		assertEquals("Play", ((Button) study.findViewById(R.id.play)).getText().toString());
	}
}
