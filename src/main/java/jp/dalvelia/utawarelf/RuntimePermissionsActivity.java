/*
 * Checks that every permission the app's manifest requests is held and, while any is missing,
 * keeps this screen open and asks for the missing ones. onResume and requestPermissions both run
 * isPermissionGranted; when it passes, setPermissionsGranted closes the activity with no
 * transition animation, otherwise requestAppPermissions asks the system.
 * onRequestPermissionsResult sorts the denials and shows a dialog that cannot be cancelled, whose
 * button either asks again or opens the app's system settings page. The settings flags
 * mRequestDetailSetting and mCalledDetailSetting tell onResume when the user is back from that
 * page. The static mFirstBoot flag makes denied notification and exact-alarm permissions block
 * only until the first request has run.
 */
package jp.dalvelia.utawarelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

// ランタイムパーミッションクラス
public class RuntimePermissionsActivity extends Activity {
	/**
	 * Compared with the requested permission names in isAllowedPermission, which treats each one
	 * as granted on API levels that do not define it.
	 */
	public static final String ACCESS_ADSERVICES_AD_ID = "android.permission.ACCESS_ADSERVICES_AD_ID";
	public static final String ACCESS_ADSERVICES_ATTRIBUTION = "android.permission.ACCESS_ADSERVICES_ATTRIBUTION";
	public static final String ACCESS_ADSERVICES_CUSTOM_AUDIENCE = "android.permission.ACCESS_ADSERVICES_CUSTOM_AUDIENCE";
	public static final String ACCESS_ADSERVICES_TOPICS = "android.permission.ACCESS_ADSERVICES_TOPICS";
	public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
	public static final String SCHEDULE_EXACT_ALARM = "android.permission.SCHEDULE_EXACT_ALARM";

	private static final String TAG = "RuntimePermissionsActivity";
	/**
	 * Tags the request made in requestAppPermissions; onRequestPermissionsResult ignores results
	 * carrying any other code.
	 */
	private static final int RUNTIME_PERMISSION_REQUEST_CODE = 20200204;		//ランタイムパーミッショントークンID
	private static final int APPLICATION_DETAILS_SETTINGS_REQUEST_CODE = 20200212;		//設定画面遷移トークンID
	/**
	 * Static, so it outlives any one instance: once requestAppPermissions or setPermissionsGranted
	 * has run it stays false for the rest of the process.
	 */
	private static boolean mFirstBoot = true;	//初回起動フラグ
	//初回起動時に除外する権限
	private static List<String> mFirstBootIgnorePermissions = Arrays.asList(
			POST_NOTIFICATIONS
			,SCHEDULE_EXACT_ALARM
        );

	/**
	 * Set by onPause and cleared at the end of onResume, so inside onResume it tells whether this
	 * resume follows a pause.
	 */
	private boolean mPause = false;				//ポーズフラグ
	/**
	 * True when the error dialog's button should open the app's settings page instead of asking
	 * again; every new request and the all-granted path reset it.
	 */
	private boolean mRequestDetailSetting = false;	//設定画面遷移フラグ
	/**
	 * Set once the settings page has been opened, so that onResume knows the user is coming back
	 * from it.
	 */
	private boolean mCalledDetailSetting = false;	//設定画面遷移済みフラグ

	/**
	 * API levels compared with Build.VERSION.SDK_INT: from 31, 33 and 34 the exact-alarm,
	 * notification and ad services permissions are checked with the system.
	 */
	private static final int VERSION_S = 31;
	private static final int VERSION_TIRAMISU = 33;
	private static final int VERSION_U = 34;
	private static final int VERSION_V = 35;

	protected void onCreate(Bundle savedInstanceState) {
		Log("onCreate()");
		super.onCreate(savedInstanceState);
		mPause = false;
    }

	@Override
	protected void onNewIntent(Intent intent) {
		Log("onNewIntent()");
		super.onNewIntent(intent);

		//画面遷移のアニメーション禁止
		overridePendingTransition(0, 0);
	}

    @Override
    protected void onPause(){
        Log("onPause()");
        
        mPause = true;
        super.onPause();
	}

    @Override
    protected void onResume(){
        Log("onResume()");
        super.onResume();

		//フルスクリーン設定
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		// Every resume checks again, so permissions granted elsewhere, such as on the settings
		// page, close the activity at once.
		if(isPermissionGranted()){
            setPermissionsGranted();
		}else{
            Log("mPause : " + mPause);
            Log("mRequestDetailSetting : " + mRequestDetailSetting);
            Log("mCalledDetailSetting : " + mCalledDetailSetting);
            // A resume with no pause before it requests straight away, and so does a return from
            // the settings page opened by the error dialog. Any other resume after a pause, such
            // as the one after the system permission prompt, does not, and
            // onRequestPermissionsResult handles that prompt's outcome. Example: a permanent
            // denial shows the settings dialog, its button opens settings, and the user returns
            // still denying, so the request runs again.
            if(mPause == false || (mRequestDetailSetting == true && mCalledDetailSetting == true)){
				//許可されていない場合は許可リクエスト（設定画面からの復帰時を含む）
            	requestAppPermissions();
			}
		}
        // Cleared only after the decision above has read it.
        mPause = false;
    }
	

    //---------------------------------------------
    public void finish(){
		super.finish();

		//画面遷移のアニメーション禁止
		overridePendingTransition(0, 0);
	}

	//---------------------------------------------
    public void requestPermissions(){
		Log("requestPermissions()");
		// Same check as onResume, without the pause and settings-page conditions.
		if(isPermissionGranted() == false){
	        requestAppPermissions();
		}
		else{
            setPermissionsGranted();
		}
	}

	//---------------------------------------------
	public static boolean isPermissionGranted(){
		Log("isPermissionGranted()");
        //---------------------------------------------
		Log("mFirstBoot : " + mFirstBoot);
		for (String permission : mFirstBootIgnorePermissions) {
			Log("mFirstBootIgnorePermissions : " + permission);
		}
        //---------------------------------------------
		boolean granted = false;

		try {
			Context context = UTSApplication.getInstance().getApplicationContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			
            // granted starts false and is set true only once package info has been read, so a
            // failed lookup reports not granted; after that, each permission that is not held can
            // only turn it false.
            granted = true;
			for (String permission : packageInfo.requestedPermissions) {
				if(isAllowedPermission(permission) == false){
                    // Notification and exact-alarm permissions block only while mFirstBoot is
                    // true. Example: POST_NOTIFICATIONS denied gives false on the first check;
                    // once requestAppPermissions has cleared mFirstBoot, the same state gives
                    // true.
                    if (mFirstBootIgnorePermissions.contains(permission)){
                        if(mFirstBoot){
							//初回起動の無視リスト
                            Log("[isPermissionGranted]" + permission + " : false");
                            granted = false;
						}
						else{
							//条件は満たしてるのでオーケー
                            Log("[isPermissionGranted]" + permission + " : true");
						}
                    }else{
						Log("[isPermissionGranted]" + permission + " : false");
                        granted = false;
                    }
				}else{
					Log("[isPermissionGranted]" + permission + " : true");
				}
			}
		}catch (Exception e) {
			// An exception leaves granted as it stood: false if thrown before the loop, otherwise
			// the result for the permissions checked before it.
			e.printStackTrace();
		}

        Log("granted : " + granted);
        return granted;
	}
    //---------------------------------------------
	private static boolean isAllowedPermission(String permission){
		// Permissions that the device's API level does not define are reported as granted:
		// POST_NOTIFICATIONS below 33, SCHEDULE_EXACT_ALARM below 31, and the four ad services
		// permissions below 34. Any exception also yields true, since allowed starts true.
		Log("isAllowedPermission()");
		boolean allowed = true;

		try {
            int resultCode = 0;
            Context context = UTSApplication.getInstance().getApplicationContext();

			if(Build.VERSION.SDK_INT < VERSION_TIRAMISU && POST_NOTIFICATIONS.equals(permission)){
				resultCode = PackageManager.PERMISSION_GRANTED;
				Log("[isAllowedPermission]APIレベル" + Build.VERSION.SDK_INT + "ではandroid.permission.POST_NOTIFICATIONS が定義されていないので許可されている扱いにします");
			}
			else if(Build.VERSION.SDK_INT < VERSION_S && SCHEDULE_EXACT_ALARM.equals(permission)){
				resultCode = PackageManager.PERMISSION_GRANTED;
				Log("[isAllowedPermission]APIレベル" + Build.VERSION.SDK_INT + "ではandroid.permission.SCHEDULE_EXACT_ALARM が定義されていないので許可されている扱いにします");
			}
			else if(Build.VERSION.SDK_INT < VERSION_U && ACCESS_ADSERVICES_AD_ID.equals(permission)){
				resultCode = PackageManager.PERMISSION_GRANTED;
				Log("[isAllowedPermission]APIレベル" + Build.VERSION.SDK_INT + "ではandroid.permission.ACCESS_ADSERVICES_AD_ID が定義されていないので許可されている扱いにします");
			}
			else if(Build.VERSION.SDK_INT < VERSION_U && ACCESS_ADSERVICES_ATTRIBUTION.equals(permission)){
				resultCode = PackageManager.PERMISSION_GRANTED;
				Log("[isAllowedPermission]APIレベル" + Build.VERSION.SDK_INT + "ではandroid.permission.ACCESS_ADSERVICES_ATTRIBUTION が定義されていないので許可されている扱いにします");
			}
			else if(Build.VERSION.SDK_INT < VERSION_U && ACCESS_ADSERVICES_CUSTOM_AUDIENCE.equals(permission)){
				resultCode = PackageManager.PERMISSION_GRANTED;
				Log("[isAllowedPermission]APIレベル" + Build.VERSION.SDK_INT + "ではandroid.permission.ACCESS_ADSERVICES_CUSTOM_AUDIENCE が定義されていないので許可されている扱いにします");
			}
			else if(Build.VERSION.SDK_INT < VERSION_U && ACCESS_ADSERVICES_TOPICS.equals(permission)){
				resultCode = PackageManager.PERMISSION_GRANTED;
				Log("[isAllowedPermission]APIレベル" + Build.VERSION.SDK_INT + "ではandroid.permission.ACCESS_ADSERVICES_TOPICS が定義されていないので許可されている扱いにします");
			}
			else{

				// Every other permission, including the ones above on API levels that define them,
				// is checked with the system.
				resultCode = ContextCompat.checkSelfPermission(context, permission);
			}

            if (resultCode != PackageManager.PERMISSION_GRANTED) {
                allowed = false;
            } else {
                allowed = true;
			}

			if(allowed == true){
				Log("[isAllowedPermission]" + permission + " : " + resultCode + " : PERMISSION_GRANTED");
			}else{
				Log("[isAllowedPermission]" + permission + " : " + resultCode + " : PERMISSION_DENIED");
			}

		} catch (Exception e) {
            e.printStackTrace();
		}
		return allowed;
	}

    //---------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log("onRequestPermissionsResult()");
		
		if (requestCode != RUNTIME_PERMISSION_REQUEST_CODE) {
			return;
		}
		
        boolean granted = false;
		boolean error = false;
		List<String> deniedList = new ArrayList<String>();

		Log("permissions.count : " + permissions.length);
		Log("grantResults.count : " + grantResults.length);
		// An empty result array changes no flag, closes nothing and shows no dialog.
		if (grantResults.length > 0) {
			for (int i = 0; i < grantResults.length; i++) {
				//拒否された権限リストを作成
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Log(permissions[i] + " : PERMISSION_DENIED");
					// Denials of notification and exact-alarm permissions never block here,
					// whatever mFirstBoot is.
					if (mFirstBootIgnorePermissions.contains(permissions[i])){
						Log(permissions[i] + " : mFirstBootIgnorePermissions");
					}else{
                    	deniedList.add(permissions[i]);
						// True means the user can still be shown the prompt; false after a denial
						// means only the settings page is offered.
						boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
						Log("shouldShowRequestPermissionRationale : " + showRationale);
						if(showRationale){
							// One such denial is enough to pick the retry dialog. Example: one
							// denial with a rationale and one without give error true, so the
							// button asks again rather than opening settings.
							error = true;
						}else{
							Log(permissions[i] + " : shouldShowRequestPermissionRationale is not");
						}
					}
				}else{
					Log(permissions[i] + " : PERMISSION_GRANTED");
				}
            }

			//拒否された権限リストのチェック
			granted = (deniedList.size() == 0);
			if(granted){
				Log("PERMISSION_GRANTED");
                setPermissionsGranted();
			}
			else{
				Log("PERMISSION_DENIED");
				if(error == true){
					//エラーダイアログ表示
					String message = "権限取得に失敗しました。\nアプリを開始するにはアクセス権限を許可した上で、お試しください。";
					errorRequestPermissionsResult("", message, "確認");
					//パーミッションリクエスト種別を設定
					mRequestDetailSetting = false;
					mCalledDetailSetting = false;
				}else{
					//エラーダイアログ表示
					String message = "本アプリ";
					try {
						Context context = getApplicationContext();
						PackageManager packageManager = context.getPackageManager();
					
						// From API 33 the label comes from the first installed app whose package
						// name contains this package name; below 33 this package's own
						// ApplicationInfo is read. If either fails, the message keeps the generic
						// wording.
						if(Build.VERSION.SDK_INT >= VERSION_TIRAMISU){
							String packageName = context.getPackageName();
							List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
							for (ApplicationInfo applicationInfo : applicationInfoList) {
								if (applicationInfo.packageName.contains(packageName)){
									message = "「" + packageManager.getApplicationLabel(applicationInfo).toString() + "」";
									break;
								}
							}

						}else{
                        	ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                        	message = "「" + packageManager.getApplicationLabel(applicationInfo).toString() + "」";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					message = "権限取得に失敗しました。\nアプリを開始するには端末の設定画面から\n" + message + "を選択し、\nアクセス権限を許可した上で、お試しください。";
					errorRequestPermissionsResult("", message, "確認");
					//パーミッションリクエスト種別を設定
					mRequestDetailSetting = true;
					mCalledDetailSetting = false;
				}
			}
        }
    }

    //---------------------------------------------
	private void requestAppPermissions() {
        Log("requestAppPermissions()");
        //---------------------------------------------
		//パーミッションリクエスト種別を設定
		mRequestDetailSetting = false;
		// Reset so a resume after this request is not taken for a return from the settings page.
		mCalledDetailSetting = false;
        //---------------------------------------------

		PackageInfo packageInfo = null;
		try {
			Context context = getApplicationContext();
			packageInfo = getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (Exception e) {
		e.printStackTrace();
		}

		//パーミッション配列作成 + 許可済みの権限を除く
		Vector<String> permissions = new Vector<String>();
		// If package info cannot be read, nothing is requested and the activity closes as if
		// everything were granted.
		if (packageInfo != null) {
			for (String permission : packageInfo.requestedPermissions) {
				if(isAllowedPermission(permission) == false){
					// POST_NOTIFICATIONS is requested only from API 33.
					if(POST_NOTIFICATIONS.equals(permission)){
						if(Build.VERSION.SDK_INT >= VERSION_TIRAMISU){
							Log("Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT + "\n\"android.permission.POST_NOTIFICATIONS\"の権限許可を要求します");
							permissions.add(permission);
						}
					}else{
                    	permissions.add(permission);
					}
				}
			}
		}

		// An empty list means every requested permission is already held, so the activity closes
		// instead of prompting. mFirstBoot is cleared after either branch, so from then on
		// isPermissionGranted accepts denied notification and exact-alarm permissions.
		Log("permissions.count : " + permissions.size());
		// パーミッションログ
		for (int i = 0; i < permissions.size(); i++) {
			Log(i + " : " + permissions.get(i));
		}

		//未許可の権限がある場合
		if(permissions.size() > 0){
			//パーミッション獲得リクエスト
			ActivityCompat.requestPermissions(RuntimePermissionsActivity.this, permissions.toArray(new String[permissions.size()]), RUNTIME_PERMISSION_REQUEST_CODE);
		}
        else{
            //全ての権限が許可されてるのでアクティビティを閉じる
            setPermissionsGranted();
		}

        //※初回起動フラグの更新
        mFirstBoot = false;
    }

    //---------------------------------------------
    private void setPermissionsGranted() {
        // Ends the flow: clears both settings-page flags, closes the activity without animation
        // and clears mFirstBoot.
        Log("setPermissionsGranted()");
        //---------------------------------------------
		//パーミッションリクエスト種別を設定
		mRequestDetailSetting = false;
		mCalledDetailSetting = false;
        //---------------------------------------------
        finish();
		overridePendingTransition(0, 0);

        //※初回起動フラグの更新
        mFirstBoot = false;
    }

    //---------------------------------------------
	private void errorRequestPermissionsResult(String title, String message, String btn){
		Log("errorRequestPermissionsResult()");

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// An empty title leaves the dialog untitled; each call here passes an empty title.
			if(title.isEmpty() == false){
				builder.setTitle(title);
			}
			builder.setMessage(message)
				.setPositiveButton(btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Opens this app's details page in system settings; setting
						// mCalledDetailSetting makes the next onResume ask again if permissions
						// are still missing.
						if(mRequestDetailSetting){
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
							startActivity(intent);
							mCalledDetailSetting = true;
						}
						else{
							//パーミッション再リクエスト
							requestAppPermissions();
						}
					}
			})
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// 戻るキーと検索キーを無効に
					if( (keyCode == KeyEvent.KEYCODE_BACK) ||	(keyCode == KeyEvent.KEYCODE_SEARCH) ){
						// Returning true consumes back and search so they cannot close the dialog,
						// matching setCancelable(false) below.
						return true;
					}
					return false;
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

			// The dialog window gets fullscreen flags to match the immersive layout set in
			// onResume.
			Window window = dialog.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.addFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

    
    //---------------------------------------------
    @Override
    public void onBackPressed(){
    	// Back is ignored so the user cannot leave before the permissions are dealt with.
    	return;
	}

	//---------------------------------------------
	public static boolean IsPostNotification(){
		// Below API 33 notifications need no runtime permission, so true is returned without a
		// check.
		if(Build.VERSION.SDK_INT >= VERSION_TIRAMISU){

			return isAllowedPermission(POST_NOTIFICATIONS);
		}else{
            return true;
		}
	}
    //---------------------------------------------
    private static void Log(String message) {
	}
}
