/*
 * Robolectric tests of LoginActivity's password login. Each test types credentials and presses the
 * login button, then checks the result, the spinner, the toast or the code dialog. Different
 * credentials are expected to lead to direct success, refusal, an SMS code or an authenticator-app
 * code. The code dialog's own behaviour is also checked: its hidden next button, the resend
 * countdown and the close button.
 */
package com.zentanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vk.sdk.VKSdk;
import com.zentanix.audio.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Password login through VK's token endpoint, and the two-step code dialog it opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends VkStubTest {

    /**
     * Created anew for each test, since JUnit makes a new instance per test.
     */
    private final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

    /**
     * Fills both fields and presses login, as a user would.
     */
    private void logIn(String login, String password) {
        ((EditText) activity.findViewById(R.id.input_email)).setText(login);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Success means the activity is finishing, the SDK is logged in and the result is RESULT_OK
     * with user_id. The default of 0 makes a missing extra fail.
     */
    private void assertLoggedInAs(long userId) throws InterruptedException {
        waitFor(activity::isFinishing);
        assertTrue(VKSdk.isLoggedIn());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(userId, shadowOf(activity).getResultIntent().getLongExtra("user_id", 0));
    }

    private Dialog codeDialog() throws InterruptedException {
        // The code dialog appears only after the login request answers, hence the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void rightPasswordLogsIn() throws Exception {
        // These credentials are expected to succeed at once as user 1.
        logIn("ivan@example.com", "secret1");
        assertLoggedInAs(1);
    }

    @Test
    public void wrongPasswordHidesSpinnerAndStays() throws Exception {
        // A refused password ends with the spinner hidden, no token and the screen still open.
        logIn("ivan@example.com", "wrong");
        View progress = activity.findViewById(R.id.progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertFalse(VKSdk.isLoggedIn());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noNetworkSendsNothing() {
        // Removes the active network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn("ivan@example.com", "secret1");
        // The request is never sent: a check_internet toast appears, the spinner stays hidden and
        // no login happens.
        assertEquals(activity.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertFalse(VKSdk.isLoggedIn());
    }

    @Test
    public void smsCodeLogsIn() throws Exception {
        // This login is expected to need an SMS code and then log in as user 2.
        logIn("+79990000002", "secret2");
        Dialog dialog = codeDialog();
        // The title view comes from the VK SDK's resources, not the app's.
        assertEquals(activity.getString(R.string.auth_sms_was_sent), ((TextView) dialog.findViewById(com.vk.sdk.R.id.title)).getText().toString());
        TextView phone = dialog.findViewById(R.id.phone_number);
        // The phone_mask from the answer is shown as given.
        assertEquals("+7 (999) ***-**-02", phone.getText().toString());
        assertEquals(View.VISIBLE, phone.getVisibility());

        View next = dialog.findViewById(R.id.btn_next);
        // Next stays hidden until a code is typed, and the resend link is hidden during SMS
        // validation.
        assertEquals(View.GONE, next.getVisibility());
        ((EditText) dialog.findViewById(R.id.input_code)).setText("2222");
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.send_sms).getVisibility());
        // Submitting the code completes the login.
        next.performClick();
        assertLoggedInAs(2);
    }

    @Test
    public void appCodeResendCountsDownAndCloseDismisses() throws Exception {
        // This login is expected to ask for a code from an authenticator app.
        logIn("oleg@example.com", "secret3");
        Dialog dialog = codeDialog();
        assertEquals(activity.getString(R.string.auth_2fa_app), ((TextView) dialog.findViewById(com.vk.sdk.R.id.title)).getText().toString());

        TextView sendSms = dialog.findViewById(R.id.send_sms);
        // Asking for an SMS starts a countdown; idling runs the work that was posted.
        sendSms.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The text must be the countdown string with a time from 1:00 to 2:59, for example 1:59,
        // and the link must be disabled.
        assertTrue(sendSms.getText().toString().matches(activity.getString(R.string.auth_sms_will_be_received_during, "[12]:[0-5][0-9]")));
        assertFalse(sendSms.isClickable());
        // After two minutes the countdown is over and the link offers a resend again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(activity.getString(R.string.auth_not_receive_code), sendSms.getText().toString());
        assertTrue(sendSms.isClickable());

        // Close dismisses the dialog without logging in.
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(VKSdk.isLoggedIn());
    }
}
