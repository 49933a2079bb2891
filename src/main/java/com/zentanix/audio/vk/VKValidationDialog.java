/*
 * Shows a non-cancelable dialog where the user enters a verification code, either from an
 * authenticator app or from an SMS. show() inflates the layout and then relies on onCreateView to
 * bind the view fields that every listener and the timer use. Typing switches between the submit
 * button and the resend link. Submitting hands the code to the callback. Resending starts a
 * two-minute countdown that keeps the link locked until it ends.
 */
package com.zentanix.audio.vk;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentanix.audio.utils.Utils;
import com.zentanix.player.R;

public class VKValidationDialog {

    private Button btnNext;
    private EditText inputCode;
    private TextView title;
    private TextView sendSms;
    private TextView phoneNumber;
    private ImageButton btnClose;
    private Activity activity;
    private TimerUpdater timerUpdater;
    private MaterialDialog dialog;


    /**
     * Binds the child views into fields and returns the same view for the builder. It must run
     * before any listener is attached, or those fields stay null. The title id comes from the VK
     * SDK's resources rather than the app's own.
     */
    public View onCreateView(View v) {
        inputCode = v.findViewById(R.id.input_code);
        title = v.findViewById(com.vk.sdk.R.id.title);
        btnNext = v.findViewById(R.id.btn_next);
        sendSms = v.findViewById(R.id.send_sms);
        phoneNumber = v.findViewById(R.id.phone_number);
        btnClose = v.findViewById(R.id.btn_close);

        return v;
    }


    /**
     * Only the exact type "2fa_app" selects the authenticator title; any other value is treated as
     * SMS and shows phoneMask when it is non-null. type itself must not be null, since equals is
     * called on it.
     */
    public void show(Activity act, String type, String phoneMask, DialogInterface.OnDismissListener onDismiss, SmsDialogCallback<String> callback) {
        activity = act;
        View v = View.inflate(act, R.layout.vk_validation_dialog, null);

        timerUpdater = new TimerUpdater();
        dialog = new MaterialDialog.Builder(act)
                .customView(onCreateView(v), true)
                .cancelable(false)
                .show();

        if (type.equals("2fa_app")) {
            title.setText(act.getResources().getString(R.string.auth_2fa_app));
        } else {
            title.setText(act.getResources().getString(R.string.auth_sms_was_sent));
            if (phoneMask != null) {
                phoneNumber.setText(phoneMask);
                phoneNumber.setVisibility(View.VISIBLE);
            }
        }

        inputCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: clearing the field back to empty hides submit and shows the resend link
                // again, while one typed character reverses that.
                if (s.length() > 0) {
                    btnNext.setVisibility(View.VISIBLE);
                    sendSms.setVisibility(View.GONE);
                } else {
                    btnNext.setVisibility(View.GONE);
                    sendSms.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btnNext.setOnClickListener(v1 -> {
            // The code is prefixed as a query fragment, so typing 12345 passes "&code=12345".
            // Cancelling the timer before dismissing stops onTick from writing to the dialog's
            // views afterwards.
            callback.smsDialogCallback("&code=" + (inputCode.getText() != null ? inputCode.getText().toString() : ""));
            timerUpdater.cancel();
            dialog.dismiss();
        });

        btnClose.setOnClickListener(v1 -> {
            timerUpdater.cancel();
            dialog.dismiss();
        });

        sendSms.setOnClickListener(v1 -> {
            timerUpdater.start();
            // The link stays unclickable until onFinish re-enables it, so resends cannot be
            // repeated during the countdown.
            sendSms.setClickable(false);

            title.setText(act.getResources().getString(R.string.auth_sms_was_sent));
            if (phoneMask != null) {
                phoneNumber.setText(phoneMask);
                phoneNumber.setVisibility(View.VISIBLE);
            }

            callback.smsRetryDialogCallback();
        });

        dialog.setOnCancelListener(dialogInterface -> {
            dialog.dismiss();

        });

        if (onDismiss != null) {
            dialog.setOnDismissListener(onDismiss);
        }

        dialog.show();
    }


    // Counts down two minutes before the code can be requested again
    private class TimerUpdater extends CountDownTimer {
        public TimerUpdater() {
            // 120000 ms in total, with one onTick every 1000 ms to refresh the remaining time.
            super(2 * 60 * 1000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            sendSms.setText(String.format(activity.getResources().getString(R.string.auth_sms_will_be_received_during), Utils.getReadableDurationString(millisUntilFinished)));
        }

        @Override
        public void onFinish() {
            sendSms.setText(activity.getResources().getString(R.string.auth_not_receive_code));
            sendSms.setClickable(true);
        }
    }

}
