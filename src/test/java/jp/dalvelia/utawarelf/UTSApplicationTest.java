/*
 * Robolectric tests of UTSApplication and the two notification channel helpers. Robolectric
 * creates the manifest's application before each test, so its start-up has already run. The tests
 * check that it registered itself as the instance and in EntryApplication.mContext, created the
 * high-importance game_notification channel, and reports the version code and build facts. Two
 * tests delete and recreate channels: LocalNotificationController's game channel and the OBB
 * downloader's channel, whose CreateChannel leaves an existing channel with the same id untouched.
 */
package jp.dalvelia.utawarelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UTSApplicationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void startFromTheManifestCreatesTheGameChannel() {
        // Robolectric built the manifest's application class, not a plain Application.
        assertTrue(app instanceof UTSApplication);
        assertSame(app, UTSApplication.getInstance());
        assertSame(app, EntryApplication.mContext);
        NotificationChannel channel = manager.getNotificationChannel("game_notification");
        assertEquals("Game notifications", channel.getName());
        assertEquals("Notices from the game", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void deviceAndAppFacts() {
        // The version code is read from the installed package, so the expected 179 must match the
        // manifest.
        assertEquals(179, UTSApplication.getVersionCode(app));
        // The build-fact getters must return the Build values unchanged.
        assertEquals(Build.VERSION.SDK_INT, UTSApplication.GetApiLevel());
        assertEquals(Build.VERSION.RELEASE, UTSApplication.GetOSVersion());
        assertEquals(Build.MODEL, UTSApplication.GetModel());
    }

    @Test
    public void gameChannelIsDeletedAndCreatedAgain() {
        LocalNotificationController controller = new LocalNotificationController();
        // The game channel already exists here, created during start-up.
        assertNotNull(controller.GetChannel());
        controller.DeleteChannel();
        assertFalse(controller.HasChannel());
        controller.CreateChannel();
        assertTrue(controller.HasChannel());
    }

    @Test
    public void downloaderChannelKeepsAnExistingChannelAndIsDeleted() {
        String id = unityOBBDownloaderNotificationChannel.GetChannelId();
        assertEquals("obb_downloader", id);
        unityOBBDownloaderNotificationChannel.CreateChannel();
        NotificationChannel created = manager.getNotificationChannel(id);
        assertEquals("Downloads", created.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, created.getImportance());

        // A channel with the same id but a different name and importance is put in place first.
        // createNotificationChannel renames an existing channel, so if CreateChannel skipped its
        // existence check the name would revert to Downloads.
        manager.createNotificationChannel(new NotificationChannel(id, "Renamed", NotificationManager.IMPORTANCE_DEFAULT));
        unityOBBDownloaderNotificationChannel.CreateChannel();
        assertEquals("Renamed", manager.getNotificationChannel(id).getName());

        unityOBBDownloaderNotificationChannel.DeleteChannel();
        // A deleted channel reads back as null.
        assertNull(manager.getNotificationChannel(id));
    }
}
