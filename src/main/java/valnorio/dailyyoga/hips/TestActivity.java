package valnorio.dailyyoga.hips;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The background-music picker: lists a folder of external storage, folders first and then by name.
 * A folder opens; a file becomes the selected music (musicName and musicpath in "backMusic", and
 * name) and the picker returns.
 */
public class TestActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * The name of the file just picked; "" until a pick. HomeActvity clears it once it has shown it.
	 */
	public static String name = "";
	ListView list;
	List<FileInfo> fileInfos = new ArrayList<FileInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new ListView(this);
		list.setOnItemClickListener(this);
		setContentView(list);
		showFolder(Environment.getExternalStorageDirectory());
	}

	void showFolder(File folder) {
		fileInfos.clear();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				FileInfo info = new FileInfo();
				info.Name = file.getName();
				info.Path = file.getAbsolutePath();
				info.IsDirectory = file.isDirectory();
				fileInfos.add(info);
			}
		}
		Collections.sort(fileInfos, new FileComparator());
		List<String> names = new ArrayList<String>();
		for (FileInfo info : fileInfos) {
			names.add(info.IsDirectory ? info.Name + "/" : info.Name);
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfo info = fileInfos.get(position);
		if (info.IsDirectory) {
			showFolder(new File(info.Path));
		} else {
			getSharedPreferences("backMusic", MODE_PRIVATE).edit()
					.putString("musicName", info.Name)
					.putString("musicpath", info.Path).commit();
			name = info.Name;
			finish();
		}
	}
}
