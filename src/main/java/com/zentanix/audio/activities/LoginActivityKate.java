/*
 * Runs a VK login page inside a full-screen WebView and returns the logged-in user id to the
 * calling activity. onCreate clears the WebView cache and all cookies, then loads the
 * authorization URL. The WebViewClient passes each page that finishes loading while online and
 * without "error=" to parseUrl. When the redirect URL arrives, parseUrl takes the token and user
 * id from it and saves them as one query-style string under a fixed preference key. It then loads
 * the current user through UserService and finishes with RESULT_OK and a "user_id" extra.
 */
package com.zentanix.audio.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentanix.audio.Auth;
import com.zentanix.audio.services.UserService;
import com.zentanix.player.R;
import com.zentanix.player.activities.BaseThemedActivity;

public class LoginActivityKate extends BaseThemedActivity {
    private static final String TAG = "Kate.LoginActivity";

    WebView webview;
    RelativeLayout loadingPanel, root;
    TextView checkConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_kate);
        loadingPanel = findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(View.VISIBLE);
        root = findViewById(R.id.root);
        checkConnect = findViewById(R.id.check_connect);
        webview = findViewById(R.id.vkontakteview);
        webview.getSettings().setJavaScriptEnabled(true);
        // Clearing the cache and all cookies before loading means no earlier browser session is
        // carried into this login.
        webview.clearCache(true);
        webview.setWebViewClient(new VkontakteWebViewClient());
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        // Builds the authorization URL from the app id and the settings string provided by Auth.
        String url = Auth.getUrl("YOUR_VK_APP_ID", Auth.getSettings());

        webview.loadUrl(url);

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return false;
        } else {
            return true;
        }
    }


    class VkontakteWebViewClient extends WebViewClient {


        /**
         * Shows the spinner while a page loads online, or the connection notice when offline.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (isNetworkAvailable())
            loadingPanel.setVisibility(View.VISIBLE);
            else
            checkConnect.setVisibility(View.VISIBLE);
        }

        /**
         * URLs are handled only once their page has finished loading. A URL containing "error=" is
         * never parsed, so the activity stays on that page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingPanel.setVisibility(View.GONE);
            if (isNetworkAvailable()){
                if (!url.contains("error=")) parseUrl(url);
            } else {
                checkConnect.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Acts only on URLs that begin with the redirect URL. Any other page makes the login layout
     * visible. Any exception, such as a non-numeric user id in Long.parseLong, is only printed,
     * and the activity stays open.
     */
    private void parseUrl(String url) {
        if (url == null)
            return;
        try {

            // Query and fragment are left out of the log since they carry the access token
            Log.i(TAG, "url=" + url.split("[?#]")[0]);
            // Only a redirect without an error goes further; every redirect leaves the method
            // through the return below.
            if (url.startsWith(Auth.redirect_url)) {
                if (!url.contains("error=")) {
                    root.setVisibility(View.GONE);
                    loadingPanel.setVisibility(View.VISIBLE);
                    String[] auth = Auth.parseRedirectUrl(url);
                    // For token abc and user 123 the stored value is
                    // scope=groups,audio,offline&https_required=1&expires_in=0&access_token=abc&user_id=123.
                    // Parsing the user id as a long keeps a non-numeric id out of the stored
                    // string.
                    String code = "scope=groups,audio,offline&https_required=1&expires_in=0&access_token="+auth[0]+"&user_id="+Long.parseLong(auth[1]);
                    saveTokenToSharedPreferences(getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", code);
                    // The result is set and the activity finished only inside this callback, after
                    // the current user has loaded.
                    new UserService(this).getCurrentUser(user -> {
                        Intent intent = new Intent();
                        intent.putExtra("user_id",Long.parseLong(auth[1]));
                        setResult(RESULT_OK, intent);
                        finish();
                    });
                }
                return;
            } else {
                root.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    public void saveTokenToSharedPreferences(Context ctx, String tokenKey, String code) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(tokenKey, code);
        edit.apply();
    }

    /**
     * Back is passed to onBackPressed. false is returned for every key, Back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(  keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
        }
        return false;
    }

    /**
     * Leaves without calling setResult, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
