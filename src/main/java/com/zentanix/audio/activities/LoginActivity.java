/*
 * Collects a login and password and hands them to an OfLogin task, showing a progress bar while it
 * runs. The button and the Enter key on the password field both fill the shared lpass array and
 * call startLogin; only the button checks connectivity first. OfLogin reports back through
 * authDialogCallback, which may start a second OfLogin run with the same stored pair.
 */
package com.zentanix.audio.activities;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zentanix.audio.vk.AuthDialogCallback;
import com.zentanix.audio.vk.OfLogin;
import com.zentanix.player.R;
import com.zentanix.player.activities.BaseThemedActivity;
import com.google.android.material.textfield.TextInputEditText;

public class LoginActivity extends BaseThemedActivity implements AuthDialogCallback<String> {
    private static final String TAG = "Kate.LoginActivity";

    /**
     * Index 0 holds the login and index 1 the password; kept as a field so authDialogCallback can
     * resend the pair.
     */
    private String[] lpass = new String[2];
    private Button loginButton;
    private ProgressBar progress;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_dialog);
        loginButton = findViewById(R.id.btn_login);
        progress = findViewById(R.id.progress);

        //инициализация логина и пароля
        TextInputEditText loginText = findViewById(R.id.input_email);
        TextInputEditText passwordText = findViewById(R.id.input_password);

        // Only key-down of Enter submits, so one press starts one login; returning true consumes
        // it.
        passwordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    lpass[0] = loginText.getText().toString();
                    lpass[1] = passwordText.getText().toString();
                    startLogin(lpass);
                    return true;
                }
                return false;
            }
        });


        // When offline, the progress bar is hidden and a toast is shown instead of starting a
        // task.
        loginButton.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                lpass[0] = String.valueOf(loginText.getText());
                lpass[1] = String.valueOf(passwordText.getText());
                startLogin(lpass);
            } else {
                progress.setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, this.getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each call builds a new OfLogin with an empty third argument, this activity acting as both
     * context and callback.
     */
    private void startLogin(String[] lpass) {
        OfLogin loginTask = new OfLogin(this, this, "");
        loginTask.execute(lpass);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * False when there is no active network (null info) or it is not yet connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Back is forwarded to onBackPressed, which also finishes the activity; returning false for
     * every key lets events continue to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * "error" hides the progress bar and "refreshToken" keeps it shown. Any other response becomes
     * the third OfLogin argument for a new run with the stored pair, if the network is up. The
     * response must be non-null since equals is called on it.
     */
    @Override
    public void authDialogCallback(String response) {
        if(response.equals("error")){
            progress.setVisibility(View.GONE);
        } else if (response.equals("refreshToken")) {
            progress.setVisibility(View.VISIBLE);
        } else if(isNetworkAvailable()){
            progress.setVisibility(View.VISIBLE);
            OfLogin loginTask = new OfLogin(this, this, response);
            loginTask.execute(lpass);
        } else {
            Toast.makeText(LoginActivity.this, this.getResources().getString(R.string.check_internet), Toast.LENGTH_SHORT).show();
            progress.setVisibility(View.GONE);
        }
    }
}
