/*
 * Robolectric tests, pinned to SDK 30, of the alarm path of LocalNotificationController.
 * Registering schedules an ELAPSED_REALTIME_WAKEUP alarm, and the test fires its PendingIntent by
 * hand so that LocalNotificationReceiver posts the notification. The tests check trigger times of
 * elapsedRealtime plus seconds × 1000. They also check that the id serves as the request code, so
 * registering the same id again replaces its alarm and cancelling removes it, and that the
 * receiver ignores other actions.
 */
package jp.dalvelia.utawarelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Below Android 12 (SDK 30): an exact alarm broadcasts to LocalNotificationReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 30)
public class LocalNotificationAlarmTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final LocalNotificationController controller = new LocalNotificationController();

    @Test
    public void alarmBroadcastPostsTheNotification() throws Exception {
        // The clock is read before registering so that the expected trigger is now plus the delay.
        // Robolectric's clock does not move between these calls, so the sum is exact.
        long now = SystemClock.elapsedRealtime();
        controller.NotificationRegister(3, "Event", "Starts soon", 3600);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 3600 s × 1000 = 3 600 000 ms after now.
        assertEquals(now + 3_600_000L, alarm.getTriggerAtMs());

        // send fires the alarm's PendingIntent as the alarm manager would, and idling the main
        // looper then runs the receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(manager).getNotification(3);
        assertEquals("game_notification", notification.getChannelId());
        assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Starts soon", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.firebase_notification_icon, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessagingUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void cancelRemovesTheAlarmAndAnUnknownIdIsANoOp() {
        controller.NotificationRegister(3, "Event", "Starts soon", 60);
        controller.NotificationRegister(4, "Gift", "A gift has arrived", 60);
        // No alarm exists for id 99, so cancelling it changes nothing and throws nothing, and both
        // alarms stay.
        controller.NotificationCancel(99);
        assertEquals(2, alarms.getScheduledAlarms().size());
        controller.NotificationCancel(3);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm that remains carries request code 4, the id it was registered with.
        assertEquals(4, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void registeringAnIdAgainReplacesItsAlarm() {
        long now = SystemClock.elapsedRealtime();
        controller.NotificationRegister(3, "Event", "Starts soon", 3600);
        // The second registration of id 3 replaces the first rather than adding a second alarm.
        // One alarm remains, due at now + 60 000 ms.
        controller.NotificationRegister(3, "Event", "Starts now", 60);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 60_000L, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aDelayOfMonthsIsNotCutShort() {
        long now = SystemClock.elapsedRealtime();
        // 3 000 000 s × 1000 = 3 000 000 000 ms, which is above Integer.MAX_VALUE (2 147 483 647).
        // The millisecond delay must therefore be computed as a long, because int arithmetic would
        // overflow and schedule the wrong time.
        controller.NotificationRegister(5, "Login bonus", "Come back", 3_000_000);
        assertEquals(now + 3_000_000_000L, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aBroadcastWithAnotherActionPostsNothing() {
        // The intent targets the receiver directly and carries an id, title and message. Only its
        // action differs, and that alone must stop the posting.
        Intent other = new Intent(app, LocalNotificationReceiver.class).setAction("another.action")
                .putExtra("notification_id", 3).putExtra("title", "Event").putExtra("message", "Starts soon");
        // onReceive is called directly, without any broadcast delivery.
        new LocalNotificationReceiver().onReceive(app, other);
        assertNull(shadowOf(manager).getNotification(3));
    }
}
