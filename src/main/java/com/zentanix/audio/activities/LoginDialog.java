/*
 * Runs the same VK login flow as a cancelable dialog over an existing activity rather than as an
 * activity of its own. showDialog builds the dialog, clears cookies and the WebView cache, and
 * loads the authorization URL. The WebViewClient passes each URL to parseUrl as soon as its page
 * starts loading. A redirect URL saves the token (only when it carries no error) and dismisses the
 * dialog. The dismiss listener then opens ListActivity if VKSdk reports a login, or MainActivity
 * otherwise, and finishes the host activity.
 */
package com.zentanix.audio.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentanix.audio.Auth;
import com.zentanix.player.activities.MainActivity;
import com.vk.sdk.R;
import com.vk.sdk.VKSdk;

public class LoginDialog {
    private static final String TAG = "Kate.LoginActivity";

    WebView webview;
    Dialog dialog;
    RelativeLayout loadingPanel;
    Activity activity;
    TextView checkConnect;
    LinearLayout logoView;


    /**
     * Stores the host activity that isNetworkAvailable and parseUrl use later, so it must run
     * before any page loads.
     */
    public void showDialog(final Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.VK_Transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(com.zentanix.player.R.layout.activity_login_kate);
        // Runs on every dismissal, including Back, because the dialog is cancelable. The host
        // activity is therefore always finished and replaced by one of the two activities.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (VKSdk.isLoggedIn()) {
                    activity.startActivity(new Intent(activity, ListActivity.class));
                } else {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                }
                activity.finish();
            }
        });

        loadingPanel = dialog.findViewById(com.zentanix.player.R.id.loadingPanel);
        checkConnect = dialog.findViewById(com.zentanix.player.R.id.check_connect);
        webview = dialog.findViewById(com.zentanix.player.R.id.vkontakteview);
        logoView = dialog.findViewById(com.zentanix.player.R.id.logo_new);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.clearCache(true);
        webview.setWebViewClient(new VkontakteWebViewClient());
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        String url = Auth.getUrl("YOUR_VK_APP_ID", Auth.getSettings());

        webview.loadUrl(url);
        // For a finishing host activity the dialog is not shown, although the page load has
        // already started.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return false;
        } else {
            return true;
        }
    }


    class VkontakteWebViewClient extends WebViewClient {

        /**
         * Parsing happens as each page starts, so the redirect is handled before its page finishes
         * loading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadingPanel.setVisibility(View.VISIBLE);
            parseUrl(url);
        }

        /**
         * The web view and logo are made visible only here, after a page without "error=" has
         * finished loading while online.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingPanel.setVisibility(View.GONE);
            if (isNetworkAvailable()){
                if (!url.contains("error=")) {
                    logoView.setVisibility(View.VISIBLE);
                    webview.setVisibility(View.VISIBLE);
                }
            } else {
                checkConnect.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Non-redirect URLs are ignored. A redirect with an error saves nothing but still dismisses
     * the dialog. An exception, such as a non-numeric user id, is printed and leaves the dialog
     * open.
     */
    private void parseUrl(String url) {
        if (url == null)
            return;
        try {
            // Query and fragment are left out of the log since they carry the access token
            Log.i(TAG, "url=" + url.split("[?#]")[0]);
            if (url.startsWith(Auth.redirect_url)) {
                if (!url.contains("error=")) {
                    String[] auth = Auth.parseRedirectUrl(url);
                    // For token abc and user 123 this produces the same string as the login
                    // activity:
                    // scope=groups,audio,offline&https_required=1&expires_in=0&access_token=abc&user_id=123.
                    String code = "scope=groups,audio,offline&https_required=1&expires_in=0&access_token="+auth[0]+"&user_id="+Long.parseLong(auth[1]);
                    saveTokenToSharedPreferences(activity.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", code);
                }
                // Dismissing here triggers the listener from showDialog, which chooses the next
                // activity and finishes the host activity.
                dialog.dismiss();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes under the same fixed key the login activity uses. apply() makes the value readable in
     * memory at once and saves it to disk in the background.
     */
    public void saveTokenToSharedPreferences(Context ctx, String tokenKey, String code) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(tokenKey, code);
        edit.apply();
    }

}
