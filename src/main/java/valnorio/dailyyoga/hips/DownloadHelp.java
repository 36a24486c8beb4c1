package valnorio.dailyyoga.hips;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resumable download of HttpUrl into FilePath/FileName. The bytes already in the local file are
 * the resume offset. The file is created and opened in the constructor.
 */
public class DownloadHelp {
	HttpURLConnection httpConnection = null;
	RandomAccessFile Randomfile = null;
	String HttpUrl = "";
	String FileName, FilePath;
    long  IntenetSize;
	File file = null;
	/**
	 * The starting screen's store for the archive size, and the handler of its progress dialog
	 * (set once the dialog is shown).
	 */
    SharedPreferences netMusic;
	volatile Handler outHandler;

	public DownloadHelp(String fileName, String filePath, String httpUrl) {
		this.FileName = fileName;
		this.FilePath = filePath;
		this.HttpUrl = httpUrl;
		file = getFile(FilePath, FileName);
		Randomfile = getSaveFile(file);
		Log.v("net", "" + Randomfile);
	}

	// 获得本地文件,必要时新建目录和文件
	private File getFile(String filePath, String fileName) {
		File f = new File(filePath);
		// 如果目录不存在,则新建一个目录
		if (!f.exists()) {
			f.mkdirs();
		}
		// 接着新建文件
		try {
			f = new File(f, fileName);
			// 如果文件不存在,则新建一个文件
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("error", "\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\u02a7\ufffd\ufffd");
		}
		return f;
	}

	// 获得要保存的文件
	private RandomAccessFile getSaveFile(File file) {
		RandomAccessFile Randomfile = null;
		try {
			// Mode "rwd" writes file content through to storage on every write. Returns null if
			// the file cannot be opened.
			Randomfile = new RandomAccessFile(file, "rwd");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return Randomfile;
	}

	// 获得服务器链接的返回吗。
	public int getConnectHttpState(String strUrl) {
		// Stays 0 when the URL is malformed or the connection throws.
		int responsecode = 0;
		try {
			URL url = new URL(strUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setAllowUserInteraction(true);
			httpConnection.setRequestMethod("GET");
			httpConnection.setConnectTimeout(3000);
			if (file != null) {
				// Asks only for the bytes not yet saved. A local file of 2048 bytes sends
				// "bytes=2048-".
				httpConnection.setRequestProperty("Range", "bytes="
						+ (file.length()) + "-");
				Log.v("DownloadHelp", "file.length"+file.length());
			}
			responsecode = httpConnection.getResponseCode();
			Log.v("DownloadHelp", "responseCode"+responsecode);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return responsecode;
	}

	public BufferedInputStream getHttpInputStream() {
		try {
			if (getConnectHttpState(HttpUrl) == HttpURLConnection.HTTP_PARTIAL
					|| getConnectHttpState(HttpUrl) == HttpURLConnection.HTTP_OK
					&& getConnectHttpState(HttpUrl) != 416) {
				InputStream in = httpConnection.getInputStream();
				// A ranged (206) response's length covers only the remaining bytes, so the total
				// adds what is on disk: 8000 remaining + 2048 saved = 10048. A 200 ignores the
				// Range and sends the whole file, so it is written from the start. The total is
				// stored as a float under "IntenetSize" + FileName.
				long saved = httpConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? file
						.length() : 0;
				IntenetSize = httpConnection.getContentLength() + saved;
				netMusic.edit()
						.putFloat("IntenetSize" + FileName, IntenetSize)
						.commit();
				// Positions writes after the saved bytes (none for a 200) so new data appends.
				Randomfile.setLength(saved);
				Randomfile.seek(saved);
				return new BufferedInputStream(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Boolean writeStreamToFile() {
		Boolean flag = false;
		BufferedInputStream httStream = null;
		byte[] bytes = new byte[1024];
		int length = 0, downloadSize = 0, downSpeed = 0;
		long t0 = 0, t1 = 0;
		try {
			// Without a file to write to, nothing is fetched.
			if (Randomfile != null && (httStream = getHttpInputStream()) != null) {
				t0 = System.currentTimeMillis();
				while ((length = httStream.read(bytes)) != -1) {
					// Checked once per chunk of up to 1024 bytes. Clearing staticData.conntentNet
					// ends the loop and returns false.
					if(!staticData.conntentNet){
						return false;
					}
					Randomfile.write(bytes, 0, length);
					// 累计本周期内下载的字节数
					downloadSize = downloadSize + length;
					// The starting screen hands its handler in once its dialog is up on the main
					// thread, which may be after the first bytes came.
					while (outHandler == null) {
						Thread.sleep(10);
					}
					// 设置发送什么消息
					Message message=outHandler.obtainMessage();	
					// 设置传递消息
					message.arg1 = (int) IntenetSize;
					// The sizes are cast to int, so lengths above 2147483647 bytes wrap.
					message.arg2 = (int) file.length();
					Log.v("xxxx", "\ufffd\ufffd\ufffd\ufffding  !"+message.arg1+"      "+message.arg2);
					Log.v("oooo", Randomfile.length()+"");
					//下载速度
					t1 = System.currentTimeMillis();
					if (t1 - t0 > 3000) {
						t0 = System.currentTimeMillis();
						// KB/s over a window of about 3 s, with integer division: 307200 bytes /
						// 1024 / 3 = 100.
						downSpeed=downloadSize/1024/3;
						Log.v("DownloadHelp", "downSpeed"+downSpeed);
						downloadSize=0;
					}
					// Every message carries the last computed speed, which is 0 until the first
					// window closes.
					message.obj=downSpeed;
					message.sendToTarget();
				}
				// True only when the server's answer was read to its end.
				flag = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Closed on every way out, the cleared network flag and errors included.
			try {
				if (httStream != null) {
					httStream.close();
				}
				if (Randomfile != null) {
					Randomfile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
}
