package actionmodle;

import android.graphics.Bitmap;

import valnorio.dailyyoga.hips.FileTool;

public class ActManager {

	/**
	 * The icon of a pose, named like icon_act_5, from the unpacked images; null when it is missing.
	 */
	public static Bitmap getActIcon(String iconName) {
		return FileTool.getIconBitmap(iconName);
	}
}
