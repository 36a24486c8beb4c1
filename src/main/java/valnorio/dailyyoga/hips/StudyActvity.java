/*
 * Plays a session's actions. onCreate hides the title and status bars and sets the layout. It
 * builds a StudyView from the static SessionView.mActItems, starting at the ActIndex extra
 * (default 0). It then takes a partial wake lock, wires the about button to an email chooser and
 * attaches ComAd. finish() and onDestroy divide the release of the view and wake lock between them
 * by isFinishing(). The options menu matches SessionActvity's.
 */
package valnorio.dailyyoga.hips;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import yogaviewsystem.SessionView;
import yogaviewsystem.StudyView;

public class StudyActvity extends Activity {
	StudyView displayStudyWindows;
	PowerManager.WakeLock mWakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but before setContentView, the order requestWindowFeature
		// needs.
		initWindowsStyle();
		setContentView(R.layout.study);
		initDisplayWindows();
		lockScreen();
		initAbout();
		new ComAd(StudyActvity.this);
	}

	private void initAbout() {
		Button aboutButton = (Button) findViewById(R.id.about);
		aboutButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "contact@vendor.example" });
				email.putExtra(Intent.EXTRA_SUBJECT,StudyActvity.this.getResources()
                        .getString(R.string.connect_email_title));
				email.setType("message/rfc822");
				StudyActvity.this.startActivity(Intent.createChooser(email, StudyActvity.this.getResources()
						.getText(R.string.app_name)));

			}

		});

	}

	/**
	 * displays the actions
	 */
	void initDisplayWindows() {
		// The action list comes from SessionView's static field, so this screen shows whatever
		// list the session screen last held.
		StudyView.setActPragrams(SessionView.mActItems);
		displayStudyWindows = new StudyView(this, getIntent()
						.getIntExtra("ActIndex", 0), getIntent()
						.getStringExtra("sessionName"));
	}

	/**
	 * keeps the device awake
	 */
	private void lockScreen() {
		// If acquiring fails, mWakeLock may stay null, and unLockScreen's catch then absorbs the
		// error from releasing it.
		try {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// A partial wake lock keeps the CPU running; it does not by itself keep the screen on.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"XYTEST");
			mWakeLock.acquire();
		} catch (Exception e) {
		}
	}

	/**
	 * releases the wake lock
	 */
	private void unLockScreen() {
		try {
			// Releasing a lock that is no longer held throws; the catch absorbs it.
			mWakeLock.release();
		} catch (Exception e) {
		}
	}

	private void initWindowsStyle() {
		// To hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// To hide the statusBar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Leaving through finish() releases the view's resources, then the wake lock.
	 */
	public void finish() {
		displayStudyWindows.release();
		unLockScreen();
		super.finish();
	}

	/**
	 * Destroyed without finish(), as on a rotation, the screen releases the same here.
	 */
	@Override
	protected void onDestroy() {
		if (!isFinishing()) {
			displayStudyWindows.release();
			unLockScreen();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 5, 1, R.string.about_Name).setIcon(
				android.R.drawable.ic_menu_help).setAlphabeticShortcut('C');

		menu.add(0, 8, 0, R.string.MoreApps).setIcon(
				android.R.drawable.ic_menu_gallery).setAlphabeticShortcut('M');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item; case 8 is last, so no break is needed.
		switch (item.getItemId()) {

		case 5:
			new AlertDialog.Builder(this)
					.setTitle(R.string.about_Name)
					.setMessage(R.string.about_message)
					.setNeutralButton(R.string.homepageTitele,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									StudyActvity.this.startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://vendor.example/index.php")));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// cancel
								}
							}).show();
			break;

		case 8:
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://vendor.example/products.php")));
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("123", "onPause");
		// On pause, the view's prevPlay flag decides whether play() is called.
		if (displayStudyWindows.prevPlay) {
			displayStudyWindows.play();
		}
	}
}
