/*
 * Turns the system PACKAGE_ADDED broadcast into an app broadcast. onReceive takes the package name
 * from the intent data and looks it up in PackageManager. savePlugsInfo then re-sends the name
 * under the PLUGS_DATE_UPDATE_ACT action.
 */
package valnorio.dailyyoga.hips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Listens for newly installed packages and relays only those whose name contains
 * "valnorio.yogaplug" to in-app listeners.
 */
public class AddPlugBroadcast extends BroadcastReceiver{
    /**
     * The package name travels under this extra key, so receivers of PLUGS_DATE_UPDATE_ACT must
     * read it with this same string.
     */
    public static final String ADD_PLUG_PACKAGE_NAME="ADD_PLUG_PACKAGE_NAME";
    public static final String PLUGS_DATE_UPDATE_ACT="PLUGS_DATE_UPDATE_ACT";
	@Override
	public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED"))
        {
             // data string is "package:<name>"
             String packageName = intent.getDataString().substring(8);
             // The test uses contains rather than startsWith, so a name with this text anywhere in
             // it passes.
             if(packageName.contains("valnorio.yogaplug"))
             {
            	 PackageManager mPm=context.getPackageManager();
            	 try {
					// If the package is gone again before this lookup, NameNotFoundException is
					// only printed and nothing is relayed.
					PackageInfo info=mPm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
					savePlugsInfo(context,info.packageName,info.versionCode);
					Log.d("Broadcast", info.packageName);
					Log.d("Broadcast", "" + info.sharedUserId);
					Log.d("Broadcast", ""+info.versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
             }
          
        }
        
		
	}
	/**
	 * Sends a broadcast addressed by action name only, with the package name as its single extra.
	 */
	private void savePlugsInfo(Context context,String packName,int version)
	{
		Intent intent=new Intent(PLUGS_DATE_UPDATE_ACT);
		intent.putExtra(ADD_PLUG_PACKAGE_NAME, packName);
		context.sendBroadcast(intent);
	}

}
