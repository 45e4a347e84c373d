/*
 * Sets up the application while its base context is attached, before onCreate. It stores the
 * application in the static mContext, then calls load.entry, UTSApplication.xclinitx0_0_00 and
 * xinitx0_0_00 in that order.
 */
package jp.dalvelia.utawarelf;

import android.app.Application;
import android.content.Context;

import util001.framework.load;

public class EntryApplication extends Application
{
    public static Context mContext;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        mContext = this;

        //アプリ内でのクラスロード
        load.entry();

        //UTSApplicationのstatic変数の初期化
        UTSApplication.xclinitx0_0_00();

        xinitx0_0_00();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    public void xinitx0_0_00()
    {
    }
}
