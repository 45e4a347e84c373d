/*
 * Application subclass that stores itself in a static field during onCreate, so other classes can
 * reach an application Context through getInstance, and makes sure the local notification channel
 * exists at startup. It also exposes API level, OS version, model and version code as static
 * helpers.
 */
package jp.dalvelia.utawarelf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

//
// UTSapplicationクラス
public class UTSApplication extends EntryApplication 
{
	private static final String TAG = "UTSApplication";
	private static UTSApplication instance;
	//---------------------------------------------
	public UTSApplication()
	{
	}
	//---------------------------------------------
	public static UTSApplication getInstance() {
		// Null until onCreate has run.
		return instance;
	}
	//---------------------------------------------
	public static int GetApiLevel() {
		return Build.VERSION.SDK_INT;
	}
	//---------------------------------------------
	public static String GetOSVersion() {
		return Build.VERSION.RELEASE;
	}
	//---------------------------------------------
	public static String GetModel() {
        return Build.MODEL;
	}
    //---------------------------------------------
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		int versionCode = 0;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName() ,0);
			// Stays 0 if the package lookup fails.
			versionCode = packageInfo.versionCode;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	//---------------------------------------------
	@Override
    public void xinitx0_0_00() {}

	//---------------------------------------------
	@Override
	public void onCreate() {
        Log( "Build.VERSION.SDK_INT : " + GetApiLevel() );
        Log( "Build.VERSION.RELEASE : " + GetOSVersion() );
        Log( "Build.MODEL : " + GetModel() );
        Log( "VersionCode : " + getVersionCode( getApplicationContext() ) );
		super.onCreate();
		// Assigned after super.onCreate, so code reached from the base class's onCreate still sees
		// null from getInstance.
		instance = this;

		//通知チャンネル設定
		LocalNotificationController notificationCtrl = new LocalNotificationController();
		//チャンネルが作成されているかチェック
		if( notificationCtrl.HasChannel() == false ){
			//チャンネル設定
			notificationCtrl.CreateChannel();
		}	
		
	}
	
	public static void xclinitx0_0_00() {}
	
	//---------------------------------------------
	private static void Log( String message ) {
	}
}
