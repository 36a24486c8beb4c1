/*
 * Gives SessionManager its input stream, taken from FileTool.getClassesDownLoadIs().
 */
package valnorio.dailyyoga.hips;

import actionmodle.SessionManager;

import java.io.InputStream;

public class DownLoadManager extends SessionManager {

	@Override
	protected InputStream getInputStream() {
		return FileTool.getClassesDownLoadIs();
	}
}
