/*
 * Downloads one asset over HTTP into local storage, resuming after whatever bytes the local file
 * already holds. The format (icon, music, des or prew) picks the folder under rootPath and under
 * urlRootPath, and the name plus the format as extension picks the file. run() opens the local
 * file and requests the rest with a Range header, retrying a refused request up to four times. It
 * then appends the body, reporting through the per-item PrepareListener and CompleteListener and
 * through one static DownLoadingListener shared by every item. interrupt() clears the volatile
 * isRunning flag, which run() checks between steps and after every chunk.
 */
package valnorio.dailyyoga.hips;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownLoadItem implements Runnable {
	public static final String TAG = "DownLoadItem";
	/**
	 * name and fomat together fix the local file, the URL and the "name.fomat" label passed as the
	 * first argument of every listener call.
	 */
	String name;
	// des|music|icon等
	String fomat;
	/**
	 * Holds the current request. run() replaces it on each retry, and interrupt() disconnects it
	 * through this field from another thread.
	 */
	HttpURLConnection httpURLConnection;
	/**
	 * Holds the HTTP status of the latest attempt, set by setHttpDownLoadStart. run() reads it
	 * after the retry loop to tell a 416 from a 206.
	 */
	int responseCode = -1;
	/**
	 * Cleared by interrupt() or by an interrupted sleep in run(). It is volatile so that the
	 * download thread sees a clear made on another thread.
	 */
	volatile boolean isRunning = true;
	/**
	 * Shared by all items. getUrlPath appends the folder straight after it, so the value needs its
	 * trailing slash, and setUrlRootPath changes it for every item that builds its URL afterwards.
	 */
	public static String urlRootPath = "https://assets.example/02/";

	/**
	 * The local counterpart of urlRootPath, also shared by all items and joined the same way.
	 */
	public static String rootPath = "/sdcard/.brainwaves-tus/";

	public static void setUrlRootPath(String urlPath) {

		urlRootPath = urlPath;

	}

	/**
	 * state is a DownLoadItemPragrame code. curSize and enenSize are the bytes held so far and the
	 * expected total, or -1 when not known.
	 */
	public static interface DownLoadingListener {
		void downloading(String name, int state, long curSize, long enenSize);
	}

	public static interface PrepareListener {
		void prepare(String name, int state, long curSize, long enenSize);
	}

	public static interface CompleteListener {
		void complete(String name, int state, long curSize, long enenSize);
	}

	public DownLoadItem(String name, String fomat) {
		this.name = name;
		this.fomat = fomat;
	}

	private PrepareListener prepareListener;

	public void setPrepareListener(PrepareListener prepareListener) {
		this.prepareListener = prepareListener;
	}

	private CompleteListener completeListener;

	public void setCompleteListener(CompleteListener completeListener) {
		Log.d(TAG, this.getTaskName() + ">>" + "\ufffd\ufffd\ufffd\u00fd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		this.completeListener = completeListener;
	}

	/**
	 * A single static listener serves all items, so setting it replaces the previous one for every
	 * download. It is the only listener told about each chunk.
	 */
	private static DownLoadingListener downLoadingListener;

	public static void setDownLoadingListener(
			DownLoadingListener downLoadingListener) {
		DownLoadItem.downLoadingListener = downLoadingListener;
	}

	public static DownLoadingListener getDownLoadingListener() {
		return downLoadingListener;
	}

	/**
	 * For name "rain" and fomat "music" this gives rootPath + "music/rain.music".
	 */
	public String getPath() {
		String subPath = null;
		if (fomat.equals("icon")) {
			subPath = "icon/" + name + ".icon";
		} else if (fomat.equals("music")) {
			subPath = "music/" + name + ".music";
		} else if (fomat.equals("des")) {
			subPath = "des/" + name + ".des";
		} else if (fomat.equals("prew")) {
			subPath = "prew/" + name + ".prew";
		} else
			assert subPath != null : "subPath=null";
		return rootPath + subPath;
	}

	public String getDirPath() {
		String subPath = null;
		if (fomat.equals("icon")) {
			subPath = "icon/";
		} else if (fomat.equals("music")) {
			subPath = "music/";
		} else if (fomat.equals("des")) {
			subPath = "des/";
		} else if (fomat.equals("prew")) {
			subPath = "prew/";
		}
		return rootPath + subPath;
	}

	/**
	 * getDirPath() + getSubPath() gives the same path as getPath(), and getSaveFile builds the
	 * file from those two parts.
	 */
	public String getSubPath() {
		String subPath = null;

		if (fomat.equals("icon")) {
			subPath = name + ".icon";
		} else if (fomat.equals("music")) {
			subPath = name + ".music";

		} else if (fomat.equals("des")) {
			subPath = name + ".des";

		} else if (fomat.equals("prew")) {
			subPath = name + ".prew";
		} else
			assert subPath != null : "subPath=null";
		return subPath;
	}

	/**
	 * Mirrors getPath on the server side: name "rain" with fomat "icon" gives urlRootPath +
	 * "icon/rain.icon".
	 */
	public String getUrlPath() {
		String subUrl = null;

		if (fomat.equals("icon")) {
			subUrl = "icon/" + name + ".icon";
		} else if (fomat.equals("music")) {
			subUrl = "music/" + name + ".music";
		} else if (fomat.equals("des")) {
			subUrl = "des/" + name + ".des";
		} else if (fomat.equals("prew")) {
			subUrl = "prew/" + name + ".prew";
		} else
			assert subUrl != null : "subUrl=null";
		return urlRootPath + subUrl;
	}

	/**
	 * The bytes already on disk, which is also the offset the next run resumes from. A file that
	 * can't be opened throws IOException.
	 */
	public long getProgress() throws IOException {
		// getSaveFile creates the folder and an empty file when they are absent. So an item that
		// never ran returns 0 and leaves a zero-length file behind.
		RandomAccessFile sf = getSaveFile();
		if (sf == null)
			throw new IOException(getPath());
		try {
			return sf.length();
		} finally {
			sf.close();
		}
	}

	/**
	 * Returns the file length, or -1 when no file was opened or its length can't be read; in that
	 * second case the file is closed here. run() treats -1 as a reason to stop.
	 */
	private long getStartOffset(RandomAccessFile sf) {
		long offset = -1;

		if (sf != null) {
			try {
				offset = sf.length();

			} catch (IOException e) {
				e.printStackTrace();
				try {
					sf.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		}
		return offset;
	}

	/**
	 * A malformed address yields null, which run() reports as DOWN_STATE_NOT_ENBLE.
	 */
	private URL getUrl() {
		String ur = getUrlPath();
		Log.d(TAG, "getUr=" + ur);
		URL url = null;
		try {
			url = new URL(ur);
		} catch (MalformedURLException e) {
			e.printStackTrace();

		}
		return url;
	}

	// 断点请求
	private HttpURLConnection getConnection(URL url) {

		// openConnection does not reach the server yet; the request goes out in
		// setHttpDownLoadStart. An IOException here returns null.
		HttpURLConnection conn = null;

		try {

			conn = (HttpURLConnection) url.openConnection();
			Log.d(TAG, "\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\u0279\ufffd" + this.name + "." + this.fomat);
		} catch (IOException e) {

		}
		return conn;

	}

	/**
	 * Sends the ranged GET and sorts the outcome: 1 for 206 or 416, 0 for any other status, and 2
	 * when the request throws IOException, for instance on the 5 s connect timeout. With 1000
	 * bytes on disk the header reads "bytes=1000-". A plain 200 counts as 0, so a server that
	 * ignores Range is retried and then given up on.
	 */
	private int setHttpDownLoadStart(long start,
			HttpURLConnection httpURLConnection, RandomAccessFile sf) {
		int state = -1;
		try {
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setConnectTimeout(5 * 1000);
			httpURLConnection.setAllowUserInteraction(true);
			// start是开始的数量：
			httpURLConnection.setRequestProperty("Range", "bytes=" + start
					+ "-");
			// getResponseCode is the call that actually sends the request and waits for the
			// status.
			responseCode = httpURLConnection.getResponseCode();
			Log.d(TAG, this.getDataName() + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdl\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd responseCode="
					+ responseCode);

			if ((responseCode != -1)
					&& (responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == 416)) {
				state = 1;
				// start equals the file length, so seeking there makes the following writes append
				// after the bytes already kept.
				sf.seek(start);
			} else {
				state = 0;
			}
		} catch (IOException ie) {
			state = 2;

		}

		return state;
	}

	public String getDataName() {

		return this.name + "." + fomat;
	}

	@Override
	public void run() {
		// The file is created, with its folders, if needed. It is null when that fails, and
		// getStartOffset turns null into -1.
		RandomAccessFile singleInstenceFile = getSaveFile();
		Log.d(TAG, this.getTaskName() + "1\ufffd\ufffd\u0221\ufffd\u03f5\ufffd\ufffd\ufffd\u013f\ufffd\u02bc\u03bb\ufffd\ufffd");

		long startOffset = getStartOffset(singleInstenceFile);

		// With no usable file, prepare and downloading get DOWN_STATE_START with -1 sizes, and run
		// ends without calling completeListener.
		if (startOffset == -1) {

			if (prepareListener != null) {
				prepareListener.prepare(this.name + "." + fomat,
						DownLoadItemPragrame.DOWN_STATE_START, -1, -1);
			}
			if (DownLoadItem.downLoadingListener != null) {
				DownLoadItem.downLoadingListener.downloading(this.name + "."
						+ fomat, DownLoadItemPragrame.DOWN_STATE_START, -1, -1);

			}
			return;

		} else {

			Log.d(TAG, this.getTaskName() + "1\ufffd\ufffd\u0221\ufffd\u03f5\ufffd\ufffd\ufffd\u013f\ufffd\u02bc\u03bb\ufffd\ufffd=\ufffd\u0279\ufffd");

		}

		Log.d(TAG, this.getTaskName() + " 2 \ufffd\ufffd\ufffdurl");
		URL url = getUrl();
		if (url == null) {
			if (prepareListener != null) {
				prepareListener.prepare(this.name + "." + fomat,
						DownLoadItemPragrame.DOWN_STATE_NOT_ENBLE, -1, -1);
			}
			if (DownLoadItem.downLoadingListener != null) {
				DownLoadItem.downLoadingListener.downloading(this.name + "."
						+ fomat, DownLoadItemPragrame.DOWN_STATE_NOT_ENBLE, -1, -1);

			}
			try {
				singleInstenceFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		} else
			Log.d(TAG, this.getTaskName() + " 2 \ufffd\ufffd\ufffdurl=\ufffd\u0279\ufffd");

		Log.d(TAG, this.getTaskName() + " 3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdl\ufffd\ufffd");
		httpURLConnection = getConnection(url);
		if (httpURLConnection == null) {
			if (prepareListener != null) {
				prepareListener.prepare(this.name + "." + fomat,
						DownLoadItemPragrame.DOWN_STATE_NOT_ENBLE, -1, -1);
			}
			if (DownLoadItem.downLoadingListener != null) {
				DownLoadItem.downLoadingListener.downloading(this.name + "."
						+ fomat, DownLoadItemPragrame.DOWN_STATE_NOT_ENBLE, -1, -1);
			}
			try {
				singleInstenceFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return;

		}

		// The first attempt happens here, before the loop; the loop only inspects its state and
		// retries.
		int state = setHttpDownLoadStart(startOffset, httpURLConnection,
				singleInstenceFile);
		// There are at most 5 attempts: the first plus 4 retries spaced 3 s apart, so up to 12 s
		// of sleeping. The loop also gives up as soon as interrupt() has been called.
		for (int n = 0; n < 5; n++) {

			Log.d(TAG, this.getTaskName() + ">>" + n + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd state=" + state);

			// Leaves the loop with httpURLConnection still open on the accepted response, which
			// the code below reads.
			if ((state == 1)) {
				break;
			}
			httpURLConnection.disconnect();
			// State 2 (IOException) gives up at once instead of retrying, and so does an
			// interrupted item, which reports EXTR_INTERRUPT.
			if (n == 4 || state == 2 || !isRunning) {

				Log.d(TAG, this.getTaskName() + ">>" + n + "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd state="
						+ state + ">>\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
				try {
					singleInstenceFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				int extr = isRunning ? DownLoadItemPragrame.DOWN_STATE_NOT_ENBLE
						: DownLoadItemPragrame.EXTR_INTERRUPT;
				if (prepareListener != null) {
					prepareListener.prepare(this.name + "." + fomat, extr, -1, -1);
				}
				if (DownLoadItem.downLoadingListener != null) {
					DownLoadItem.downLoadingListener.downloading(this.name + "."
							+ fomat, extr, -1, -1);

				}
				return;

			}

			try {
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupted thread stops the item, as interrupt() does.
				isRunning = false;
			}
			// Opens a fresh connection for each attempt, because an HttpURLConnection carries a
			// single request and this one was just disconnected.
			httpURLConnection = getConnection(url);
			state = setHttpDownLoadStart(startOffset, httpURLConnection,
					singleInstenceFile);

		}

		// For a 206 this is the size of the remaining range, not of the whole file. It is -1 when
		// the server sends no length.
		long contentLength = httpURLConnection.getContentLength();
		// A resumed request answered 416, or with no Content-Length, is treated as already
		// complete, whatever page a 416 carries. startOffset is reported as both the progress and
		// the total.
		if (startOffset != 0 && (contentLength == -1 || responseCode == 416)) {
			Log.d(TAG, this.getTaskName() + " 4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd=\ufffd\u0279\ufffd>>\ufffd\ufffd\ufffd\u03bb\ufffd\ufffd== "
					+ startOffset);

			Log.d(TAG, this.getTaskName() + " \ufffd\u03f4\ufffd\ufffd\u047e\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0279\ufffd\ufffd\ufffd\ufffd\ufffd");
			try {
				singleInstenceFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (prepareListener != null) {
				prepareListener.prepare(this.name + "." + fomat,
						DownLoadItemPragrame.EXTR_SUCC, startOffset,
						startOffset);
			}
			if (DownLoadItem.downLoadingListener != null) {
				DownLoadItem.downLoadingListener.downloading(this.name + "."
						+ fomat, DownLoadItemPragrame.EXTR_SUCC, startOffset,
						startOffset);

			}
			if (completeListener != null) {
				Log.d(TAG, this.getTaskName() + " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04ff\ufffd");
				completeListener.complete(this.name + "." + fomat,
						DownLoadItemPragrame.EXTR_SUCC, startOffset,
						startOffset);

			}
			httpURLConnection.disconnect();
			return;
		} else {
			Log.d(TAG, this.getTaskName() + " 4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd=\ufffd\u0279\ufffd>>\ufffd\ufffd\ufffd\u03bb\ufffd\ufffd== "
					+ startOffset);

		}

		// Turns the remaining length into the full file size, on the same scale as startOffset.
		// With 1000 bytes on disk and a 206 of 4000 bytes, the total is 5000. A fresh download
		// with no length stays at -1.
		contentLength += startOffset;

		Log.d(TAG, this.getTaskName() + "  5\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\ufffd");
		InputStream inputStream = null;
		try {
			inputStream = httpURLConnection.getInputStream();
		} catch (IOException e) {
			if (prepareListener != null) {
				prepareListener.prepare(this.name + "." + fomat,
						DownLoadItemPragrame.DOWN_STATE_NOT_ENBLE, -1, -1);
			}
			if (DownLoadItem.downLoadingListener != null) {
				DownLoadItem.downLoadingListener.downloading(this.name + "."
						+ fomat, DownLoadItemPragrame.DOWN_STATE_NOT_ENBLE, -1, -1);

			}
			httpURLConnection.disconnect();
			try {
				singleInstenceFile.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
		// prepareListener hears, once and here only, that data is about to flow, with the starting
		// offset and the total.
		if (prepareListener != null) {
			prepareListener.prepare(this.name + "." + fomat,
					DownLoadItemPragrame.EXTR_SUCC, startOffset, contentLength);
		}
		if (DownLoadItem.downLoadingListener != null) {
			DownLoadItem.downLoadingListener.downloading(this.name + "."
					+ fomat, DownLoadItemPragrame.EXTR_SUCC, startOffset,
					contentLength);

		}

		// Each read of up to 1024 bytes is written and reported on its own.
		byte[] buff = new byte[1024];
		int len;
		Log.d(TAG, this.getTaskName() + "  5\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\u0633\u0279\ufffd");
		try {
			while ((len = inputStream.read(buff)) != -1) {

				// The chunk just read is still written before closing, so the next run resumes
				// after it; startOffset is not advanced for that chunk.
				if (!isRunning) {
					singleInstenceFile.write(buff, 0, len);
					singleInstenceFile.close();
					httpURLConnection.disconnect();

					inputStream.close();
					if (DownLoadItem.downLoadingListener != null) {
						DownLoadItem.downLoadingListener
								.downloading(this.name + "." + fomat,
										DownLoadItemPragrame.EXTR_INTERRUPT,
										startOffset, contentLength);

					}

					if (completeListener != null)
						completeListener.complete(this.name + "." + fomat,
								DownLoadItemPragrame.EXTR_INTERRUPT, startOffset,
								contentLength);
					return;

				}

				// From here on, startOffset is the running count of bytes in the file, reported as
				// curSize.
				startOffset += len;
				singleInstenceFile.write(buff, 0, len);
				if (downLoadingListener != null) {
					downLoadingListener.downloading(this.name + "." + fomat,
							DownLoadItemPragrame.EXTR_SUCC, startOffset,
							contentLength);
				}

			}

		} catch (Exception e1) {

			e1.printStackTrace();
			// Bytes written so far stay in the file, so the next run resumes after them. A read
			// that interrupt() broke off reports EXTR_INTERRUPT.
			httpURLConnection.disconnect();
			try {
				singleInstenceFile.close();
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			int extr = isRunning ? DownLoadItemPragrame.DOWN_STATE_NOT_ENBLE
					: DownLoadItemPragrame.EXTR_INTERRUPT;
			if (completeListener != null) {
				completeListener.complete(this.name + "." + fomat, extr,
						startOffset, contentLength);
			}
			if (DownLoadItem.downLoadingListener != null) {
				DownLoadItem.downLoadingListener.downloading(this.name + "."
						+ fomat, extr, startOffset, contentLength);
			}
			return;

		}
		// The end of the stream was reached normally.
		httpURLConnection.disconnect();
		try {
			singleInstenceFile.close();
			inputStream.close();
		} catch (IOException e) {
			// A failure to close is reported only to completeListener, as DOWN_STATE_NOT_ENBLE.
			if (completeListener != null) {

				completeListener.complete(this.name + "." + fomat,
						DownLoadItemPragrame.DOWN_STATE_NOT_ENBLE, startOffset,
						contentLength);

			}
			return;
		}
		// On a normal finish the static listener gets no final call; only completeListener learns
		// the result.
		if (completeListener != null) {
			Log.d(TAG, this.getTaskName() + " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04ff\ufffd");
			// A clear that lands after the last read still reports EXTR_INTERRUPT, although every
			// byte was written.
			if (isRunning)
				completeListener.complete(this.name + "." + fomat,
						DownLoadItemPragrame.EXTR_SUCC, startOffset,
						contentLength);
			else
				completeListener.complete(this.name + "." + fomat,
						DownLoadItemPragrame.EXTR_INTERRUPT, startOffset,
						contentLength);

		}
		Log.d(TAG, this.getTaskName() + " 7\ufffd\ufffd\ufffd\u063d\ufffd\ufffd\ufffd \u0532\ufffd\ufffd\u0279\ufffd");

	}

	/**
	 * "rwd" mode writes each change to the file's content to storage before the write returns. Any
	 * exception while creating or opening the file yields null. The caller owns the returned
	 * handle and must close it.
	 */
	private RandomAccessFile getSaveFile() {

		File file = new File(getDirPath());
		if (!file.exists()) {

            file.mkdirs();
		}

		RandomAccessFile sf = null;


		try {
			file = new File(file, this.getSubPath());
			if(!file.exists())
			file.createNewFile();
			sf = new RandomAccessFile(file, "rwd");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("error","\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\u02a7\ufffd\ufffd");
		}

		return sf;

	}

	/**
	 * Deletes the saved file, so the next run() finds an empty one and requests from byte 0.
	 * Whether the delete worked is only logged.
	 */
	public void setRedowmLoad() {
		File file = new File(getDirPath());
		if (!file.exists())
			file.mkdirs();
		File temp = new File(file, this.getSubPath());

		if (temp.exists()) {
			DebugTool.debug("DownLoadItem", temp.getAbsolutePath()
					+ ">>\ufffd\ufffd\u04aa\u027e\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\u0421" + temp.length());
			boolean b = temp.delete();
			if (b)
				DebugTool.debug("DownLoadItem", temp.getAbsolutePath() + ">>\u027e\ufffd\ufffd\u0279\ufffd");
			else
				DebugTool.debug("DownLoadItem", temp.getAbsolutePath() + ">>\u027e\ufffd\ufffd\u02a7\ufffd\ufffd");

		}else
		{
			DebugTool.debug("DownLoadItem", "\u04aa\u027e\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06a1\ufffd>>"+temp.getAbsolutePath());
			
		}

	}

	public long getMaxSize() {

		return 0;
	}

	/**
	 * Clears isRunning first, then disconnects the current request so that a read blocked in run()
	 * can end. Exceptions are swallowed, which covers a call made before run() has opened a
	 * connection, while the field is still null.
	 */
	public void interrupt() {

		DebugTool.debug(TAG, this.getTaskName() + ">>>\ufffd\ufffd\ufffd\ufffd\ufffd");
		isRunning = false;
		try {
			httpURLConnection.disconnect();
		} catch (Exception e) {

		}
	}

	public boolean isInterrupted() {

		return !isRunning;
	}

	public String getfomat() {
		return this.fomat;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Gives the same string as getDataName, which is also the label passed to every listener.
	 */
	public String getTaskName() {
		return name + "." + fomat;
	}

}
