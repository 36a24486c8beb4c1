/*
 * Finds and opens the app's content: action, class, language and manager XML, images, and music
 * paths. Each item comes either from a fixed tree under "/sdcard/.hipsAcssets/My Yoga" or from the
 * APK assets folder "My Yoga", chosen by the static flag dirIsSdcard. copyAssetsTosdcard fills the
 * sdcard tree from the assets and renames media suffixes on the way. getAssetsSize totals the
 * bytes of the same asset tree. The readers return null when opening fails rather than throwing.
 * Some static fields are shared state: context serves methods that take no Context, and
 * MUSIC_ROOT_PATH is rewritten by the music path getters.
 */
package valnorio.dailyyoga.hips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import junit.framework.Assert;

@SuppressWarnings("unused")
public class FileTool {
	/**
	 * Names both the asset root folder and the sdcard subfolder under "/sdcard/.hipsAcssets/".
	 */
	public static final String filesystem = "My Yoga";// sdcard file and apk
														// asstes file system
														// root
	public static final String IMAGES_ROOT_PATH = "/sdcard/.hipsAcssets/"
			+ filesystem + "/images/";// sdCard images file
	public static final String ACT_SDCARD_ROOT_PATH = "/sdcard/.hipsAcssets/My Yoga/actions/";
	public static final String ACT_L_SDCARD_PATH = "/sdcard/.hipsAcssets/My Yoga/classes/default/";
	public static final String ACT_ASSETS_ROOT_PATH = filesystem + "/actions/";// assets
																				// acts
																				// xml
	public static boolean dirIsSdcard = true;
	public static final String CLASS_MANAGER_PATH = "/sdcard/.hipsAcssets/My Yoga/classmanager/classesmanager.xml";// Course
																														// List
	public static final String SESSION_DOWNLOAD_PATH = "/sdcard/.hipsAcssets/My Yoga/classmanager";// Course
																									// download
																									// folder
	public static final String SESSION_DOWNLOAD_PATH_ZIP_FILE = "/sdcard/.hipsAcssets/My Yoga/classmanager/yoga_classmanager_extr.zip";// Course
																																		// zip
	public static final String SESSION_DOWNLOAD_PATH_FILE = "/sdcard/.hipsAcssets/My Yoga/classmanager/download_manager.xml";// Course
																																// download
																																// list
	public static Context context = null;
	/**
	 * Not final, because the two media path getters below overwrite it with the locale's music
	 * path on each call.
	 */
	public static  String MUSIC_ROOT_PATH="/sdcard/.hipsAcssets/My Yoga/musics/";

	/**
	 * Recursively copies an asset folder into dir. Names without a dot are treated as subfolders.
	 * The handler receives each copied file's size in KB. A file or folder that fails to copy
	 * stops the copy: it returns false and sends no completion.
	 */
	public static boolean copyAssetsTosdcard(Context context, String assets,
			String dir, Handler handler) {
		String[] filenames = null;
		try {
			// If the listing throws, this level returns false, and the checks at the recursive
			// calls pass that false up to the top call.
			filenames = context.getResources().getAssets().list(assets);
		} catch (IOException e1) {
			return false;
		}
		// Every destination containing "images/" is cut back to end there, so nested image folders
		// collapse into one: ".../images/icons/" becomes ".../images/", and files of any subfolder
		// land side by side.
		int position = dir.indexOf("images/");
		if (position != -1) {
			Log.d("dir", dir);
			dir = dir.substring(0, position) + "images/";
		}
		Log.d("dirsw", dir);
		Log.d("dir2es", assets);
		File path = new File(dir);

		InputStream in = null;
		OutputStream out = null;
		// The destination folder must exist before FileOutputStream can create files in it.
		if (!path.exists()) {
			path.mkdirs();
		}
		for (int i = 0; i < filenames.length; i++) {
			try {
				String filename = filenames[i];
				if (filename.contains(".")) {
					String name = filename;

					// Media files are renamed on disk: "pose.png" becomes "pose.icon", "pose.jpg"
					// becomes "pose.act" and "track.ogg" becomes "track.m". replace changes every
					// occurrence of the text in the name, not only the suffix, and other files
					// keep their names.
					if (filename.contains(".png")) {
						name = name.replace("png", "icon");
					} else if (filename.contains(".jpg")) {
						name = name.replace("jpg", "act");
					} else if (filename.contains(".ogg")) {
						name = name.replace("ogg", "m");
					}
					File file = new File(path, name);
					Log.d("dtr", file.getAbsolutePath());
					// Any earlier copy is removed before it is written again.
					if (file.exists()) {
						file.delete();
					}
					// An empty asset root is opened by bare name, because "" + "/" would put a
					// slash in front of it.
					if (assets.length() != 0) {
						in = context.getAssets().open(
								assets + "/" + filename);
					} else {
						in = context.getAssets().open(filename);
					}
					out = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int length = -1;
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					in.close();
					out.close();
				
					// The pause spaces out progress messages. If it is interrupted, the catch
					// below skips this file's message and the loop carries on with the next entry.
					Thread.sleep(10);
					Log.d("src", file.getAbsolutePath());
					// Rounds to the nearest KB: 1536 bytes sends 2, and 511 bytes sends 0.
					handler.sendEmptyMessage((int) Math.round(file.length()/1024.0));
				} else {
					if (assets.length() == 0) {
						Log.d("lius", "assetDir.length()=0 ==========="
								+ filename);
						// A subfolder's name is appended to both the asset path and the
						// destination path, and a false from the nested call ends this level too.
						if (!copyAssetsTosdcard(context, filename, dir + filename
								+ "/", handler)) {
							return false;
						}
					} else {
						Log.d("liue", ">>>>>>>>>>>>>>>" + assets + "/"
								+ filename);
						if (!copyAssetsTosdcard(context, assets + "/" + filename, dir
								+ filename + "/", handler)) {
							return false;
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// A failed copy closes its streams too.
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Only a call whose asset path is exactly "My Yoga" sends the -1 completion message.
		// Nested calls and calls with other roots send none.
		if (assets.equals("My Yoga")) {
			Log.d("tt", "拷贝结束");
			handler.sendEmptyMessage(-1);
		}
		return true;
	}

	/**
	 * On the sdcard, a ".jpg" request is read with suffix ".af" from the folder named by the text
	 * before the last underscore. For example, "cobra_3" gives images/cobra/cobra_3.af. Other
	 * suffixes are read unchanged from images/icons. A ".jpg" name needs an underscore, or
	 * substring throws. Returns null when decoding or opening fails.
	 */
	public static Bitmap getBitmap(String path, String suffix) {
		long startTime = System.currentTimeMillis();
		Bitmap bitmap = null;
		if (dirIsSdcard) {
			String folder = "icons";
			if (suffix.equals(".jpg")) {
				suffix = ".af";
				folder = path.substring(0, path.lastIndexOf("_"));
			} else {
				Log.d("error", path);
			}
			String PATH = IMAGES_ROOT_PATH + folder + "/" + path + suffix;
			bitmap = BitmapFactory.decodeFile(PATH);
			long elapsed = System.currentTimeMillis() - startTime;
			Log.d("gc", "============gc=" + elapsed + PATH);
			Log.d("bitMapName", path);
			return bitmap;
		} else {
			try {
				// In the assets, non-jpg images come from Sun_Salutation_icons and the suffix is
				// kept.
				String folder = "Sun_Salutation_icons";
				if (suffix.equals(".jpg")) {
					folder = path.substring(0, path.lastIndexOf("_"));
				}
				String PATH = filesystem + "/images/" + folder + "/" + path
						+ suffix;
				Log.d("liu", folder);
				// Relies on the static context field, not a parameter.
				InputStream bitInputStream = context.getAssets().open(PATH);
				bitmap = BitmapFactory.decodeStream(bitInputStream);
				bitInputStream.close();
				long elapsed = System.currentTimeMillis() - startTime;
				Log.d("ddddd", "shi jian " + elapsed);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}
	}

	public static Bitmap getIconBitmap(String path) {
		Bitmap bitmap = null;
		// Icons are always read from the sdcard with the suffix ".ai", whatever dirIsSdcard says.
		String PATH = IMAGES_ROOT_PATH + "icons/" + path + ".ai";
		Log.d("xxrrr", path);
		bitmap = BitmapFactory.decodeFile(PATH);
		return bitmap;
	}

	/**
	 * Opens actions/<actname>.xml from the source dirIsSdcard selects, and returns null instead of
	 * throwing if it cannot be opened.
	 */
	public static InputStream getActFile(String actname, Context context) {
		InputStream xmlInputStream = null;
		Log.d("lui", "/sdcard/My Yoga/actions/" + actname + ".xml");
		if (dirIsSdcard) {
			try {
				xmlInputStream = new FileInputStream(ACT_SDCARD_ROOT_PATH
						+ actname + ".xml");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.d("liu", e.getMessage());
			}
		} else {
			try {
				xmlInputStream = context.getAssets().open(
						ACT_ASSETS_ROOT_PATH + actname + ".xml");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xmlInputStream;
	}

	/**
	 * Opens classes/default/<className>.xml from the selected source, or returns null when opening
	 * fails.
	 */
	public static InputStream getDefualtClassStream(String className,
			Context context) {
		InputStream ins = null;
		if (dirIsSdcard) {
			try {
				System.out.println("className=" + className);
				Log.d("liu", "className=" + className);
				ins = new FileInputStream(ACT_L_SDCARD_PATH + className
						+ ".xml");
				Log.d("liu", "className=" + className);
				if (ins == null) {
					Log.d("liu", "is == null");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				System.out.println("className=" + className);
				Log.d("lius", "className=" + className);
				ins = context.getAssets().open(
						filesystem + "/classes/default/" + className + ".xml");
				Log.d("liu", "className=" + className);
				if (ins == null) {
					Log.d("liu", "is == null");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ins;
	}

	/**
	 * Opens laug/default/<actname>.xml from the selected source, or returns null when opening
	 * fails.
	 */
	public static InputStream getActLaug(String actname, Context context) {
		InputStream in = null;
		if (dirIsSdcard) {
			try {
				String path = "/sdcard/.hipsAcssets/My Yoga/laug/default/"
						+ actname + ".xml";
				Log.d("liu", path);
				in = new FileInputStream(path);
				Assert.assertNotNull(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				String path = filesystem + "/laug/default/" + actname + ".xml";
				Log.d("liu", path);
				in = context.getAssets().open(path);
				Assert.assertNotNull(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return in;
	}

	/**
	 * Lists the names in classes/default. File.list returns null for a missing or unreadable
	 * folder, and the asset branch returns null on an IOException.
	 */
	public static String[] getSessionsPath(Context context) {
		String[] xmlnames = null;
		if (dirIsSdcard) {
			xmlnames = new File("/sdcard/.hipsAcssets/My Yoga/classes/default").list();
		} else {
			try {
				xmlnames = context.getResources().getAssets()
						.list("My Yoga/classes/default");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xmlnames;
	}

	/**
	 * Takes no Context, so its asset branch depends on the static context field having been set.
	 */
	public static String[] getActManagerPathName() {
		String[] xmlnames = null;
		if (dirIsSdcard) {
			xmlnames = new File("/sdcard/.hipsAcssets/My Yoga/actmanager").list();
		} else {
			try {
				xmlnames = context.getResources().getAssets()
						.list("My Yoga/actmanager");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xmlnames;
	}

	/**
	 * Opens a manager file named by getActManagerPathName from either source, or returns null.
	 */
	public static InputStream getActManagerIS(String actManegerPath,
			Context context) {
		if (dirIsSdcard) {
			try {
				return new FileInputStream("/sdcard/.hipsAcssets/My Yoga/actmanager/"
						+ actManegerPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				return context.getResources().getAssets()
						.open("My Yoga/actmanager/" + actManegerPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * An sdcard-only variant of the overload above.
	 */
	private static InputStream getActManagerIS(String actManegerPath) {
		FileInputStream fos = null;
		try {
			fos = new FileInputStream("/sdcard/.hipsAcssets/My Yoga/actmanager/"
					+ actManegerPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fos;
	}

	public static void copyAssetsToSdard(Context context, final Runnable runnable) {

	}
	public static void copyAssetsToSdard(Context rescontext, Context ctest, final Runnable runnable) {

	}

	/**
	 * Adds the byte count of every file under an asset folder into nSize[0], walking subfolders
	 * the way copyAssetsTosdcard does. The one-element array lets every recursion level share one
	 * running total. It is never reset here, so the caller starts it at 0. A file that fails to
	 * open is logged and skipped.
	 */
	public static void getAssetsSize(Context context, String assets,
			long[] nSize) {
		InputStream in = null;
		Log.d("liuse", ">>>>>>=" + assets);
		String[] filenames = null;
		try {
			filenames = context.getResources().getAssets().list(assets);
		} catch (IOException e1) {
			return;
		}
		for (int i = 0; i < filenames.length; i++) {
			Log.d("liu", filenames[i]);
			try {
				String filename = filenames[i];
				if (filename.contains(".")) {
					if (assets.length() != 0) {
						in = context.getAssets().open(
								assets + "/" + filename);
					} else {
						in = context.getAssets().open(filename);
					}
					// Counts each asset by available(), taken as its full length.
					nSize[0] += in.available();
					in.close();
				} else {
					if (assets.length() == 0) {
						Log.d("liu", "assetDir.length()=0 ==========="
								+ filename);
						getAssetsSize(context, filename, nSize);
					} else {
						Log.d("liu", ">>>>>>>>>>>>>>>" + assets + "/"
								+ filename);
						getAssetsSize(context,
								assets + "/" + filename, nSize);
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a read-write mount counts, so MEDIA_MOUNTED_READ_ONLY returns false.
	 */
	public static boolean isSdCardAvailableWrite() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tests only that the root folder exists, not what it contains.
	 */
	public static boolean isFileSystemCreated() {
		File sdFile = new File("/sdcard/.hipsAcssets/" + filesystem);
		return sdFile.exists();
	}

	/**
	 * Reads the course list from the sdcard only, and returns null if it is missing.
	 */
	public static InputStream getClassesManagerIs() {
		FileInputStream fos = null;
		try {
			fos = new FileInputStream(CLASS_MANAGER_PATH);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fos;
	}

	/**
	 * Reads the download list from the sdcard only, and returns null if it is missing.
	 */
	public static InputStream getClassesDownLoadIs() {
		FileInputStream fos = null;
		try {
			fos = new FileInputStream(SESSION_DOWNLOAD_PATH_FILE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return fos;
	}
	/**
	 * Returns <locale music path><name>.am. The locale string, for example "en_US", goes to
	 * PathManager, and the shared MUSIC_ROOT_PATH is overwritten as a side effect.
	 */
	public static String getActMediaplayerPath(String name){
		String LanguageTag = Locale.getDefault().toString();
		PathManager PM = new PathManager(LanguageTag); 
		MUSIC_ROOT_PATH = PM.MusicPath;
		Log.v("null", MUSIC_ROOT_PATH+name+".am");
		return MUSIC_ROOT_PATH+name+".am";
	}
	/**
	 * Gives the same result as getActMediaplayerPath, without the log line.
	 */
	public static String getActEndMediaPlayerPath(String name){
		String LanguageTag = Locale.getDefault().toString();
		PathManager PM = new PathManager(LanguageTag); 
		MUSIC_ROOT_PATH = PM.MusicPath;
		return MUSIC_ROOT_PATH+name+".am";
	}
	public static String getMusicPath(String name){
		// Builds an asset-relative path with suffix ".music", ignoring both the locale and
		// dirIsSdcard.
		String path=filesystem+"/musics/"+name+".music";
		Log.d("musicPath", path);
		return path;
	}

}
