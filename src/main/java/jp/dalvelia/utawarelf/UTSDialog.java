/*
 * Shows a one-button message dialog from anywhere in the app by starting itself as an activity
 * with the title, message and button label in intent extras. startActivity launches it from the
 * application context; onStart reads the extras and shows a dialog that cannot be cancelled, whose
 * button finishes the activity.
 */
package jp.dalvelia.utawarelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

//
// Androidダイアログ表示用クラス
//

public class UTSDialog extends Activity {

    //前回の onStart で表示したダイアログ
    private AlertDialog mDialog;

    //ダイアログ画面起動用メソッド
    static public void startActivity(String title,String message,String button) {
        // Needs UTSApplication to have been created, since getInstance returns null before its
        // onCreate.
        Context context = UTSApplication.getInstance().getApplicationContext();
        Intent intent = new Intent();
        // Explicit class name, so the intent can only start this activity.
        intent.setClassName(context.getPackageName(), UTSDialog.class.getName());
        //FLAG_ACTIVITY_NEW_TASK アプリケーションコンテキストから起動するため新しいタスクで起動
        //FLAG_ACTIVITY_CLEAR_TOP 自身のアクティビティが既に存在する場合、その上のアクティビティを閉じる
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //表示内容を設定
        intent.putExtra("title" , title);
        intent.putExtra("message" , message);
        intent.putExtra("button" , button);
        context.startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // The extra keys must match those written in startActivity; a missing extra reads as null.
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String button = intent.getStringExtra("button");

        // The dialog is built on every onStart, and the one from the earlier onStart is dismissed
        // first. It cannot be cancelled, so only its button closes it, and that also finishes the
        // activity.
        if(mDialog != null) mDialog.dismiss();
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog , int which ) {
                    finish();
                }})
            .create()
        ;

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
        // Kept so the next onStart dismisses this one before showing a new one.
        mDialog = dialog;
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
    }
}
