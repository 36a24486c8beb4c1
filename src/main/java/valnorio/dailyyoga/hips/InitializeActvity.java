/*
 * Makes sure the yoga content is on external storage before the app proper starts. onCreate starts
 * a thread that deletes an old content folder, builds the screen, and forwards to HomeActvity if
 * the unpacked "My Yoga" folder already exists. A click on the control button runs download() on a
 * new worker thread. DownloadHelp writes the archive and reports progress through the static
 * outHandler, which updates the text and launches unZip once every byte has arrived. While a
 * download runs, a connectivity receiver resets the screen to a retry state when no network is
 * connected, and staticData.conntentNet carries that flag between them.
 */
package valnorio.dailyyoga.hips;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Locale;

public class InitializeActvity extends Activity implements View.OnClickListener,
		Runnable {
	static TextView initializeInfoTexView;
	Handler showDailogHandler;
	Button userControlButton;
	Button exitButton;
	thread t;

	DownloadState currentState = DownloadState.INITIALIZE;

	/**
	 * Each value selects a button and text layout in setCurrentState; only DOWNLOAD disables the
	 * control button.
	 */
	enum DownloadState {
		INITIALIZE, DOWNLOAD, SDCARDERRO, NETERRO 
	}

	DownLoadItem downLoadItem;
	Handler handler = new Handler();

	private void initializeWidget() {
		initializeInfoTexView = (TextView) findViewById(R.id.initialize_info);

		userControlButton = (Button) findViewById(R.id.userControl);
		exitButton = (Button) findViewById(R.id.exit);
		userControlButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}

	/**
	 * Set by the unzip thread. From then on the finish() override does nothing, so the exit button
	 * cannot end the process while files are being unpacked.
	 */
	boolean isUnzip = false;

	/**
	 * Forwards to HomeActvity when the unpacked folder exists; otherwise deletes any archive left
	 * by an earlier attempt before a new download can start.
	 */
	private void detectionFile() {
		String LanguageTag = Locale.getDefault().toString();
		PathManager PM = new PathManager(LanguageTag);
		File file = new File(PM.FilePath + "My Yoga");
		if (file.exists()) {
			Intent in = new Intent();
			in.setClass(InitializeActvity.this, HomeActvity.class);
			startActivity(in);
			// downLoadItem is still null here because initializeDownloadItem runs later in
			// onCreate, so the override skips the process kill and falls through to
			// super.finish().
			finish();
		} else {
			File zipFile = new File(PM.FilePath + "My+Yoga.zip");
			if (zipFile.exists()) {
				zipFile.delete();
			}

		}
	}

	/**
	 * Registers one static listener on DownLoadItem; each callback is reposted to the main-thread
	 * handler before it touches views.
	 */
	private void initializeDownloadItem() {
		downLoadItem = new DownLoadItem("achievement", "music");
		DownLoadItem.setDownLoadingListener(new DownLoadItem.DownLoadingListener() {

			public void downloading(String downlaodname, final int extr,
					final long progress, final long size) {
				handler.post(new Runnable() {
					public void run() {
						// extr codes: a network error, a storage error or a progress update. Any
						// other value is ignored.
						switch (extr) {
						case DownLoadItemPragrame.EXTR_FAILE_NET:
							setCurrentState(DownloadState.NETERRO);
							break;
						case DownLoadItemPragrame.EXTR_FAILE_SDCARDE:
							setCurrentState(DownloadState.SDCARDERRO);
							break;
						case DownLoadItemPragrame.EXTR_SUCC:
							// Example: progress 1048576 and size 5242880 show as 1,048,576 of
							// 5,242,880 Bytes after the download label.
							initializeInfoTexView
									.setText(getString(R.string.initialize_normall_download)
											+ numberTostring(progress)
											+ " "
											+ getString(R.string.of)
											+ " "
											+ numberTostring(size)
											+ " Bytes");
							break;
						}
					}
				});

			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Thread(this).start();
		// Window features must be requested before setContentView adds content, or Android throws.
		initWindowsStyle();
		setContentView(R.layout.initialize_layout);
		initializeWidget();
		detectionFile();
		// Created on the main thread, so runnables the worker posts through it run where views may
		// be changed.
		showDailogHandler = new Handler();
		setCurrentState(DownloadState.INITIALIZE);
		initializeDownloadItem();
	}

	/**
	 * @param downloadState
	 */
	protected void setCurrentState(DownloadState downloadState) {
		// INITIALIZE leaves the message text untouched; both error states re-enable the control
		// button as a retry.
		currentState = downloadState;
		switch (currentState) {
		case DOWNLOAD:
			initializeInfoTexView.setText(R.string.initialize_normall_download);
			userControlButton.setText(R.string.downloading);
			userControlButton.setEnabled(false);
			break;
		case INITIALIZE:
			userControlButton.setEnabled(true);
			userControlButton.setText(R.string.download);
			exitButton.setEnabled(true);
			exitButton.setText(R.string.exit);
			break;
		case NETERRO:
			userControlButton.setEnabled(true);
			userControlButton.setText(R.string.retry);
			initializeInfoTexView.setText(R.string.initialize_error_net);
			break;
		case SDCARDERRO:
			userControlButton.setEnabled(true);
			userControlButton.setText(R.string.retry);
			initializeInfoTexView.setText(R.string.initialize_error_sdcard);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Every click starts a new worker thread. The DOWNLOAD state disables the button, so a
		// second run can only start after an error or retry re-enables it. A lost connection
		// cleared the network flag; the new attempt starts with it set.
		if (v == userControlButton) {
			staticData.conntentNet = true;
			downLoadItem.setRedowmLoad();
			t = new thread();
			t.start();
			// The worker's error runnables are posted to the main queue and so run after this
			// call; an early failure therefore overwrites DOWNLOAD rather than being hidden by it.
			setCurrentState(DownloadState.DOWNLOAD);
		} else if (v == exitButton) {

			finish();
		}

	}

	String FilePath;
	String fileName;
	String HttpUrl;
	static SharedPreferences netMusic;
	SharedPreferences musicshar;
	DownloadHelp dlHelp;

	/**
	 * Runs on worker thread t. It resolves paths for the current locale and stops with a retry
	 * message if storage is not writable. It downloads only when the local file is shorter than
	 * the stored remote size. A 200 or 206 response queues showdownloadDialog and then blocks in
	 * writeStreamToFile; any other code except 416 leaves a retry message.
	 */
	private void download() {
		netMusic = InitializeActvity.this.getSharedPreferences("netMusic",
				MODE_PRIVATE);
		String LanguageTag = Locale.getDefault().toString();
		Log.v("language", LanguageTag);
		PathManager PM = new PathManager(LanguageTag);
		if (PM.FileName != null) {
			FilePath = PM.FilePath;
			fileName = PM.FileName + ".zip";
			HttpUrl = PM.HttpURL;
			dlHelp = new DownloadHelp(fileName, FilePath, HttpUrl);
			dlHelp.netMusic = netMusic;

			if (!FileTool.isSdCardAvailableWrite()) {
				showDailogHandler.post(new Runnable() {
					public void run() {
						initializeInfoTexView.setText(getResources().getString(
								R.string.N0_SDcard_title));
						userControlButton.setEnabled(true);
						userControlButton.setText(getResources().getString(
								R.string.Retry));
						t.interrupt();
					}

				});

				return;
			}
			if (fileName != null) {
				// With no size saved under this key the default 1,000,000,000 applies, so a local
				// file of any realistic length counts as unfinished.
				float netMusicSize = netMusic.getFloat("IntenetSize" + fileName, 1000000000);
				Log.v("net",
						dlHelp.getConnectHttpState(HttpUrl) + "..........."
								+ netMusicSize);
				if (dlHelp.file.length() < netMusicSize) {
					Log.v("net", dlHelp.getConnectHttpState(HttpUrl) + "......");
					// 416 is HTTP Range Not Satisfiable; for it no message is posted and the
					// thread simply ends.
					if (dlHelp.getConnectHttpState(HttpUrl) != 416) {
						if (dlHelp.getConnectHttpState(HttpUrl) == HttpURLConnection.HTTP_PARTIAL
								|| dlHelp.getConnectHttpState(HttpUrl) == HttpURLConnection.HTTP_OK) {
							// Queued on the main thread with no delay: showdownloadDialog builds
							// the receiver and outHandler there, while this worker goes straight
							// on to write the stream.
							showDailogHandler.postDelayed(new Runnable() {
								public void run() {

									Log.v("net", "in the showDailogHandler");
									showdownloadDialog();
								}
							}, 0);
							dlHelp.writeStreamToFile();
						} else {
							showDailogHandler.post(new Runnable() {
								public void run() {
									initializeInfoTexView.setText(getResources()
											.getString(R.string.click_Retry));
									userControlButton.setEnabled(true);
									userControlButton.setText(getResources()
											.getString(R.string.Retry));
									t.interrupt();
								}

							});
						}
					}
				}
			}

		}
	}

	BroadcastReceiver connetbroad;

	public void rigert() {
		IntentFilter in = new IntentFilter();
		in.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connetbroad, in);
	}

	/**
	 * Android throws if a receiver is unregistered without a matching earlier registration.
	 */
	public void unrigert() {

		unregisterReceiver(connetbroad);
	}

	/**
	 * Sets up progress tracking rather than a dialog. The receiver turns the screen to retry when
	 * neither mobile nor Wi-Fi is connected. outHandler is handed to DownloadHelp to report
	 * progress.
	 */
	public void showdownloadDialog() {
		connetbroad = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager conManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiworkInfo = conManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				if ((networkInfo == null || !networkInfo.isConnected())
						&& (wifiworkInfo == null || !wifiworkInfo.isConnected())) {
					// The receiver unregisters itself on loss, so a later retry that reaches
					// showdownloadDialog registers a fresh one.
					staticData.conntentNet = false;
					unrigert();
					Log.v("net", "网络断开");
					initializeInfoTexView
							.setText(getResources().getString(R.string.click_Retry));
					userControlButton.setEnabled(true);
					userControlButton.setText(getResources().getString(R.string.Retry));
					t.interrupt();
				} else {
					Log.v("net", "网络连接");
					staticData.conntentNet = true;
				}
			}
		};

		rigert();
		outHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// arg1 carries the total size and arg2 the bytes received so far.
				long x = msg.arg1;
				long y = msg.arg2;

				// Within the last 5000 bytes the text switches to the uncompressing message and
				// exit is disabled: for a total of 20,000,000, a count of 19,996,000 already shows
				// it.
				if (!staticData.conntentNet) {

					initializeInfoTexView.setText(getResources().getString(
							R.string.click_Retry));
				} else if (y > x - 5000) {

					initializeInfoTexView.setText(getResources().getString(
							R.string.Uncompressing));
					exitButton.setEnabled(false);
				} else {

					initializeInfoTexView
							.setText(getString(R.string.downloading)
									+ numberTostring(y) + " "
									+ getString(R.string.of) + " "
									+ numberTostring(x) + " Bytes");
				}

				// Once the count reaches the total, the archive is unpacked on its own thread and
				// the receiver is removed.
				if (y >= x) {

					unZip(FilePath + fileName, FilePath, initializeInfoTexView,
							InitializeActvity.this);
					unrigert();
				}
			}
		};
		dlHelp.outHandler = outHandler;
	}

	/**
	 * 解压zip文件
	 * 
	 * @param sZipPathFile
	 * @param sDestPath
	 */
	private void unZip(final String sZipPathFile, final String sDestPath,
			TextView updateView, final Activity activity) {
		// initialize() stores the arguments and returns the thread itself, so creation and setup
		// fit one expression; the activity is read from the enclosing final parameter.
		Thread unZipThread = new Thread() {
			String msZipPathFile;
			String msDestPath;
			TextView mUpdateView;

			Thread initialize(String sZipPathFile, String sDestPath,
					TextView updateView, Activity activity) {
				this.msZipPathFile = sZipPathFile;
				this.msDestPath = sDestPath;
				this.mUpdateView = updateView;
				return this;
			}

			public void run() {
				isUnzip = true;
				UnzipFile.zipToFile(msZipPathFile, msDestPath, mUpdateView,
						activity);
				File unzipFile = new File(msZipPathFile);
				unzipFile.delete();
				Intent in = new Intent();
				in.setClass(InitializeActvity.this, HomeActvity.class);
				InitializeActvity.this.startActivity(in);
				// super.finish() bypasses the override, which would do nothing now that isUnzip is
				// true.
				InitializeActvity.super.finish();
			}

		}.initialize(sZipPathFile, sDestPath, updateView, activity);
		unZipThread.start();

	}

	private void initWindowsStyle() {
		// To hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// To hide the statusBar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static Handler outHandler;

	/**
	 * Inserts a comma every three digits from the right: 1234567 has 7 digits, so commas go in at
	 * index 4 and then 1, giving 1,234,567.
	 */
	private String numberTostring(long number) {
		StringBuffer buffer = new StringBuffer(number + "");
		int size = buffer.length();
		for (int i = size - 3; i > 0; i -= 3) {
			buffer.insert(i, ",");
		}
		return buffer.toString();
	}

	/**
	 * If no unzip is running and downLoadItem exists, this interrupts the download and ends the
	 * whole process. super.finish() is reached only while downLoadItem is null. During unzipping
	 * the call does nothing.
	 */
	public void finish() {
		if (!isUnzip) {
			if (downLoadItem != null) {
				downLoadItem.interrupt();
				// 结束整个进程
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}

			super.finish();
		}
	}

	/**
	 * Worker for one download attempt; onClick makes a new one each time and keeps it in t so the
	 * retry paths can interrupt it.
	 */
	class thread extends Thread {
		public void run() {
			download();
		}

	}

	@Override
	public void run() {
		String oldFilePath = "/sdcard/hipsAcssets";
		File deletFile = new File(oldFilePath);

		deleteFiles(deletFile);
	}

	/**
	 * Depth-first delete: files go first, subfolders recurse, and a folder is deleted last once
	 * emptied; a missing path returns at once.
	 */
	public void deleteFiles(File deleteFile) {

		if (!deleteFile.exists())
			return;

		// 如果是目录的话
		if (deleteFile.isDirectory()) {

			// 获取该目录下的所有文件和文件夹，存为数组
			File[] files = deleteFile.listFiles();

			for (File file : files) {
				// 如果是文件的话直接删除
				if (!file.isDirectory()) {

					boolean isDelete = file.delete();

					System.out.println(file.getAbsoluteFile() + "文件删除结果>>"
							+ isDelete);

				}
				// 如果是文件夹的话，递归删除文件夹
				else {

					deleteFiles(file);
				}
			}

			// 此时已经是空文件夹，直接删除
			boolean isDelete = deleteFile.delete();
			System.out.println(deleteFile.getAbsoluteFile() + "文件夹删除结果>>"
					+ isDelete);

		}

		// 如果不是目录说明是文件，直接删除
		else {

			deleteFile.delete();
		}
	}
}
