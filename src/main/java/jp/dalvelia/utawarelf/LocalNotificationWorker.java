/*
 * Shows the local notification that LocalNotificationController schedules through WorkManager from
 * Android 12. The controller enqueues this worker with a delay and with input Data under the key
 * constants declared here. doWork reads them back, builds a tap intent for
 * MessagingUnityPlayerActivity, resolves the channel and icons by resource name, and posts with
 * NotificationCompat. WORKER_TAG also prefixes the unique work names and lets all scheduled
 * requests be cancelled together. doWork reports success, or failure on any exception.
 */
package jp.dalvelia.utawarelf;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.MessagingUnityPlayerActivity;

@TargetApi(Build.VERSION_CODES.M)
public class LocalNotificationWorker extends Worker
{
    private static final String TAG = "LocalNotificationWorker";

    /**
     * Added as a tag to every request and used as the prefix of each unique work name by the
     * controller's getWorkName.
     */
    public static final String WORKER_TAG           = "UTS-NotificationWorker";
    /**
     * These Data keys must match what NotificationRegister writes.
     */
    public static final String NOTIFICATION_ID      = "notification_id";
    public static final String NOTIFICATION_TITLE   = "notification_title";
    public static final String NOTIFICATION_MESSAGE = "notification_message";

    public LocalNotificationWorker(Context context, WorkerParameters workerParameters)
    {
        super(context, workerParameters);
    }

    @Override
    public Result doWork()
    {
        Log("doWork()");

        // Any exception, such as a missing string resource, ends in Result.failure, which
        // WorkManager treats as final and does not retry.
        try
        {
            Data    data            = getInputData();
            // A missing id reads as 0, and a missing title or message reads as null.
            int     notification_id = data.getInt(NOTIFICATION_ID, 0);
            String  title           = data.getString(NOTIFICATION_TITLE);
            String  message         = data.getString(NOTIFICATION_MESSAGE);
            Context context         = getApplicationContext();

            //通知タップ時にアプリを起動する Intent
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            // The launch intent names the activity by class so a tap reopens the app; NEW_TASK is
            // required when starting an activity from a non-activity context such as this one.
            launchIntent.setClassName(context.getPackageName(), MessagingUnityPlayerActivity.class.getName());
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The request code is the notification id, so each notification keeps its own tap
            // intent; on Android 12 and later getPendingIntentFlags adds FLAG_IMMUTABLE.
            PendingIntent p_intent = PendingIntent.getActivity(context, notification_id, launchIntent, getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));

            Resources res = context.getResources();
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            String resources       = ":drawable/"                     ;
            String package_name    = context.getPackageName()         ;
            String id_name         = "notification_channel_id"        ;
            String icon_name       = "firebase_notification_icon"     ;
            String large_icon_name = "firebase_notification_large_icon";

            int id             = res.getIdentifier(id_name,  "string",   context.getPackageName())   ;
            // getIdentifier returns 0 if notification_channel_id is missing, and getString(0) then
            // throws Resources.NotFoundException, which the catch below turns into failure.
            String channel_id  = context.getString(id)                                                ;
            int drawable_icon  = res.getIdentifier(large_icon_name, "drawable", context.getPackageName())   ;

            Log("通知を行います\n" +
                    "{\"notification_id\":\""  + notification_id  + "\"," +
                    "\"title\":\""             + title            + "\"," +
                    "\"message\":\""           + message          + "\"}");

            NotificationCompat.Builder builder;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // On Android 8 and later a notification shows only with a channel id; the channel
                // itself is created by LocalNotificationController.CreateChannel.
                builder = new NotificationCompat.Builder(context, channel_id);
            }
            else
            {
                builder = new NotificationCompat.Builder(context);
            }

            builder.setTicker(message);                                     //Androidステータスバー上に表示する文字列
            // The small icon comes from the full name package:drawable/firebase_notification_icon,
            // which getIdentifier resolves with null type and package.
            builder.setSmallIcon(res.getIdentifier(package_name+resources+icon_name, null, null));
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setLargeIcon(BitmapFactory.decodeResource(res,drawable_icon));
            builder.setWhen(System.currentTimeMillis());
            // Priority and defaults take effect only below Android 8; from Android 8 on, the
            // channel's importance, lights and vibration apply.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setContentIntent(p_intent);
            builder.setAutoCancel(true);
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS |
                    NotificationCompat.DEFAULT_VIBRATE |
                    NotificationCompat.DEFAULT_SOUND);

            // Posting with the same id replaces any notification already shown under that id.
            manager.notify(notification_id, builder.build());

            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
            managerCompat.notify(notification_id, builder.build());

            Log("通知を行いました");

            // 成功したときの返り値
            return Worker.Result.success();

        }
        catch(Exception e)
        {
            // エラー出力
            e.printStackTrace();

            // 失敗したときの返り値
            return Worker.Result.failure();
        }
    }

    /**
     * PendingIntentFlags を取得する.
     * @param flags 取得したいPendingIntentFlags
     * @return PendingIntentFlags
     */
    private int getPendingIntentFlags(int flags) {
        return getPendingIntentFlags(flags, false);
    }

    /**
     * PendingIntentFlags を取得する.
     * @param flags 取得したいPendingIntentFlags
     * @return PendingIntentFlags
     */
    private int getPendingIntentFlags(int flags, boolean includingMutableFlag) {
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is OR'd in
        // unless includingMutableFlag is true; for example, FLAG_ONE_SHOT becomes FLAG_ONE_SHOT |
        // FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | (includingMutableFlag ?
                    PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
        }
        return flags;
    }

    private static void Log(String message)
    {
    }
}
