/*
 * Robolectric test of UTSDialog. The static startActivity launches the UTSDialog activity with a
 * title, message and button label. That activity shows them in a non-cancelable AlertDialog, whose
 * positive button dismisses the dialog and finishes the activity.
 */
package jp.dalvelia.utawarelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UTSDialogTest {
    @Test
    public void showsAModalDialogWhoseButtonClosesItAndTheActivity() {
        UTSDialog.startActivity("Maintenance", "The game is back at 15:00.", "OK");
        // startActivity launches from the application, whose shadow records the intent so it can
        // be replayed into a real activity below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UTSDialog.class.getName(), started.getComponent().getClassName());

        // Building the activity from the recorded intent hands it the extras that startActivity
        // put there.
        UTSDialog activity = Robolectric.buildActivity(UTSDialog.class, started).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Maintenance", shadowOf(dialog).getTitle().toString());
        assertEquals("The game is back at 15:00.", shadowOf(dialog).getMessage().toString());
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it, and only the
        // button can.
        assertFalse(shadowOf(dialog).isCancelable());

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("OK", button.getText().toString());
        button.performClick();
        // Idling runs anything the click queued before the dismissal and finish are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
