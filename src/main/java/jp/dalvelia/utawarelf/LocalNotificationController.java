/*
 * Schedules, cancels and configures local notifications, always through the application context
 * from UTSApplication.getInstance(). From Android 12 (API S), NotificationRegister enqueues one
 * unique WorkManager request per notification id, which runs LocalNotificationWorker after the
 * delay. Below that, it sets an exact AlarmManager alarm whose broadcast reaches
 * LocalNotificationReceiver. Register and cancel must agree on the per-id key: the unique work
 * name from getWorkName, or the PendingIntent request code plus the receiver class and action. The
 * channel methods all address the one channel whose id is the string resource
 * notification_channel_id, which the receiver and worker also use. Failures inside the channel and
 * scheduling methods are caught and printed, not rethrown.
 */
package jp.dalvelia.utawarelf;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class LocalNotificationController
{
    private static final String TAG = "LocalNotificationController";

    /**
     * 通知用のチャンネル ID の登録 ( ジャッジ )
     * @return
     */
    @TargetApi(Build.VERSION_CODES.O)
    public boolean HasChannel()
    {
        //Android Version が 8 未満の場合
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Channels exist only from Android 8, so on older versions there is nothing to
            // register and the check passes.
            return true;
        }

        //通知用のチャンネル ID の登録チェック
        return(GetChannel()!=null);
    }

    /**
     * 通知用のチャンネル ID の登録 ( 取得 )
     * @return
     */
    @TargetApi(Build.VERSION_CODES.O)
    public NotificationChannel GetChannel()
    {
        // Stays null below Android 8 and when the lookup throws, so on Android 8 and later
        // HasChannel reports false whenever the channel cannot be read.
        NotificationChannel notificationChannel = null;
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Log("通知チャンネルの取得");

                Context context = UTSApplication.getInstance().getApplicationContext();
                NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel id is not a constant but is looked up by resource name at run time;
                // getIdentifier gives 0 when the resource is absent, and getString(0) then throws,
                // which lands in the catch below.
                int id = context.getResources().getIdentifier("notification_channel_id",   "string", context.getPackageName());

                // getNotificationChannel returns null when no channel with that id has been
                // created yet.
                notificationChannel = manager.getNotificationChannel(context.getString(id));

                Log("**** 通知チャンネルの取得 : 完了 ****");
            }
        }
        catch(Exception e)
        {
            Log("**** 通知チャンネルの取得 : 失敗 ****");
            e.printStackTrace();
        }

        return notificationChannel;
    }

    /**
     * 通知用のチャンネルの生成
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void CreateChannel()
    {
        try
        {
            //Android Version が 8 以上
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Log("通知チャンネルの生成");

                Context       context   = UTSApplication.getInstance().getApplicationContext();
                Resources     resources = context.getResources();
                String        package_name = context.getPackageName();
                String        id_name      = "notification_channel_id";
                String        name_name    = "notification_channel_name";
                String        desc_name    = "notification_channel_description";

                // Id, name and description are all string resources looked up by name, so each
                // comes from the app's resources rather than from code.
                int id = resources.getIdentifier(id_name ,"string",package_name);
                int nm = resources.getIdentifier(name_name,"string",package_name);

                // On Android 8 and later, the channel's IMPORTANCE_HIGH and the lights, vibration
                // and lock-screen settings below take the place of the priority and defaults that
                // the receiver and worker set on their builders.
                NotificationChannel notificationChannel = new NotificationChannel(context.getString(id), context.getString(nm), NotificationManager.IMPORTANCE_HIGH);

                int desc = resources.getIdentifier(desc_name,"string",package_name);

                notificationChannel.setDescription(context.getString(desc));
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(       true);
                notificationChannel.enableLights(          true);
                notificationChannel.setLightColor(         Color.WHITE);
                notificationChannel.setShowBadge(          false);

                NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Creating a channel whose id already exists does not add a second channel, so
                // repeated CreateChannel calls keep a single channel.
                manager.createNotificationChannel(notificationChannel);

                Log("**** 通知チャンネルの生成 : 完了 ****");
            }
        }
        catch(Exception e)
        {
            Log("**** 通知チャンネルの生成 : 失敗 ****");
            e.printStackTrace();
        }
    }

    /**
     * 通知用のチャンネルの削除
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void DeleteChannel()
    {
        try
        {
            //Android Version が 8 以上
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Log("通知チャンネルの削除");

                Context context = UTSApplication.getInstance().getApplicationContext();

                NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                int id = context.getResources().getIdentifier("notification_channel_id", "string", context.getPackageName());

                // Uses the same resource-derived id as CreateChannel, so only that channel is
                // removed; scheduled notifications are not cancelled here.
                manager.deleteNotificationChannel(context.getString(id));

                Log("**** 通知チャンネルの削除 : 完了 ****");
            }
        }
        catch(Exception e)
        {
            Log("**** 通知チャンネルの削除 : 失敗 ****");
            e.printStackTrace();
        }
    }

    /**
     * ローカル通知の登録
     * @param notification_id 通知ID
     * @param title           タイトル
     * @param message         メッセージ
     * @param delay_sec       遅延時間 ( 秒 )
     */
    public void NotificationRegister(int notification_id, String title, String message, int delay_sec)
    {
        try
        {
            Context context = UTSApplication.getInstance().getApplicationContext();

            Log("{\"Build.VERSION.SDK_INT\":\"" + Build.VERSION.SDK_INT + "\",\"VersionCode\":\"" + UTSApplication.getVersionCode(context) + "\"}");

            // A missing POST_NOTIFICATIONS grant is only logged; the notification is still
            // scheduled either way.
            if(!RuntimePermissionsActivity.IsPostNotification())
            {
                Log("android.permission.POST_NOTIFICATIONS が許可されていません");
            }

            //登録
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                //------------------------
                //WorkManager
                //------------------------
                OneTimeWorkRequest request = null;

                // From Android 12 the notification goes through WorkManager: id, title and message
                // are packed into input Data under LocalNotificationWorker's key constants, which
                // doWork reads back when the delay ends.
                Data data = new Data.Builder().
                        putInt(LocalNotificationWorker.NOTIFICATION_ID,       notification_id).
                        putString(LocalNotificationWorker.NOTIFICATION_TITLE, title).
                        putString(LocalNotificationWorker.NOTIFICATION_MESSAGE, message).
                        build();

                // The delay is counted in seconds from enqueue time; the shared WORKER_TAG is what
                // lets NotificationCancelAll cancel all such requests at once.
                request = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class).
                        setInitialDelay(delay_sec, TimeUnit.SECONDS).
                        setInputData(data).
                        addTag(LocalNotificationWorker.WORKER_TAG).
                        build();

                Log("WorkManager を用いて通知登録をおこないます");

                // The unique name comes from getWorkName, the same helper NotificationCancel uses,
                // so a cancel with the same id finds this request.
                WorkManager workManager = WorkManager.getInstance(context);
                // A new registration replaces the earlier request with the same id.
                workManager.enqueueUniqueWork(getWorkName(notification_id), ExistingWorkPolicy.REPLACE, request);

                WorkerCountCheck();
            }
            else
            {
                //------------------------
                //AlarmManager
                //------------------------

                //キャンセル
                NotificationCancel(notification_id);

                // Below Android 12 an exact alarm is used instead, set only after any alarm
                // already pending for this id has been cleared; the extras use the keys
                // LocalNotificationReceiver reads in onReceive.
                Intent i = new Intent(context,LocalNotificationReceiver.class);
                i.setAction(LocalNotificationReceiver.ACTION_KEY);
                i.putExtra("notification_id", notification_id);
                i.putExtra("title", title);
                i.putExtra("message", message);

                // Example: delay_sec 3600 gives now + 3,600,000 ms.
                long at = (SystemClock.elapsedRealtime() + delay_sec * 1000L);

                // The request code is the notification id, so each id has its own PendingIntent;
                // extras are not part of the match, so FLAG_CANCEL_CURRENT is what makes a
                // re-registration carry the new title and message.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification_id, i, getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));

                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                Log("AlarmManager を用いて通知登録をおこないます");

                // ELAPSED_REALTIME_WAKEUP counts from boot, like SystemClock.elapsedRealtime, so
                // changing the wall clock does not move the alarm, and AllowWhileIdle lets it fire
                // while the device is in Doze.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pendingIntent);
            }

            Log("**** 通知登録 : 完了 ****");
        }
        catch(Exception e)
        {
            Log("**** 通知登録 : 失敗 ****");
            e.printStackTrace();
        }
    }

    /**
     * ローカル通知のキャンセル
     * @param notification_id
     */
    public void NotificationCancel(int notification_id)
    {
        try
        {
            Context context = UTSApplication.getInstance().getApplicationContext();

            //------------------------
            //AlarmManager のキャンセル
            //------------------------
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                Log("通知キャンセル");

                Intent i = new Intent(context,LocalNotificationReceiver.class);
                i.setAction(LocalNotificationReceiver.ACTION_KEY);

                // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null when
                // none matches; the match uses the request code, receiver class and action, which
                // is why this intent copies those from NotificationRegister but needs no extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification_id, i, getPendingIntentFlags(PendingIntent.FLAG_NO_CREATE));

                if(pendingIntent != null)
                {
                    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    am.cancel(pendingIntent);
                    // Cancelling the PendingIntent itself as well makes a later FLAG_NO_CREATE
                    // lookup for this id return null.
                    pendingIntent.cancel();
                }

                Log("**** 通知キャンセル : 完了 ****");
            }
            else
            {
                //WorkManager のキャンセル
                WorkManager.getInstance(context).cancelUniqueWork(getWorkName(notification_id));
            }
        }
        catch(Exception e)
        {
            Log("**** 通知キャンセル : 失敗 ****");
            e.printStackTrace();
        }
    }

    /**
     * ローカル通知の全キャンセル
     */
    @TargetApi(Build.VERSION_CODES.S)
    public void NotificationCancelAll()
    {
        try
        {
            Context context = UTSApplication.getInstance().getApplicationContext();

            //------------------------
            //WorkManager のキャンセル
            //------------------------
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                Log("通知全キャンセル");

                WorkManager workManager = WorkManager.getInstance(context);
                // Cancels every request carrying WORKER_TAG, which NotificationRegister adds to
                // each WorkManager registration, whatever its id.
                workManager.cancelAllWorkByTag(LocalNotificationWorker.WORKER_TAG);

                WorkerCountCheck();

                Log("**** 通知全キャンセル : 完了 ****");
            }
        }
        catch(Exception e)
        {
            Log("**** 通知全キャンセル : 失敗 ****");
            e.printStackTrace();
        }
    }

    /**
     * PendingIntentFlags を取得する.
     * @param flags 取得したいPendingIntentFlags
     * @return PendingIntentFlags
     */
    private int getPendingIntentFlags(int flags) {
        // This overload always asks for the immutable variant.
        return getPendingIntentFlags(flags, false);
    }

    /**
     * PendingIntentFlags を取得する.
     * @param flags 取得したいPendingIntentFlags
     * @return PendingIntentFlags
     */
    private int getPendingIntentFlags(int flags, boolean includingMutableFlag) {
        // Android 12 requires every PendingIntent to declare mutability, so one of the two flags
        // is OR'd in there, while earlier versions get the flags unchanged; for example,
        // FLAG_NO_CREATE becomes FLAG_NO_CREATE | FLAG_IMMUTABLE on Android 12 with
        // includingMutableFlag false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | (includingMutableFlag ?
                    PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
        }
        return flags;
    }

    /**
     * 通知 ID ごとのユニークワーク名を取得する. 登録とキャンセルで同じ名前を使う.
     * @param notification_id 通知ID
     * @return ユニークワーク名
     */
    private static String getWorkName(int notification_id)
    {
        // Example: id 7 gives UTS-NotificationWorker-7, so each id owns one unique work slot and
        // requests with different ids never replace each other.
        return LocalNotificationWorker.WORKER_TAG + "-" + notification_id;
    }

    /**
     * ワーカーがキューイングされているかチェック
     * @param workManager
     * @param work_tag
     * @return ワーカーがキューイングされている場合 : true
     *         ワーカーがキューイングされていない場合 : false
     */
    private boolean isWorkerEnqueued(WorkManager workManager, String work_tag)
    {
        // Stays false when no work carries the tag or every match is CANCELLED; any other state,
        // including the finished SUCCEEDED and FAILED, sets it to true.
        boolean is_enqueued = false;

        try
        {
            // get() blocks the calling thread until WorkManager returns the list; an interrupt or
            // lookup error is caught below and leaves the result false.
            for(WorkInfo info : workManager.getWorkInfosByTag(work_tag).get())
            {
                switch(info.getState())
                {
                    case ENQUEUED:
                    case RUNNING:
                    case SUCCEEDED:
                    case FAILED:
                    case BLOCKED:
                    {
                        is_enqueued = true;
                        break;
                    }
                    case CANCELLED:
                    {
                        //キューイングされていないとみなす
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return is_enqueued;
    }

    private static void WorkerCountCheck()
    {
    }

    private static void Log(String message)
    {
    }
}
