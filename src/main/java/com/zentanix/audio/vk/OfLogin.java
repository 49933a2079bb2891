/*
 * Runs VK's password grant off the main thread. doInBackground sends one GET and returns the raw
 * body, or null on any failure. onPostExecute then sorts that body on the main thread into
 * success, a code prompt or "error". The credentials arrive through execute and are kept in lpass,
 * so a resend can replay them with the same callback. Every outcome goes to the
 * AuthDialogCallback. On success the token is also written into the VK SDK's preferences and the
 * activity ends.
 */
package com.zentanix.audio.vk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.zentanix.audio.services.UserService;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Password login: asks VK's token endpoint with {login, password} and the extra query fragment
 * ("&code=..." after a two-step code, or ""). A token is saved and the activity ends with
 * RESULT_OK and "user_id"; need_validation opens the code dialog; anything else reports "error".
 */
public class OfLogin extends AsyncTask<String, Void, String> {

    /**
     * Appended once for an SMS resend; its presence in extra also marks a task as a resend.
     */
    private static final String FORCE_SMS = "&force_sms=1";

    private final Activity activity;
    private final AuthDialogCallback<String> callback;
    private final String extra;
    /**
     * Written in doInBackground and read in onPostExecute for a resend. [0] is the login and [1]
     * the password.
     */
    private String[] lpass;

    public OfLogin(Activity activity, AuthDialogCallback<String> callback, String extra) {
        this.activity = activity;
        this.callback = callback;
        this.extra = extra;
    }

    @Override
    protected String doInBackground(String... lpass) {
        this.lpass = lpass;
        try {
            // Login and password are URI-encoded, but extra is appended as it is, so it must
            // already start with "&" and be encoded.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://oauth.vk.com/token?grant_type=password"
                    + "&client_id=YOUR_VK_APP_ID&client_secret=YOUR_VK_APP_SECRET&username=" + Uri.encode(lpass[0])
                    + "&password=" + Uri.encode(lpass[1]) + "&2fa_supported=1" + extra).openConnection();
            // VK sends its errors with HTTP 401, their body on the error stream.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Loops until read returns -1; the whole body is held in memory.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // A null body fails to parse in onPostExecute and ends in the "error" report.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        try {
            JSONObject json = new JSONObject(body);
            if (json.has("access_token")) {
                // getLong throws if user_id is absent, and that also ends in "error".
                long userId = json.getLong("user_id");
                // For example, token abc and user 1 give
                // "scope=groups,audio,offline&https_required=1&expires_in=0&access_token=abc&user_id=1".
                // The scope matches Auth.getSettings().
                String code = "scope=groups,audio,offline&https_required=1&expires_in=0&access_token=" + json.getString("access_token") + "&user_id=" + userId;
                // This is the preference key under which the VK SDK keeps its token. apply updates
                // the in-memory preferences at once and writes to disk later.
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                        .putString("VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", code).apply();
                // The callback hears "refreshToken" before the user request below is sent.
                callback.authDialogCallback("refreshToken");
                // The activity finishes only from this callback, so it stays open until the user
                // loads. The result carries the id from the token answer, not from the loaded
                // user.
                new UserService(activity).getCurrentUser(user -> {
                    Intent intent = new Intent();
                    intent.putExtra("user_id", userId);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                });
                // Skips the closing "error" report.
                return;
            }
            // optString gives "" for a missing error, so only this exact value leads to the code
            // prompt.
            if ("need_validation".equals(json.optString("error"))) {
                // A resend asks VK for a new SMS; the dialog already showing stays the only one.
                if (!extra.contains(FORCE_SMS)) {
                    // phone_mask becomes null when absent, while validation_type is passed as
                    // given ("" when absent).
                    new VKValidationDialog().show(activity, json.optString("validation_type"), json.optString("phone_mask", null), null, new SmsDialogCallback<String>() {
                        @Override
                        public void smsDialogCallback(String code) {
                            // The typed code goes to the login's callback unchanged.
                            callback.authDialogCallback(code);
                        }

                        @Override
                        public void smsRetryDialogCallback() {
                            // For example, extra "" gives a resend with "&force_sms=1". Since the
                            // dialog opens only when extra lacks FORCE_SMS, a resend's extra gains
                            // it exactly once. The same lpass is replayed.
                            new OfLogin(activity, callback, extra + FORCE_SMS).execute(lpass);
                        }
                    });
                }
                // Returns without "error", even for a resend whose need_validation shows no
                // dialog.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on any exception and on any body with neither access_token nor need_validation,
        // for example a refused password.
        callback.authDialogCallback("error");
    }
}
