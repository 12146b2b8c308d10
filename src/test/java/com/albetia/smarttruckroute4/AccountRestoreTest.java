/*
 * Walks Account > Restore by e-mail and order id, from the account screen to the restore job and
 * back. The app server holds the order; the main activity opens the account screen from its menu.
 * The restore dialog is filled and confirmed, and the restore work caught by ShadowWorkQueue is
 * run by hand. Once the success dialog is closed, tapping restore again must open a new dialog.
 */
package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.ShadowWorkQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.AppServer;

/** Account > Restore, by e-mail and order id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkQueue.class)
public class AccountRestoreTest {
    AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // ShadowWorkQueue.work is static, so work left by an earlier test would otherwise be taken
        // here.
        ShadowWorkQueue.work.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Clicks a button on the newest dialog and idles the main looper, so the click handler and any
     * dialog it opens have run before the next lookup. It returns the dialog that was clicked, not
     * one the click opened.
     */
    static AlertDialog clickDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void restoreOpensAgainAfterAnEmailRestore() throws Exception {
        server.addOrder("GPA.21", "driver@example.com", false);
        MainActivityLinksTest.bindLocationService();
        MainActivity main = TestApp.launch().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        shadowOf(main).clickMenuItem(R.id.action_account);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        account.findViewById(R.id.account_restore).performClick();
        clickDialog(DialogInterface.BUTTON_NEUTRAL); // by e-mail and order id
        AlertDialog restore = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) restore.findViewById(R.id.text)).setText("driver@example.com");
        ((EditText) restore.findViewById(R.id.text2)).setText("GPA.21");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Null here would mean confirming the dialog queued no restore work.
        Intent work = ShadowWorkQueue.take("com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.restore_account");
        assertNotNull(work);
        AccountJobIntentService service = Robolectric.setupService(AccountJobIntentService.class);
        // The job runs on a worker thread as the job scheduler would. join comes before idling the
        // looper, so anything the job posted to the main thread is handled and the result dialog
        // is open.
        Thread thread = new Thread(() -> service.onHandleWork(work));
        thread.start();
        thread.join();
        ShadowLooper.idleMainLooper();
        // The result dialog is closed with its negative button but kept, so its title can still be
        // read.
        AlertDialog result = clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(account.getString(R.string.pref_account_restore_result_success), ((TextView) result.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        account.findViewById(R.id.account_restore).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different dialog that is showing proves restore opens again after a finished e-mail
        // restore.
        assertNotSame(result, again);
        assertTrue(again.isShowing());
    }
}
