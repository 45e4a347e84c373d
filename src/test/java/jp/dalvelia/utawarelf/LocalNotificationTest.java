/*
 * Robolectric tests, at Robolectric's default SDK, of the WorkManager path of
 * LocalNotificationController. A registered notification becomes a request tagged
 * LocalNotificationWorker.WORKER_TAG, with an initial delay of the given seconds × 1000. The test
 * driver marks the delay as met, and the synchronous executor runs the worker at once, which posts
 * the notification. Other tests check that registering an id again replaces its request, that
 * cancel removes one request, and that cancel-all cancels every tagged request.
 */
package jp.dalvelia.utawarelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Android 12 and up (SDK 35): WorkManager schedules the notification. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final LocalNotificationController controller = new LocalNotificationController();

    /**
     * This runs before each test. The SynchronousExecutor makes enqueuing and state changes happen
     * on the calling thread, so the get() calls and the assertions that follow see them without
     * waiting.
     */
    @Before
    public void initialiseWorkManager() {
        // Android's start-up provider does this on a device; Robolectric runs no provider.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    private List<WorkInfo> tagged() throws Exception {
        // get() blocks on the returned future, which the synchronous executor has already
        // completed.
        return WorkManager.getInstance(app).getWorkInfosByTag(LocalNotificationWorker.WORKER_TAG).get();
    }

    @Test
    public void workerPostsTheNotificationOnceItsDelayIsMet() throws Exception {
        controller.NotificationRegister(7, "Stamina", "Your stamina is full", 600);
        // Only one request exists under the tag at this point, so index 0 is that request.
        WorkInfo request = tagged().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, request.getState());
        // 600 s × 1000 = 600 000 ms.
        assertEquals(600_000L, request.getInitialDelayMillis());
        // Nothing is posted while the request is still waiting out its delay.
        assertEquals(0, shadowOf(manager).size());

        // This marks the delay as met. With no other constraints set, the worker runs at once on
        // the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(request.getId());

        assertEquals(WorkInfo.State.SUCCEEDED, tagged().get(0).getState());
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("game_notification", notification.getChannelId());
        assertEquals("Stamina", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your stamina is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.firebase_notification_icon, notification.getSmallIcon().getResId());
        // The worker's notification must also carry a large icon.
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessagingUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void registeringAnIdAgainReplacesItsRequestAndCancelRemovesIt() throws Exception {
        controller.NotificationRegister(7, "Stamina", "Half full", 60);
        // Same id 7: the 60 s request is replaced by the 120 s one rather than queued beside it.
        controller.NotificationRegister(7, "Stamina", "Full", 120);
        controller.NotificationRegister(8, "Event", "Starts soon", 180);
        // Id 8 is cancelled, so its request leaves the ENQUEUED state.
        controller.NotificationCancel(8);

        List<WorkInfo> enqueued = WorkManager.getInstance(app).getWorkInfos(
                WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
        assertEquals(1, enqueued.size());
        assertEquals(120_000L, enqueued.get(0).getInitialDelayMillis());
    }

    @Test
    public void cancelAllCancelsEveryTaggedRequest() throws Exception {
        controller.NotificationRegister(1, "Event", "Starts soon", 60);
        controller.NotificationRegister(2, "Gift", "A gift has arrived", 120);
        // Cancelling by tag keeps both requests known to WorkManager but moves them to CANCELLED,
        // which is why the tag query below still finds 2. Neither ran, so no notification was
        // posted.
        controller.NotificationCancelAll();

        List<WorkInfo> requests = tagged();
        assertEquals(2, requests.size());
        for (WorkInfo request : requests) {
            assertEquals(WorkInfo.State.CANCELLED, request.getState());
        }
        assertEquals(0, shadowOf(manager).size());
    }
}
