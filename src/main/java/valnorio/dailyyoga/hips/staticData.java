package valnorio.dailyyoga.hips;

/**
 * State shared by the screens that download.
 */
public class staticData {
	/**
	 * The network-up flag: true until a lost connection clears it.
	 */
	public static boolean conntentNet = true;
}
