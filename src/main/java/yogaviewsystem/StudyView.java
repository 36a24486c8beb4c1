package yogaviewsystem;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Vector;

import actionmodle.Act;
import actionruning.RunningActManege;
import valnorio.dailyyoga.hips.R;

/**
 * The study screen's pose: from the list that setActPragrams hands it (the pool of extra poses),
 * the pose at actIndex with its name, its instructions and its image. play() starts or pauses its
 * frames and countdown; when a pose is done the next one follows, and after the last it pauses.
 */
public class StudyView {
	static Vector<SessionView.ActItem> actItems;
	/** whether it is playing */
	public boolean prevPlay = false;
	Activity activity;
	int actIndex;
	Act mAct;
	RunningActManege mRunningActManege = new RunningActManege(null);
	Button playButton;
	BroadcastReceiver finishReceiver;

	public static void setActPragrams(Vector<SessionView.ActItem> items) {
		actItems = items;
	}

	/**
	 * sessionName is the session that the list belongs to; its lists are already read.
	 */
	public StudyView(Activity activity, int actIndex, String sessionName) {
		this.activity = activity;
		this.actIndex = actIndex;
		playButton = (Button) activity.findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				play();
			}
		});
		finishReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (StudyView.this.actIndex + 1 < actItems.size()) {
					StudyView.this.actIndex++;
					initAct();
				} else if (prevPlay) {
					play();
				}
			}
		};
		activity.registerReceiver(finishReceiver, new IntentFilter(Act.FINISH_COMMAND));
		initAct();
	}

	void initAct() {
		if (mAct != null) {
			mAct.release();
		}
		SessionView.ActItem item = actItems.elementAt(actIndex);
		((TextView) activity.findViewById(R.id.actname)).setText(activity.getResources()
				.getStringArray(R.array.g_actnames)[actIndex]);
		((TextView) activity.findViewById(R.id.content)).setText(activity.getResources()
				.getStringArray(R.array.g_actinstructions)[actIndex]);
		mAct = new Act(item.mActname, activity, (ImageView) activity.findViewById(R.id.updatecanvers),
				new Handler(), (TextView) activity.findViewById(R.id.timerText),
				(ProgressBar) activity.findViewById(R.id.progress), item.mRunningTime);
		mRunningActManege.setRunningAct(mAct);
		mAct.updateRun();
		mAct.updateImageView();
	}

	/**
	 * Starts the pose when paused, pauses it when playing.
	 */
	public void play() {
		prevPlay = !prevPlay;
		if (prevPlay) {
			mRunningActManege.start();
		} else {
			mRunningActManege.stop();
		}
		playButton.setText(prevPlay ? R.string.pause : R.string.play);
	}

	public void release() {
		mRunningActManege.release();
		if (mAct != null) {
			mAct.release();
		}
		activity.unregisterReceiver(finishReceiver);
	}
}
