/*
 * Orders file entries with directories first and then by name within each group; only the sign of
 * the ±1000 values matters.
 */
package valnorio.dailyyoga.hips;

import java.util.Comparator;

public class FileComparator implements Comparator<FileInfo> {

	// 实现比较的方法,返回小于0则x排在y的前面;目录排在文件前面,其余按名称排序
	public int compare(FileInfo x, FileInfo y) {
		if (x.IsDirectory && !y.IsDirectory) {
			return -1000;
		} else if (!x.IsDirectory && y.IsDirectory) {
			return 1000;
		} else {
			return x.Name.compareTo(y.Name);
		}
	}
}
