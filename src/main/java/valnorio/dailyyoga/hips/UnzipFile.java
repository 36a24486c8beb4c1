/*
 * Extracts a zip archive into a folder and returns true only if no exception occurred. Files
 * ending in .png, .jpg and .ogg are saved as .ai, .af and .am, and each .am file begins with the
 * 200 bytes from getTmpDatas. A TextView shows each file name as it is written, and each extracted
 * .zip is extracted again into a folder named without the suffix.
 */
package valnorio.dailyyoga.hips;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 该类用于解压缩文件的操作
 */
public class UnzipFile {
	/**
	 * Being static, this one buffer is reused by every call, including the nested ones.
	 */
	private static byte[] zipBuffer = new byte[1024]; // 1K缓存

	public static boolean zipToFile(final String sZipPathFile,
			String sDestPath, final TextView textview,
			final Activity activity) {
		boolean bRet = false;
		try {
			FileInputStream fins = new FileInputStream(sZipPathFile);
			ZipInputStream zins = new ZipInputStream(fins);
			ZipEntry ze = null; // 每个ZipEntry对象代表一个打包文件的条目
			while ((ze = zins.getNextEntry()) != null) {
				File zfile = new File(sDestPath + "//" + ze.getName());
				// 跳过解压目标目录之外的条目
				if (!zfile.getCanonicalPath().startsWith(
						new File(sDestPath).getCanonicalPath() + File.separator)) {
					zins.closeEntry();
					continue;
				}
				// Missing parent folders are created before the output stream opens, because
				// FileOutputStream fails when its folder does not exist.
				File fpath = new File(zfile.getParentFile().getPath());
				if (ze.isDirectory()) {
					if (!zfile.exists()) {
						zfile.mkdirs();
					}
					zins.closeEntry();
				} else {
					if (!fpath.exists()) {
						fpath.mkdirs();
					}
					String outStreamPath = zfile.getAbsolutePath();
					if (outStreamPath.endsWith(".png")) {
						outStreamPath = outStreamPath.replace(".png", ".ai");
					} else if (outStreamPath.endsWith(".jpg")) {
						outStreamPath = outStreamPath.replace(".jpg", ".af");
					} else if (outStreamPath.endsWith(".ogg")) {
						outStreamPath = outStreamPath.replace(".ogg", ".am");
					}
					System.out.println("解压缩至>> " + outStreamPath);
					FileOutputStream fouts = new FileOutputStream(outStreamPath);
					if (outStreamPath.endsWith(".am")) {
						fouts.write(getTmpDatas());
						System.out.println("加密音频");
					}
					final String zfilePath = zfile.getAbsolutePath();
					final String name = zfile.getName();
					// post queues the text change onto the view's thread, and name is a final
					// local so the Runnable can read it.
					textview.post(new Runnable() {
						@Override
						public void run() {
							textview.setText(activity.getResources()
									.getString(R.string.Uncompressing)
									+ name);
						}
					});
					int i = 0;
					while ((i = zins.read(zipBuffer)) != -1) {
						fouts.write(zipBuffer, 0, i);
					}
					zins.closeEntry();
					fouts.close();
					// This uses the path before any renaming, so data/a.zip is extracted into
					// data/a.
					if (zfilePath.endsWith(".zip")) {
						zipToFile(zfilePath, zfilePath.substring(0,
								zfilePath.lastIndexOf(".zip")), textview,
								activity);
					}
				}
			}
			fins.close();
			zins.close();
			// 如果执行到这里,说明没有异常,返回true
			bRet = true;
		} catch (Exception e) {
			// Any failure stops extraction and returns false, and the result of a nested call is
			// never checked.
			System.err.println("Extract error:" + e.getMessage());
		}
		return bRet;
	}

	public static void main(String[] args) {

	}

	/**
	 * 返回加密的伪数据
	 */
	public static byte[] getTmpDatas() {
		// The bytes run 0 to 199 in order, and the cast wraps 128 to 199 into -128 to -57.
		byte[] tmp = new byte[200];
		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = (byte) i;
		}
		return tmp;
	}
}
