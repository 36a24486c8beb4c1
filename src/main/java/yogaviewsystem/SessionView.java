package yogaviewsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Vector;

import actionmodle.ActManager;
import valnorio.dailyyoga.hips.FileTool;
import valnorio.dailyyoga.hips.R;
import valnorio.dailyyoga.hips.StudyActvity;

/**
 * A session's lists and the session list screen. The session file (classes/default/className.xml)
 * holds <act name="act_1" time="30" /> for each of the session's own poses, in their order, and
 * <g_act ... /> for each pose of the pool of extras. The screen lists the pool, each pose with its
 * icon, its g_actnames name and a tick box kept in SharedPreferences "SharedSelect" under its
 * index; tapping a pose opens StudyActvity on it.
 */
public class SessionView {

	public static class ActItem {
		public String mActname;
		/** seconds */
		public int mRunningTime;
		/** the pose's index in its list */
		public int positino;
	}

	/** the pool of extra poses */
	public static Vector<ActItem> mActItems = new Vector<ActItem>();
	/** the session's own poses, the last one last */
	public static Vector<ActItem> ExercisemActItems = new Vector<ActItem>();

	Activity activity;
	String className;
	ListView listView;
	SharedPreferences SharedSelect;

	/**
	 * Rebuilds both lists from the session file. viewType tells which screen asks (the exercise
	 * passes 2, this list 1); it is not read, as both get the same lists.
	 */
	public static void initViewPragrams(Context context, String className, int viewType) {
		mActItems.clear();
		ExercisemActItems.clear();
		InputStream in = FileTool.getDefualtClassStream(className, context);
		if (in == null) {
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "utf-8");
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG || parser.getName().equals("session")) {
					continue;
				}
				Vector<ActItem> items = parser.getName().equals("g_act") ? mActItems : ExercisemActItems;
				ActItem item = new ActItem();
				item.mActname = parser.getAttributeValue(null, "name");
				item.mRunningTime = Integer.parseInt(parser.getAttributeValue(null, "time"));
				item.positino = items.size();
				items.add(item);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SessionView(Activity activity, String className, String title) {
		this.activity = activity;
		this.className = className;
		activity.setContentView(R.layout.session);
		((TextView) activity.findViewById(R.id.title)).setText(title);
		listView = (ListView) activity.findViewById(R.id.actlist);
		SharedSelect = activity.getSharedPreferences("SharedSelect", Context.MODE_PRIVATE);
		initViewPragrams(activity, className, 1);
		intiListView();
	}

	public void intiListView() {
		listView.setAdapter(new BaseAdapter() {

			public int getCount() {
				return mActItems.size();
			}

			public Object getItem(int position) {
				return mActItems.elementAt(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = LayoutInflater.from(activity).inflate(R.layout.session_item, parent, false);
				}
				((ImageView) view.findViewById(R.id.acticon)).setImageBitmap(ActManager
						.getActIcon(mActItems.elementAt(position).mActname.replace("act_", "icon_act_")));
				((TextView) view.findViewById(R.id.actname)).setText(activity.getResources()
						.getStringArray(R.array.g_actnames)[position]);
				final String key = String.valueOf(position);
				CheckBox check = (CheckBox) view.findViewById(R.id.actcheck);
				check.setOnCheckedChangeListener(null);
				check.setChecked(SharedSelect.getBoolean(key, false));
				check.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SharedSelect.edit().putBoolean(key, isChecked).commit();
					}
				});
				return view;
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent in = new Intent(activity, StudyActvity.class);
				in.putExtra("ActIndex", position);
				in.putExtra("sessionName", className);
				activity.startActivity(in);
			}
		});
	}
}
