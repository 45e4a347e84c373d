/*
 * Creates and deletes the downloader's notification channel, with its id, name and description
 * read from string resources looked up by name at run time. Both methods return at once below
 * Android O, where channels do not exist, and print any exception instead of throwing it.
 * CreateChannel leaves a channel that already has the same id untouched.
 */
package jp.dalvelia.utawarelf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

public class unityOBBDownloaderNotificationChannel {

	/**
	 * getIdentifier returns 0 when no such string exists, and getString then throws; nothing here
	 * catches it, so the exception reaches the caller.
	 */
	public static String GetChannelId() {
		Context context = UTSApplication.getInstance().getApplicationContext();
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		int resId = resources.getIdentifier("downloader_notification_channel_id", "string", packageName );
		return context.getString( resId );
	}

	//チャンネル設定
	//O対応
	public static void CreateChannel() {
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
			//SDKVersionが小さい場合はReturn
			return;
		}
		try
		{
			Context context = UTSApplication.getInstance().getApplicationContext();
			//チャンネル作成用インスタンス
			NotificationManager	notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );

			Resources resources = context.getResources();
			String packageName = context.getPackageName();
			//チャンネルID取得
			int resId = resources.getIdentifier("downloader_notification_channel_id", "string", packageName );
			String channel_id = context.getString( resId );


			// An existing channel is kept as it is, so the name, description and settings below
			// are applied only the first time.
			if( notificationManager.getNotificationChannel( channel_id ) != null )
			{
				//作成済みの場合Return
				return;
			}
			resId = resources.getIdentifier("downloader_notification_channel_name", "string", packageName );
			String channel_name = context.getString( resId );

			//チャンネル作成セッティング
			NotificationChannel channel = new NotificationChannel( channel_id,
				channel_name,
				NotificationManager.IMPORTANCE_LOW
			);
			// A missing description resource throws here, the exception is caught below and no
			// channel is created.
			resId = resources.getIdentifier("downloader_notification_channel_description", "string", packageName );
			channel.setDescription(context.getString( resId ) );						 // チャンネルの説明を設定
			channel.setLockscreenVisibility( Notification.VISIBILITY_PUBLIC ); // ロック画面での表示設定
			channel.enableVibration( false );                                // 通知時の振動設定
			channel.enableLights( false );                                   // 通知時のLED点灯設定
			channel.setShowBadge( false );                                   // バッジの有無

			//チャンネル作成
			notificationManager.createNotificationChannel(channel);

		}catch(Exception e)	{
			e.printStackTrace();
		}
	}

	//チャンネル削除
	//O対応
	public static void DeleteChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
        }
        try
        {
			Context context = UTSApplication.getInstance().getApplicationContext();
			//チャンネル操作用インスタンス
				NotificationManager	notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Resources resources = context.getResources();
			String packageName = context.getPackageName();
			//チャンネルID取得
			int resId = resources.getIdentifier("downloader_notification_channel_id", "string", packageName );
			String channel_id = context.getString( resId );
			//チャンネルを削除
			notificationManager.deleteNotificationChannel(channel_id);
		}catch(Exception e)	{
			e.printStackTrace();
		}
	}
}
