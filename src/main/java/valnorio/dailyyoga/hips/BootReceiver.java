/*
 * Receives a broadcast and ignores it, since onReceive has an empty body.
 */
package valnorio.dailyyoga.hips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver  extends BroadcastReceiver{

	@Override
	public void onReceive(Context mContext, Intent mIntent) {
	}
}
