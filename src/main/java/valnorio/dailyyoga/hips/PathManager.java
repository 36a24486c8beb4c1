/*
 * Works out, per locale, the download URL, archive name, storage folder and music folder. The
 * constructor's order matters: getnetMusicUrl sets MusicFileName and FilePath is assigned before
 * getMusicPath reads both.
 */
package valnorio.dailyyoga.hips;

import android.os.Environment;
import android.util.Log;

public class PathManager {
		String HttpURL = "";
		String MusicPath = "";
		String FileName = null;
		String FilePath = "";
		String MusicFileName = "";
		/**
		 * Where the content archive is fetched from; the start and the tests point it at the
		 * content server stand-in.
		 */
		public static String urlRootPath = "https://files.example/resources/";

		public static void setUrlRootPath(String urlPath) {
			urlRootPath = urlPath;
		}
		PathManager(String Languagetag){
			 HttpURL = getnetMusicUrl(Languagetag);
			 FileName = getFileName (HttpURL);
             FilePath = Environment.getExternalStorageDirectory()+ "/.hipsAcssets/";
			 MusicPath = getMusicPath();
		}
		public String getMusicPath(){
			MusicPath =  FilePath+"My Yoga/"+MusicFileName+"/";
			return MusicPath;
		}
		public String getnetMusicUrl(String Languagetag){
			Log.v("net",Languagetag+"");
			// Only the first two characters decide: zh_CN picks CH-language, anything else
			// EN-language; the URL is the same either way.
			if(Languagetag.substring(0, 2).equals("zh")) {
				MusicFileName ="CH-language";
			} else{
				MusicFileName ="EN-language";
			}
			HttpURL = urlRootPath + "My+Yoga.zip";
			return HttpURL;
		}
		public static String getFileName(String Url){
			String FileName = null;
			Log.v("net",Url+"-----");
			if (Url!="" && Url!=null){
				int n = Url.lastIndexOf("/");
				int m = Url.lastIndexOf(".");
				// For a URL ending in /My+Yoga.zip the name is My+Yoga.
				FileName = Url.substring(n + 1,m);
			}
			return FileName;
		}
}
