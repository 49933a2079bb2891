package com.zentanix.audio;

import android.net.Uri;

import com.vk.sdk.VKSdk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VK's implicit-flow sign-in in a WebView: the page to open and the redirect that carries the token.
 */
public class Auth {

    public static final String redirect_url = "https://oauth.vk.com/blank.html";

    /** The scope that the saved token string names. */
    public static String getSettings() {
        return "groups,audio,offline";
    }

    /**
     * Only the redirect is encoded here; api_id and settings go into the query as they are, so
     * they must already be URL-safe.
     */
    public static String getUrl(String api_id, String settings) {
        return "https://oauth.vk.com/authorize?client_id=" + api_id + "&display=mobile&scope=" + settings
                + "&redirect_uri=" + Uri.encode(redirect_url) + "&response_type=token&v=" + VKSdk.getApiVersion();
    }

    /**
     * Returns {access_token, user_id} from the redirect; throws when either is missing.
     */
    public static String[] parseRedirectUrl(String url) throws Exception {
        // The patterns match anywhere in the URL, so the values may sit in the query or in the
        // fragment. The first match wins.
        String access_token = extractPattern(url, "access_token=([^&]*)");
        String user_id = extractPattern(url, "user_id=([^&]*)");
        // The message keeps only the part before ? or #, so the token never reaches the exception
        // text.
        if (access_token == null || access_token.isEmpty() || user_id == null || user_id.isEmpty())
            throw new Exception("Failed to parse redirect url " + url.split("[?#]")[0]);
        return new String[]{access_token, user_id};
    }

    private static String extractPattern(String string, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(string);
        return m.find() ? m.group(1) : null;
    }
}
