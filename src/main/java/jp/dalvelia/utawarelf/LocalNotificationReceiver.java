/*
 * Posts a local notification when an exact alarm set by LocalNotificationController below Android
 * 12 fires. onReceive takes the id, title and message from the broadcast extras and builds a
 * launch PendingIntent for MessagingUnityPlayerActivity. It resolves the channel id and icons by
 * resource name, then posts through the platform builder on Android 8 and later, where a channel
 * is required, or through NotificationCompat below that. The notification id serves both as the
 * notify id and as the PendingIntent request code.
 */
package jp.dalvelia.utawarelf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.MessagingUnityPlayerActivity;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    public static final String ACTION_KEY = "jp.dalvelia.utawarelf.LocalNotificationReceiver";
    public static final String TAG = "LocalNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only the ACTION_KEY broadcast that the controller sends is handled; any other action is
        // ignored.
        if(intent.getAction().equals(ACTION_KEY))
        {
            // A missing id extra reads as 0, and a missing title or message reads as null.
            int    notification_id = intent.getIntExtra("notification_id", 0);
            String title           = intent.getStringExtra("title");
            String message         = intent.getStringExtra("message");

            //通知タップ時にアプリを起動する Intent
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.setClassName(context.getPackageName(), MessagingUnityPlayerActivity.class.getName());
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because a receiver's context has no activity task to start the
            // activity into.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // The request code is the notification id, so notifications with different ids keep
            // separate tap intents; FLAG_ONE_SHOT lets each one be sent once.
            PendingIntent p_intent = PendingIntent.getActivity(context, notification_id, launchIntent, PendingIntent.FLAG_ONE_SHOT);

            Resources res = context.getResources();
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The small icon is resolved from the full name
            // package:drawable/firebase_notification_icon, a form getIdentifier accepts with null
            // type and package; the large icon uses the split form instead.
            String resources    = ":drawable/"        ;
            String package_name = context.getPackageName();
            String id_name      = "notification_channel_id";
            String icon_name    = "firebase_notification_icon";
            String large_icon_name = "firebase_notification_large_icon";

            int id             = res.getIdentifier(id_name,  "string",   context.getPackageName());
            int drawable_icon  = res.getIdentifier(large_icon_name, "drawable", context.getPackageName());

            Log("通知を行います\n" +
                    "{\"notification_id\":\""  + notification_id  + "\"," +
                    "\"title\":\""             + title            + "\"," +
                    "\"message\":\""           + message          + "\"}");

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // On Android 8 and later the builder needs the channel id, read from the same
                // resource that CreateChannel uses to register the channel.
                Notification.Builder builder = new Notification.Builder(context, context.getString(id));

                builder.setTicker(message);                                     //Androidステータスバー上に表示する文字列
                builder.setSmallIcon(res.getIdentifier(package_name+resources+icon_name, null, null));
                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setLargeIcon(BitmapFactory.decodeResource(res,drawable_icon));
                builder.setWhen(System.currentTimeMillis());
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setContentIntent(p_intent);
                builder.setAutoCancel(true);

                // Posting again with the same id replaces the notification already shown under
                // that id.
                manager.notify(notification_id, builder.build());
            }
            else
            {
                // Below Android 8 there are no channels, so setDefaults below supplies the lights,
                // vibration and sound that CreateChannel sets on the channel for newer versions.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                builder.setTicker(message);                                                  //Androidステータスバー上に表示する文字列
                builder.setSmallIcon(res.getIdentifier(package_name+resources+icon_name, null, null));
                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setLargeIcon(BitmapFactory.decodeResource(res,drawable_icon));
                builder.setWhen(System.currentTimeMillis());
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder.setContentIntent(p_intent);
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_LIGHTS |
                        Notification.DEFAULT_VIBRATE |
                        Notification.DEFAULT_SOUND);

                manager.notify(notification_id, builder.build());
            }

            Log("通知を行いました");
        }
    }

    private static void Log(String message)
    {
    }
}
