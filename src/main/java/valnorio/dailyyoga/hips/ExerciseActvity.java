/*
 * Runs an exercise session screen: a gallery of the chosen acts, the current act's animation,
 * timer and progress bar, spoken start and end cues, and looping background music. Selecting a
 * gallery item broadcasts COMMAND_ACT_STAET with its position; this activity's own receiver then
 * builds an Act for that index, hands it to the RunningActManege and plays its start cue. A
 * "BroadCast_Finish_Command" broadcast plays the end cue, and when that cue finishes (or at once
 * if cues are off) the index advances and the gallery selection moves on, which fires the
 * selection listener again. Past the last item a dialog closes the activity. Volume and on/off
 * choices live in several SharedPreferences files that are read again each time they are needed,
 * and most setup runs in onStart and is undone in onStop and finish.
 */
package valnorio.dailyyoga.hips;

import actionmodle.Act;
import actionmodle.ActManager;

import actionruning.RunningActManege;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

import yogaviewsystem.SessionView;

/** 练习界面 */
public class ExerciseActvity extends Activity {
	/**
	 * Action of the broadcast that starts the act at a gallery position; both sent and received
	 * inside this activity.
	 */
	private static final String COMMAND_ACT_STAET = "COMMAND_ACT_STAET";
	/**
	 * Intent extra key carrying that gallery position as an int.
	 */
	private static final String COMMAND_START_EXTR = "COMMAND_START_EXTR";
	Gallery mGallery;
	ImageView mUpdateCanvers;
	TextView mActName;
	TextView mActInc;
	TextView mTimerView;
	Act mAct;
	/**
	 * Index into SessionView.ExercisemActItems of the act on screen; unless isg_actName is set, it
	 * also indexes the actnames and actinstructions string arrays.
	 */
	int mActIndex;
	RunningActManege mRunningActManege;
	SharedPreferences SharedSelect;
	MediaPlayer mMediaPlayer;
	MediaPlayer mBackAudio;
	SeekBar divcebar;
	String actName;
	private CheckBox playcheckBox;
	private Button instruc;
	private TextView tmpTextView;
	private ScrollView scrollView;
	private WakeLock mWakeLock;
	/**
	 * Set by initAct when the current act takes its name and instructions from g_actnames and
	 * g_actinstructions, indexed by g_actPostion rather than mActIndex.
	 */
	boolean isg_actName = false;
	int g_actPostion =0;
	/**
	 * Screen-off timeout saved by initScreen and written back by releaseScreen.
	 */
	int preLockScreen = 0;

	int size;
	BroadcastReceiver mBroadcastReceiver;

	/**
	 * State of the play checkbox before the instructions dialog paused playback, so cancelling the
	 * dialog can restore it.
	 */
	boolean preCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, so the window style is applied
		// first.
		initWindowsStyle();
		FileTool.context = this;
		setContentView(R.layout.session_exercise);
		Log.v("ExerciseActvity", SessionView.mActItems.size()
				+ " is ExerciseActvity");
		new ComAd(this);
		// Starts listening for phone calls so playback pauses while the phone rings.
		dealTelephony();
	}

	/**
	 * Loads the background music choice from the "backMusic" preferences into the music fields; if
	 * a user-selected file no longer exists, it switches to no music, persists that and shows a
	 * toast.
	 */
	private void initbackMusic() {
		musicshar = getSharedPreferences("backMusic", MODE_PRIVATE);
		noMusic = musicshar.getBoolean("noMusic", false);
		defultMusic = musicshar.getBoolean("defultMusic", true);
		selectMusic = musicshar.getBoolean("selectMusic", false);
		music_path = musicshar.getString("musicpath", "");

		File f = new File(music_path);
		if (!f.exists() && selectMusic == true) {
			noMusic = true;
			musicshar.edit().putBoolean("noMusic", noMusic).commit();
			musicshar.edit().putBoolean("selectMusic", false).commit();
			musicshar.edit().putString("musicpath", "").commit();
			musicshar.edit().putString("musicName", null).commit();
			Toast.makeText(this, "此音频文件被删除 请重新选择", Toast.LENGTH_LONG).show();
		}

	}

	private void initInc() {

		instruc = (Button) findViewById(R.id.ibutton);
		instruc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				displayInfo();

			}
		});

	}

	/**
	 * Pauses playback by unchecking the play box (whose listener stops the RunningActManege), then
	 * shows the current act's name and instructions in a full-screen, untitled dialog.
	 */
	private void displayInfo() {
		preCheck = playcheckBox.isChecked();
		if (preCheck) {
			playcheckBox.setChecked(false);
		}
		Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);

		dialog.getWindow().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.info_bg));
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog, null);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(view);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText(actName);
		TextView content = (TextView) dialog.findViewById(R.id.content);

		// Extra acts index g_actinstructions by their stored position; all others index
		// actinstructions by their place in the session.
		if (isg_actName) {
			content.setText(getResources().getStringArray(R.array.g_actinstructions)[g_actPostion]);
		} else {
			content.setText(getResources().getStringArray(
					R.array.actinstructions)[mActIndex]);
		}

		dialog.show();
		dialog.getWindow().setLayout(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// Playback resumes only if it was running when the dialog opened; cancelling an already
		// paused session leaves it paused.
		OnCancelListener l = new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (preCheck) {
					playcheckBox.setChecked(preCheck);
				}
			}
		};

		dialog.setOnCancelListener(l);
	}

	/**
	 * Saves the current screen-off timeout, then writes -1 in its place. If reading fails,
	 * preLockScreen keeps its old value (0 at first), and releaseScreen later writes that value
	 * back.
	 */
	void initScreen(Context context) {
		try {
			preLockScreen = Settings.System.getInt(
					context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (SettingNotFoundException e) {
			e.printStackTrace();
		}
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, -1);
	}

	void releaseScreen(Context context) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, preLockScreen);
	}

	/**
	 * Ties the play checkbox to the session: checked starts the RunningActManege, unchecked stops
	 * it. The listener reads the field when clicked, so it always drives whichever manager is
	 * current.
	 */
	private void playchecked() {
		playcheckBox = (CheckBox) findViewById(R.id.play);

		playcheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mRunningActManege.start();

						} else {
							mRunningActManege.stop();
						}

					}
				});

	}

	public void playBackAudio() {

		// isOnBackAudio() is the stored backVolumSet flag, true when unset. The stored size 0 to
		// 100 is scaled to a 0.0 to 1.0 volume; the default 20 gives 0.2.
		if (isOnBackAudio() && noMusic == false) {
			// The default track is a bundled resource; a chosen track is opened from music_path.
			if (defultMusic) {
				mBackAudio = MediaPlayer.create(this, R.drawable.backgroud);

			} else if (selectMusic) {
				mBackAudio = MediaPlayer.create(this, Uri.parse(music_path));
				Log.v("123", music_path + "---------->>");
			}
			Log.v("net", "playBackAudio");
			// create() gives null for a file it can't open or decode: then there is no music.
			if (mBackAudio == null) {
				return;
			}
			// Loops until released; the volume is then set from the stored 0 to 100 size.
			mBackAudio.setLooping(true);
			if (!mBackAudio.isPlaying()) {
				mBackAudio.start();
			}

			mBackAudio.setVolume((float) getBackAudioSize() / 100,
					(float) getBackAudioSize() / 100);

		}
	}

	/**
	 * Cue settings live in the "FrontVolumSet" file; the size is stored on the same 0 to 100
	 * scale, default 100, which gives full volume 1.0.
	 */
	public boolean isOnFrontAudio() {
		SharedPreferences preferences = getSharedPreferences("FrontVolumSet",
				Context.MODE_PRIVATE);
		return preferences.getBoolean("FrontVolumSet", true);
	}

	public int getFrontAudioSize() {
		SharedPreferences preferences = getSharedPreferences("FrontVolumSet",
				Context.MODE_PRIVATE);
		return preferences.getInt("FrontAudioSize", 100);

	}

	public void setFrontAudioSize(int size) {
		SharedPreferences preferences = getSharedPreferences("FrontVolumSet",
				Context.MODE_PRIVATE);
		preferences.edit().putInt("FrontAudioSize", size).commit();
	}

	/**
	 * Persists the background music flag, then starts the music or tears down the player; the
	 * field is set to null so later null checks skip the released player.
	 */
	public void setOnBackAudio(boolean isOn) {
		SharedPreferences preferences = getSharedPreferences("backVolumSet",
				Context.MODE_PRIVATE);
		preferences.edit().putBoolean("backVolumSet", isOn).commit();

		if (isOn) {
			playBackAudio();
			Log.v("net", "playBackAudio+setOnBackAudio");
		} else {
			if (mBackAudio != null) {
				mBackAudio.stop();
				mBackAudio.reset();
				mBackAudio.release();
				mBackAudio = null;
			}
		}
	}

	public boolean isOnBackAudio() {
		SharedPreferences preferences = getSharedPreferences("backVolumSet",
				Context.MODE_PRIVATE);
		return preferences.getBoolean("backVolumSet", true);
	}

	public int getBackAudioSize() {
		SharedPreferences preferences = getSharedPreferences("backVolumSet",
				Context.MODE_PRIVATE);
		return preferences.getInt("backAudioSize", 20);

	}

	public void setBackAudioSize(int size) {
		SharedPreferences preferences = getSharedPreferences("backVolumSet",
				Context.MODE_PRIVATE);
		preferences.edit().putInt("backAudioSize", size).commit();

	}

	/**
	 * Releases the previous Act, then builds one for mActIndex with that item's running time, the
	 * shared image, timer and progress views, and a Handler on the UI thread.
	 */
	private void initAct() {
		if (mAct != null) {
			mAct.release();
		}
		ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
		mAct = new Act(
				SessionView.ExercisemActItems.elementAt(mActIndex).mActname,
				this, mUpdateCanvers, new Handler(), mTimerView, pb,
				SessionView.ExercisemActItems.elementAt(mActIndex).mRunningTime);
		Log.v("indext", mActIndex + "");
		String mActnames = SessionView.ExercisemActItems.elementAt(mActIndex).mActname;
		Log.v("mActnames", mActnames + "   out");
		
		
		// Treats an item as an extra act only when the list has more than 19 items, the index is
		// above 17 and it is not the last item. For 25 items, indexes 18 to 23 are extras, while
		// 17 and 24 read actnames[mActIndex].
		if (SessionView.ExercisemActItems.size() > 19 && mActIndex > 17&& mActIndex !=SessionView.ExercisemActItems.size()-1) {
			Log.v("mActnames", "in the if");
			isg_actName = true;
		}else{
			isg_actName = false;
		}
		

		if (isg_actName) {
			//附加动作的名称从 g_actnames 读取
			g_actPostion = SessionView.ExercisemActItems.elementAt(mActIndex).positino;
			actName = getResources().getStringArray(R.array.g_actnames)[g_actPostion];
			mActName.setText(actName);
			mActnames = getResources().getStringArray(R.array.g_actnames)[SessionView.ExercisemActItems.elementAt(mActIndex).positino];
			Log.v("mActnames", mActnames + "  out-----" + mActIndex + "  "
					+ SessionView.ExercisemActItems.elementAt(mActIndex).positino);
		} else {
			actName = getResources().getStringArray(R.array.actnames)[mActIndex];

			mActName.setText(actName);

		}

		// The manager created in onStart is reused; it only gets the new Act swapped in.
		if (mRunningActManege == null) {
			mRunningActManege = new RunningActManege(mAct);
		} else {
			mRunningActManege.setRunningAct(mAct);
		}

		// Draws the act's first state right away instead of waiting for the manager to tick.
		mAct.updateRun();
		mAct.updateImageView();
	}

	/**
	 * Adds to ExercisemActItems each mActItems entry whose index is stored as true in
	 * SharedSelect, then binds the gallery to that list. It expects ExercisemActItems to hold at
	 * least one item.
	 */
	private void initGallery() {
		for (int i = 0; i < SessionView.mActItems.size(); i++)

		{
			int num = SessionView.ExercisemActItems.size();
			if (SharedSelect
					.getBoolean(String.valueOf(i), false)) {
				SessionView.mActItems.elementAt(i).positino = i;
				// Each insert goes just before the current last element, so the last item stays
				// last and the added ones keep their order: [A,B,Z] with picks X then Y gives
				// [A,B,X,Y,Z].
				SessionView.ExercisemActItems.add(num - 1,
						SessionView.mActItems.elementAt(i));

			}

		}

		mGallery = (Gallery) findViewById(R.id.gallerycontrol);
		mGallery.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				Log.v("getCount", SessionView.ExercisemActItems.size() + "");
				return SessionView.ExercisemActItems.size();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView ll = (ImageView) getLayoutInflater().inflate(
						R.layout.gallryimage, null);
				String iconPath = SessionView.ExercisemActItems
						.elementAt(position).mActname.replace("act_",
						"icon_act_");
				ll.setImageBitmap(ActManager.getActIcon(iconPath));
				Log.d("iconPath", iconPath);
				return ll;
			}
		});

		// While the gallery is flung, only the item it settles on is reported, so intermediate
		// acts are never started.
		mGallery.setCallbackDuringFling(false);
		mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			// Last highlighted item view. On the first selection it is the same view, which first
			// gets the normal background and then the selected one.
			View preview;

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (view == null) {
					Log.v("123", "retrun");

				} else {

					if (preview == null) {
						preview = view;
					}
					preview.setBackgroundResource(R.xml.actselector);
					view.setBackgroundResource(R.drawable.act_selector_true);
					preview = view;

					// The act is not started here; the broadcast goes to this activity's receiver,
					// which runs initAct and plays the start cue.
					Intent it = new Intent();
					Log.d("d", "position=" + position);
					it.setAction(COMMAND_ACT_STAET);
					it.putExtra(COMMAND_START_EXTR, position);
					sendBroadcast(it);

				}

			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		mGallery.setSpacing(2);

	}

	private void initUpdateCanvers() {
		mUpdateCanvers = (ImageView) findViewById(R.id.updatecanvers);
		mActName = (TextView) findViewById(R.id.actname);
		mTimerView = (TextView) findViewById(R.id.timerText);
	}

	private void initWindowsStyle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	/**
	 * Unregisters the receiver, releases the run manager and both players, and restores the screen
	 * timeout before the activity closes.
	 */
	public void finish() {

		unregisterReceiver(mBroadcastReceiver);
		mRunningActManege.release();

		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;

			Log.v("123", "4" + mMediaPlayer);

		}

		if (mBackAudio != null) {
			mBackAudio.reset();
			mBackAudio.release();
			mBackAudio = null;
		}
		releaseScreen(this);
		super.finish();
	}

	private void initVolumSize() {
		Button button = (Button) findViewById(R.id.volumsize);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				displaySetVolumWindows();
			}
		});
	}

	/**
	 * Builds the volume dialog. The first bar sets the system music stream volume directly, the
	 * second the stored cue volume, and the third the stored background volume; each checkbox
	 * turns its sound on or off and enables or disables the matching bar.
	 */
	private void displaySetVolumWindows() {
		View containter = getLayoutInflater().inflate(R.layout.set_volum, null);
		final AudioManager audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		int maxSize = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volumSize = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		divcebar = (SeekBar) containter.findViewById(R.id.volumset_divic);
		divcebar.setMax(maxSize);

		divcebar.setProgress(volumSize);
		divcebar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);

			}

		});

		final SeekBar bar = (SeekBar) containter
				.findViewById(R.id.volumset_audio);
		// The cue bar is usable only while cues are on.
		bar.setEnabled(getMediaPlayIsOn());

		bar.setMax(100);
		bar.setProgress(getFrontAudioSize());
		bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// 提示音播放器可能尚未创建
				if (mMediaPlayer != null) {
					mMediaPlayer.setVolume((float) progress / 100, (float) progress / 100);
				}
				setFrontAudioSize(progress);
			}
		});
		CheckBox mCheckBox = (CheckBox) containter
				.findViewById(R.id.volumset_audio_check);
		mCheckBox.setChecked(getMediaPlayIsOn());
		mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setMediaPlay(isChecked);
				bar.setEnabled(isChecked);
			}
		});
		final SeekBar backSeekBar = (SeekBar) containter
				.findViewById(R.id.volumset_back);
		if (!isOnBackAudio()) {
			backSeekBar.setEnabled(false);
		}
		backSeekBar.setMax(100);
		backSeekBar.setProgress(getBackAudioSize());
		backSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The background player may not have been created.
				if (mBackAudio != null) {
					mBackAudio.setVolume((float) progress / 100, (float) progress / 100);
				}
				setBackAudioSize(progress);

			}
		});
		CheckBox backBox = (CheckBox) containter
				.findViewById(R.id.volumset_back_check);
		backBox.setChecked(isOnBackAudio());
		// With no music chosen, neither the background checkbox nor its bar can be used.
		if (noMusic) {
			backBox.setEnabled(false);
			backSeekBar.setEnabled(false);
		} else {
			backBox.setEnabled(true);
		}
		backBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setOnBackAudio(isChecked);
				backSeekBar.setEnabled(isChecked);

			}
		});

		final Dialog dia = new Dialog(this, android.R.style.Theme_Light_Panel) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

					int musicSize = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					int size = divcebar.getProgress();

					size = size - 1;
					// Keeps the bar at 0 or above: at progress 0, a down press gives -1 and is
					// ignored.
					if (size != -1) {
						divcebar.setProgress(size);
					}
					Log.v("eee", size + "  " + musicSize);
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					int size = divcebar.getProgress();
					size = size + 1;
					// Keeps the bar at its maximum or below: at max 15, an up press gives 16 and
					// is ignored.
					if (size != divcebar.getMax() + 1) {
						divcebar.setProgress(size);
					}
					Log.v("eee", size + "");
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}
		};
		dia.setTitle(R.string.volumtitle);
		dia.setContentView(containter);
		final Button btn = (Button) dia.findViewById(R.id.dailog_ok);

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dia.dismiss();

			}
		});
		dia.show();
	}

	/**
	 * Listens for this activity's own start broadcast and for the finish broadcast; the receiver
	 * stays registered until onStop or finish unregisters it.
	 */
	private void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(COMMAND_ACT_STAET);
		intentFilter.addAction("BroadCast_Finish_Command");

		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (COMMAND_ACT_STAET.equals(intent.getAction())) {
					// A missing extra falls back to position 0.
					mActIndex = intent.getIntExtra(COMMAND_START_EXTR, 0);
					initAct();
					Log.d("mBroadcastReceiver", ">>>>>>>>>>>>>收到开始命令 index==>>>"
							+ mActIndex);
					playStartMusic(mAct.getStartAudioPath());
				} else if ("BroadCast_Finish_Command".equals(intent.getAction())) {
					Log.d("mBroadcastReceiver",
							"收到结束命令 位置" + mGallery.getSelectedItemPosition());
					Log.d("mBroadcastReceiver",
							"收到结束命令 index=" + mGallery.getSelectedItemPosition());
					playEndMusic(mAct.getEndAudioPath());
				}
			}
		};
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * Plays the current act's start cue when cues are on. The player is created once and its
	 * volume is set only then; reset returns it to the idle state that setDataSource requires.
	 */
	private void playStartMusic(String actName) {
		if (getMediaPlayIsOn()) {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setVolume((float) getFrontAudioSize() / 100, (float) getFrontAudioSize() / 100);
			}
			mMediaPlayer.reset();

			try {
				mMediaPlayer = getMediaPlayer(mMediaPlayer, actName,
						"start");
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				// Clears any completion listener left by an end cue, so a finished start cue does
				// not advance to the next act.
				mMediaPlayer.setOnCompletionListener(null);
			} catch (IllegalArgumentException e) {
				Log.v("222", "111" + e.getMessage());
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.v("222", "111" + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.v("222", "111" + e.getMessage());
			}
		}
	}

	/**
	 * Plays the end cue, then moves to the next act when the cue completes; with cues off it moves
	 * on at once. Any exception while setting up the cue is printed, and the session does not
	 * advance.
	 */
	private void playEndMusic(String actName) {
		if (getMediaPlayIsOn()) {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			mMediaPlayer.reset();

			try {
				mMediaPlayer = getMediaPlayer(mMediaPlayer, actName,
						"end");

				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mMediaPlayer.setOnCompletionListener(null);
				mMediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								// Advancing past the end clamps the index and ends the session:
								// with 5 items, index 4 becomes 5, is set back to 4, and the end
								// dialog appears.
								mActIndex++;
								if (mActIndex < SessionView.ExercisemActItems
										.size()) {
									Log.d("d", "mActIndex>>>" + mActIndex);
									// Moving the gallery selection fires its item-selected
									// listener, which broadcasts the start of the next act.
									mGallery.setSelection(mActIndex);

								} else {
									mActIndex = SessionView.ExercisemActItems
											.size() - 1;	
									displayEndDialog();
								}
							}
						});
				mMediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			mActIndex++;
			if (mActIndex < SessionView.ExercisemActItems.size()) {
				Log.d("d", "mActIndex>>>" + mActIndex);
				mGallery.setSelection(mActIndex);
			}else{
				mActIndex = SessionView.ExercisemActItems.size() - 1;
				displayEndDialog();
			}
		}

	}

	/**
	 * The close button finishes the activity, which releases the players and the receiver.
	 */
	private void displayEndDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.session_end)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	/**
	 * Cue on/off flag in the "MediaPlay" file; cues are on unless turned off.
	 */
	private boolean getMediaPlayIsOn() {
		SharedPreferences preferences = getSharedPreferences("MediaPlay",
				Context.MODE_PRIVATE);
		return preferences.getBoolean("MediaPlayOn", true);
	}

	/**
	 * Turning cues off resets the cue player at once, which stops any cue that is playing.
	 */
	private void setMediaPlay(boolean isOn) {
		if (!isOn) {
			if (mMediaPlayer != null) {
				mMediaPlayer.reset();
			}
		}
		SharedPreferences preferences = getSharedPreferences("MediaPlay",
				Context.MODE_PRIVATE);
		preferences.edit().putBoolean("MediaPlayOn", isOn).commit();
	}

	/**
	 * Menu item ids 5 and 8 are matched in onOptionsItemSelected; the third argument orders the
	 * items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 5, 1, R.string.about_Name).setIcon(
				android.R.drawable.ic_menu_help).setAlphabeticShortcut('C');

		menu.add(0, 8, 0, R.string.MoreApps)
				.setIcon(android.R.drawable.ic_menu_gallery)
				.setAlphabeticShortcut('M');


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Item 5 shows an about dialog whose neutral button opens a web page; item 8 opens a web
		// page directly.
		switch (item.getItemId()) {
		case 5: {

			new AlertDialog.Builder(this)
					.setTitle(R.string.about_Name)
					.setMessage(R.string.about_message)
					.setNeutralButton(R.string.homepageTitele,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://vendor.example/index.php")));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		}
			break;

		case 8:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://vendor.example/products.php")));

			break;

		}
		return true;
	}

	public void dealTelephony() {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Registering for call state delivers the current state at once; isinint swallows that
		// first callback so playback is not changed on startup.
		mTelephonyManager.listen(new PhoneStateListener() {
			boolean isinint = true;

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (isinint) {
					isinint = false;
				} else {
					super.onCallStateChanged(state, incomingNumber);
					switch (state) {
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Log.v("123", "2");

						break;
					// When a call ends, playback resumes through the play checkbox and background
					// music restarts if a player exists.
					case TelephonyManager.CALL_STATE_IDLE:
						playcheckBox.setChecked(true);
						if (mBackAudio != null) {
							mBackAudio.start();
							Log.v("123", "1" + mBackAudio.isLooping());
						}
						break;
					// When the phone rings, the act timer stops through the play checkbox, and
					// playing cue and background players are paused.
					case TelephonyManager.CALL_STATE_RINGING:
						Log.v("123", "3" + mMediaPlayer);
						playcheckBox.setChecked(false);
						Log.v("123", "3" + mMediaPlayer);
						if (mMediaPlayer != null) {

							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.pause();
							}
							if (mBackAudio != null) {
								if (mBackAudio.isPlaying()) {
									mBackAudio.pause();
								}
								Log.v("123", "3" + mBackAudio.isLooping());
							}
						}
						break;
					}
				}

			}
		}, PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * Sets the cue's data source on the given player. A file at the act's media path is used when
	 * it exists; otherwise the start or end audio asset of mAct is used, chosen by tag. Both
	 * routes skip the first 200 bytes of the data. An IOException goes back to the caller.
	 */
	public MediaPlayer getMediaPlayer(MediaPlayer mediaplayer, String actName,
			String tag) throws IOException {

		File tfile = new File(FileTool.getActMediaplayerPath(actName));
		Log.v("null", tfile.exists() + "");
		if (!tfile.exists()) {
			AssetFileDescriptor assetFileDescriptor;
			if (tag.equals("end")) {
				assetFileDescriptor = getAssets().openFd(
						FileTool.getMusicPath(mAct.getEndAudioPath()));
			} else {
				assetFileDescriptor = getAssets().openFd(
						FileTool.getMusicPath(mAct.getStartAudioPath()));
			}
			Log.d("musicPath", assetFileDescriptor.toString());
			// 跳过音频文件开头的 200 字节
			mediaplayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
					assetFileDescriptor.getStartOffset() + 200,
					assetFileDescriptor.getLength() - 200);
			// The player keeps its own copy of the descriptor, so it is closed here.
			assetFileDescriptor.close();

		} else {

			File file = new File(FileTool.getActMediaplayerPath(actName));
			Log.v("wwww", actName + "  " + FileTool.getActMediaplayerPath(actName));
			RandomAccessFile mRandomFile = new RandomAccessFile(file, "r");

			FileDescriptor mFileDes = mRandomFile.getFD();

			mediaplayer.setDataSource(mFileDes, 200, mRandomFile.length() - 200);
			// setDataSource has already taken the descriptor, so the file can be closed here.
			mRandomFile.close();
		}
		return mediaplayer;
	}

	/**
	 * Background music settings loaded by initbackMusic and read by playBackAudio and the volume
	 * dialog.
	 */
	String music_path;
	SharedPreferences musicshar;
	boolean noMusic;
	boolean selectMusic;
	boolean defultMusic;

	/**
	 * Setup order matters: SessionView parameters and SharedSelect are loaded before the gallery
	 * is filled, and the views Act needs are found before a broadcast can call initAct. The
	 * receiver is registered before the manager starts, and the screen timeout and wake lock are
	 * taken last.
	 */
	@Override
	protected void onStart() {
		super.onRestart();

		SessionView.initViewPragrams(this, "class_abs", 2);
		Log.v("ExerciseActvity", SessionView.mActItems.size()
				+ " is SessionView");
		SharedSelect = getSharedPreferences("SharedSelect", MODE_PRIVATE);
		initGallery();
		initUpdateCanvers();
		playchecked();
		initVolumSize();
		initbackMusic();
		registerBroadcast();
		// Starts with no Act; initAct later swaps one in through setRunningAct.
		mRunningActManege = new RunningActManege(null);
		mRunningActManege.start();
		initScreen(this);
		initInc();
		playBackAudio();
		Log.v("net", "playBackAudio+Oncreat");
		lockScreen();
	}

	@Override
	protected void onStop() {

		Log.v("net", "On stop");
		// Teardown errors are caught so the screen timeout and wake lock are still restored below.
		try {
			unregisterReceiver(mBroadcastReceiver);
			mRunningActManege.release();

			if (mMediaPlayer != null) {
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			if (mBackAudio != null) {
				mBackAudio.reset();
				mBackAudio.release();
				mBackAudio = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		releaseScreen(this);
		unLockScreen();
		super.onStop();
	}

	/**
	 * Takes a partial wake lock, which keeps the CPU running while the screen is off; any failure
	 * is ignored and leaves no lock held.
	 */
	private void lockScreen() {
		try {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XYTEST");
			mWakeLock.acquire();
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the wake lock from lockScreen; any exception is ignored, as when no lock was taken.
	 */
	private void unLockScreen() {
		try {
			mWakeLock.release();
		} catch (Exception e) {
		}
	}

}
