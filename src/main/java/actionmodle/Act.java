package actionmodle;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Xml;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Vector;

import valnorio.dailyyoga.hips.FileTool;

/**
 * One pose as it runs. Its action file (actions/actName.xml) names its start and end prompts and
 * its frames: <act start="..." end="..."><frame name="act_5_1" />...</act>. Each second of the
 * clock (RunningActManege) shows the next frame and one second less in the timer view and the
 * progress bar; when its running time has passed it sends "BroadCast_Finish_Command", once.
 */
public class Act {
	public static final String FINISH_COMMAND = "BroadCast_Finish_Command";
	String actName;
	Context context;
	ImageView imageView;
	Handler handler;
	TextView timerView;
	ProgressBar progressBar;
	int runningTime;
	int time = 0;
	int frame = 0;
	boolean isRelease = false;
	String startAudioPath;
	String endAudioPath;
	Vector<String> frames = new Vector<String>();

	public Act(String actName, Context context, ImageView imageView,
			Handler handler, TextView timerView, ProgressBar progressBar,
			int runningTime) {
		this.actName = actName;
		this.context = context;
		this.imageView = imageView;
		this.handler = handler;
		this.timerView = timerView;
		this.progressBar = progressBar;
		this.runningTime = runningTime;
		readActFile();
	}

	private void readActFile() {
		InputStream in = FileTool.getActFile(actName, context);
		if (in == null) {
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "utf-8");
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("act")) {
					startAudioPath = parser.getAttributeValue(null, "start");
					endAudioPath = parser.getAttributeValue(null, "end");
				} else if (parser.getName().equals("frame")) {
					frames.add(parser.getAttributeValue(null, "name"));
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the seconds left in the timer view and the seconds passed in the progress bar.
	 */
	public void updateRun() {
		timerView.setText(String.valueOf(runningTime - time));
		progressBar.setMax(runningTime);
		progressBar.setProgress(time);
	}

	/**
	 * Shows the current frame.
	 */
	public void updateImageView() {
		if (frames.size() > 0) {
			imageView.setImageBitmap(FileTool.getBitmap(frames.elementAt(frame), ".jpg"));
		}
	}

	/**
	 * One second of the clock. The views are updated through the handler, on the thread that owns
	 * them.
	 */
	public void run() {
		if (isRelease || time >= runningTime) {
			return;
		}
		time++;
		if (frames.size() > 0) {
			frame = (frame + 1) % frames.size();
		}
		handler.post(new Runnable() {
			public void run() {
				updateRun();
				updateImageView();
			}
		});
		if (time >= runningTime) {
			context.sendBroadcast(new Intent(FINISH_COMMAND));
		}
	}

	public String getStartAudioPath() {
		return startAudioPath;
	}

	public String getEndAudioPath() {
		return endAudioPath;
	}

	/**
	 * Stops the pose: the clock moves it no further.
	 */
	public void release() {
		isRelease = true;
	}
}
