/*
 * Answers from the code dialog: an entered code, or a resend request.
 */
package com.zentanix.audio.vk;

public interface SmsDialogCallback<T> {
    void smsDialogCallback(T code);

    void smsRetryDialogCallback();
}
