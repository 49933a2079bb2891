/*
 * Shows a transparent dialog that links audio files already sitting in a cache folder to the
 * user's audio list, then reports how many links were made. showDialog stores the activity, finds
 * the views, shows the dialog and calls importCache. When a network is connected, importCache
 * fetches the audio list through the VK API and hands the parsed list to the CheckCache background
 * task. CheckCache matches track ids against file names and records each match through the
 * database helper. Its onPostExecute shows the count and closes the dialog. The activity, title
 * and dialog fields are set only in showDialog and are read by every later callback, so showDialog
 * has to run before importCache.
 */
package com.zentanix.audio.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentanix.audio.database.AudioDatabaseHelper;
import com.zentanix.audio.models.Audio;
import com.zentanix.audio.preferences.PreferencesHelper;
import com.zentanix.audio.utils.AudioUtils;
import com.vk.sdk.R;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportCache {

    /**
     * Set in showDialog; importCache and onPostExecute later write status text into it.
     */
    TextView title;
    RelativeLayout loadingPanel;
    WebView webview;
    Dialog dialog;
    Activity activity;
    LinearLayout logoView;
    int count = 0;


    /**
     * Entry point. It must be called before anything else here, because it fills in the fields the
     * callbacks read, and it starts the import at once.
     */
    public void showDialog(final Activity activity)
    {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.VK_Transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(com.zentanix.player.R.layout.activity_import);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        title            = dialog.findViewById(android.support.v4.R.id.title);
        loadingPanel     = dialog.findViewById(com.zentanix.player.R.id.loadingPanel);

        loadingPanel.setVisibility(View.VISIBLE);
        // The dialog is not shown for an activity that is finishing, but the import below still
        // runs.
        if (!activity.isFinishing())
        {
            dialog.show();
        }
        importCache();
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A null active
     * network counts as offline.
     */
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

    public void importCache()
    {
        if (isNetworkAvailable())
        {
            // Fetches the current user's audio list. The listener is called when the request
            // completes or fails.
            VKRequest request = VKApi.audio().get();
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    List<Audio> vkList = AudioUtils.parseJSONResponseToList(response);
                    // Matching reads the file system and writes to the database, so it runs on an
                    // AsyncTask, whose onPostExecute later closes the dialog.
                    new CheckCache().execute(vkList);
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    // Any error but a cancelled request closes the dialog.
                    if (error.errorCode != VKError.VK_CANCELED) {
                        dialog.dismiss();
                    }
                }
            });
        }
        else
        {
            // Offline case: no request is sent, and the message stays visible for 2500 ms before
            // the dialog closes.
            title.setText(com.zentanix.player.R.string.check_internet);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    dialog.dismiss();
                }
            }, 2500);
        }
    }

    /**
     * Resolves the crow_cache folder under a Download folder inside the document tree whose path
     * is stored in preferences. Either folder is created when it is missing and its parent is
     * writable. It returns null when no path is stored or when the tree or its Download folder
     * cannot be written. The returned folder may itself be read-only, which is why the caller
     * checks canWrite again.
     */
    private DocumentFile crowPathSAF(Context context)
    {
        DocumentFile crowDir = null, crowCache = null;
        String path = PreferencesHelper.getSAFPath(context);
        if (path != null && (path != "not_path"))
        {
            Uri uri = Uri.parse(path);
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
            // An existing Download folder is looked up first, so a new one is created only when
            // the lookup finds nothing.
            crowDir = documentFile.findFile("Download");

            if (documentFile.canWrite()) {
                if (crowDir == null) crowDir = documentFile.createDirectory("Download");
                crowCache = crowDir.findFile("crow_cache");
                if (crowDir.canWrite()) {
                    if (crowCache == null) crowCache = crowDir.createDirectory("crow_cache");
                    Log.d("CheckCache", "crowDirSAF.canWrite() = " + crowCache.canWrite());
                    return crowCache;
                }
            }
        }
        return null;
    }

    /**
     * Takes a single list of audio in params[0] and returns how many database writes it made. The
     * count tallies matches rather than tracks: a track with both an id_owner file and an id file
     * matches twice.
     */
    private class CheckCache extends AsyncTask<List<Audio>, Void, Integer> {

        @Override
        protected Integer doInBackground(List<Audio>... params) {
            String path = PreferencesHelper.getPath(activity);
            AudioDatabaseHelper db = new AudioDatabaseHelper(activity);
            File cacheDir = new File(path);
            List<File> cacheList = new ArrayList<>();
            List<Audio> list = params[0];
            int count = 0;
            // The directory from preferences is used when it is writable. Otherwise the
            // document-tree folder is used instead, so each run scans only one of the two places.
            if (cacheDir.canWrite())
            {
                // An empty directory skips matching entirely, and the result is 0.
                if (cacheDir.listFiles().length > 0)
                {
                    for (int a = 0; a < cacheDir.listFiles().length; a++)
                    {
                        cacheList.add(cacheDir.listFiles()[a]);
                    }

                    for (int d = 0; d < list.size(); d++)
                    {
                        Audio audio = list.get(d);
                        // Tracks already flagged as cached are skipped, so they are not written
                        // again.
                        if (!audio.isCached())
                        {
                            for (File file : cacheList)
                            {
                                // A file belongs to a track when its name is exactly id_ownerId or
                                // just id. For id 123 and owner -45, the names "123_-45" and "123"
                                // match, but "123.mp3" does not.
                                if ((audio.getId() + "_" + audio.getOwnerId()).equals(file.getName()) || String.valueOf(audio.getId()).equals(file.getName()))
                                {
                                    // Here the cache location is stored as a file system path. The
                                    // document-tree branch stores a content URI string instead, so
                                    // cacheFile can hold either form.
                                    audio.setCacheFile(file.getPath());
                                    db.cache(audio);
                                    Log.d("CheckCache", " addCache = " + audio.getId());
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Fallback when the preference directory cannot be written: null means no usable
                // document-tree folder was found, and the result stays 0.
                DocumentFile crowDirSAF = crowPathSAF(activity);
                if (crowDirSAF != null)
                {
                    if (crowDirSAF.canWrite())
                    {
                        DocumentFile[] safList = crowDirSAF.listFiles();
                        Log.d("CheckCache", " length = " + safList.length);
                        // Each name is a query to the document provider, so it is read once here.
                        String[] safNames = new String[safList.length];
                        for (int a = 0; a < safList.length; a++) safNames[a] = safList[a].getName();

                        for (int d = 0; d < list.size(); d++)
                        {
                            Audio audio = list.get(d);
                            if (!audio.isCached())
                            {
                                for (int a = 0; a < safList.length; a++)
                                {
                                    if ((audio.getId() + "_" + audio.getOwnerId()).equals(safNames[a]) || String.valueOf(audio.getId()).equals(safNames[a]))
                                    {
                                        // Document-tree files have no plain path, so the document
                                        // URI string is stored in its place.
                                        audio.setCacheFile(safList[a].getUri().toString());
                                        db.cache(audio);
                                        Log.d("CheckCache", " addCache = " + audio.getId());
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                    else Log.d("CheckCache", " Error SAF check");
                }
                else Log.d("CheckCache", " SAF Path error");
            }
            // The result is 0 whenever no folder could be scanned.
            return count;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            // Shows the count appended to the string resource, then closes the dialog after the
            // same 2500 ms delay used in the offline case.
            title.setText(activity.getResources().getString(com.zentanix.player.R.string.cache_import_count) + result);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    dialog.dismiss();
                }
            }, 2500);
        }
    }
}
