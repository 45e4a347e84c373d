/*
 * Robolectric tests of RuntimePermissionsActivity, which requests the notification, exact-alarm
 * and four ad-services permissions under one request code. Each test grants some permissions
 * through the shadow application, starts the activity, and then inspects the last permission
 * request, the dialog shown after a denial, or whether the activity finishes. Covered cases:
 * finishing at once when all are granted, one request per first boot listing only the missing
 * permissions, finishing when only the first-boot-waived ones are denied, a rationale dialog that
 * asks again, and a final denial that opens app settings and asks again on return.
 */
package jp.dalvelia.utawarelf;

import static jp.dalvelia.utawarelf.RuntimePermissionsActivity.ACCESS_ADSERVICES_AD_ID;
import static jp.dalvelia.utawarelf.RuntimePermissionsActivity.ACCESS_ADSERVICES_ATTRIBUTION;
import static jp.dalvelia.utawarelf.RuntimePermissionsActivity.ACCESS_ADSERVICES_CUSTOM_AUDIENCE;
import static jp.dalvelia.utawarelf.RuntimePermissionsActivity.ACCESS_ADSERVICES_TOPICS;
import static jp.dalvelia.utawarelf.RuntimePermissionsActivity.POST_NOTIFICATIONS;
import static jp.dalvelia.utawarelf.RuntimePermissionsActivity.SCHEDULE_EXACT_ALARM;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionsActivityTest {
    /**
     * This must equal the activity's own request code. The tests assert it on the request and pass
     * it back into onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 20200204;
    private static final String[] AD_SERVICES = {ACCESS_ADSERVICES_AD_ID, ACCESS_ADSERVICES_ATTRIBUTION,
            ACCESS_ADSERVICES_CUSTOM_AUDIENCE, ACCESS_ADSERVICES_TOPICS};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<RuntimePermissionsActivity> controller;
    private RuntimePermissionsActivity activity;

    /**
     * The reset names the private field by its string, so renaming mFirstBoot breaks every test
     * here.
     */
    @Before
    public void firstBoot() {
        // The flag is static and lives as long as the process: each test is a fresh first boot.
        ReflectionHelpers.setStaticField(RuntimePermissionsActivity.class, "mFirstBoot", true);
    }

    private void start() {
        // setup drives create, start, resume and visible, so the activity's first request is made
        // inside this call.
        controller = Robolectric.buildActivity(RuntimePermissionsActivity.class).setup();
        activity = controller.get();
    }

    private PermissionsRequest lastRequest() {
        // Only the most recent request is kept, so comparing the result with assertSame or
        // assertNotSame tells whether a new request was made.
        return shadowOf(activity).getLastRequestedPermission();
    }

    private AlertDialog denyAdId(boolean canAskAgain) {
        // A rationale value of true means the user may be asked again. False after a denial means
        // the denial is final. This choice selects which dialog the activity shows.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_ADSERVICES_AD_ID, canAskAgain);
        activity.onRequestPermissionsResult(REQUEST_CODE, new String[] {ACCESS_ADSERVICES_AD_ID},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial is expected to bring up an AlertDialog, and the latest one shown is returned.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void clickButton(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click left queued on the main looper, such as a new request or
        // the start of settings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishesAtOnceWhenEverythingIsGranted() {
        // All six permissions are granted, so both static checks pass before any activity exists,
        // and the activity finishes during setup.
        shadowOf(app).grantPermissions(AD_SERVICES);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, SCHEDULE_EXACT_ALARM);
        assertTrue(RuntimePermissionsActivity.isPermissionGranted());
        assertTrue(RuntimePermissionsActivity.IsPostNotification());
        start();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstBootRequestsEachMissingPermissionOnceAndBackDoesNothing() {
        // Only the ad ID permission is granted, so the request lists the other five, in the order
        // asserted below.
        shadowOf(app).grantPermissions(ACCESS_ADSERVICES_AD_ID);
        assertFalse(RuntimePermissionsActivity.IsPostNotification());
        start();
        PermissionsRequest request = lastRequest();
        assertEquals(REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[] {POST_NOTIFICATIONS, SCHEDULE_EXACT_ALARM, ACCESS_ADSERVICES_ATTRIBUTION,
                ACCESS_ADSERVICES_CUSTOM_AUDIENCE, ACCESS_ADSERVICES_TOPICS}, request.requestedPermissions);

        // The system's permission dialog pauses the activity; its answer, not the resume, goes on.
        controller.pause().resume();
        // The resume after the pause must not issue a second request.
        assertSame(request, lastRequest());
        // Back is ignored while the request is out, and the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void denialsOfTheFirstBootWaivedPermissionsFinish() {
        shadowOf(app).grantPermissions(AD_SERVICES);
        start();
        // With every ad-services permission granted, only the notification and exact-alarm
        // permissions are asked for.
        assertArrayEquals(new String[] {POST_NOTIFICATIONS, SCHEDULE_EXACT_ALARM}, lastRequest().requestedPermissions);
        activity.onRequestPermissionsResult(REQUEST_CODE, new String[] {POST_NOTIFICATIONS, SCHEDULE_EXACT_ALARM},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Denying both permissions still finishes the activity, and isPermissionGranted still
        // reports true, so neither of these two is required for it.
        assertTrue(activity.isFinishing());
        assertTrue(RuntimePermissionsActivity.isPermissionGranted());
    }

    @Test
    public void aDenialThatCanBeAskedAgainShowsADialogThatAsksAgain() {
        start();
        PermissionsRequest first = lastRequest();
        // With a rationale allowed, the dialog stays up and the activity stays open.
        AlertDialog dialog = denyAdId(true);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        clickButton(dialog);
        // Clicking the dialog's button issues a fresh request.
        assertNotSame(first, lastRequest());
    }

    @Test
    public void aFinalDenialOpensTheAppSettingsAndAsksAgainOnReturn() {
        start();
        PermissionsRequest first = lastRequest();
        AlertDialog dialog = denyAdId(false);
        // The final-denial dialog names the app's package in its message.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getPackageName()));

        clickButton(dialog);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The button opens this app's details page in system settings, addressed by a package:
        // URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:jp.dalvelia.utawarelf"), settings.getData());
        // No new request is made while settings are open.
        assertSame(first, lastRequest());

        controller.pause().resume();
        // Returning from settings, seen as a pause and then a resume, makes a new request.
        assertNotSame(first, lastRequest());
    }
}
