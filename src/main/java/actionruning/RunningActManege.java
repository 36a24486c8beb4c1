package actionruning;

import android.os.Handler;

import actionmodle.Act;

/**
 * The clock that drives the running pose: while started it moves the pose on once a second, on
 * the thread that created it. It may hold no pose yet; setRunningAct hands it the next one.
 */
public class RunningActManege implements Runnable {
	static final int SECOND = 1000;
	Act mAct;
	Handler handler = new Handler();
	boolean isRunning = false;

	public RunningActManege(Act act) {
		mAct = act;
	}

	public void setRunningAct(Act act) {
		mAct = act;
	}

	public void start() {
		if (!isRunning) {
			isRunning = true;
			handler.postDelayed(this, SECOND);
		}
	}

	/**
	 * Pauses the clock; start() goes on from there.
	 */
	public void stop() {
		isRunning = false;
		handler.removeCallbacks(this);
	}

	/**
	 * Ends the clock and lets its pose go.
	 */
	public void release() {
		stop();
		mAct = null;
	}

	@Override
	public void run() {
		if (mAct != null) {
			mAct.run();
		}
		handler.postDelayed(this, SECOND);
	}
}
