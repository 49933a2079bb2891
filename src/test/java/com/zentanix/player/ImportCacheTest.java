package com.zentanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zentanix.audio.activities.ImportCache;
import com.zentanix.audio.database.AudioDatabaseHelper;
import com.zentanix.audio.preferences.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** Matching the user's VK audio list against the files in the cache folder. */
@RunWith(RobolectricTestRunner.class)
public class ImportCacheTest extends VkStubTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Imports from the folder as user 1 and returns the dialog once it shows a count. */
    private Dialog importFrom(File cache) throws Exception {
        saveToken("token1", 1);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(PreferencesHelper.CACHE_PATH, cache.getPath()).apply();
        new ImportCache().showDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> title(dialog).startsWith(activity.getString(R.string.cache_import_count)));
        return dialog;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    private static void assertDismissedAfterDelay(Dialog dialog) {
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void matchingFilesAreStored() throws Exception {
        File cache = folder.newFolder("crow_cache");
        for (String name : new String[]{"456_1", "457", "unrelated.mp3"}) assertTrue(new File(cache, name).createNewFile());
        Dialog dialog = importFrom(cache);
        assertEquals(activity.getString(R.string.cache_import_count) + 2, title(dialog));
        try (AudioDatabaseHelper db = new AudioDatabaseHelper(activity); Cursor rows = db.getReadableDatabase()
                .rawQuery("SELECT id, owner_id, cache_file FROM " + AudioDatabaseHelper.TABLE_CACHE + " ORDER BY id", null)) {
            assertEquals(2, rows.getCount());
            rows.moveToNext();
            assertEquals(456, rows.getLong(0));
            assertEquals(1, rows.getLong(1));
            assertEquals(new File(cache, "456_1").getPath(), rows.getString(2));
            rows.moveToNext();
            assertEquals(457, rows.getLong(0));
            assertEquals(new File(cache, "457").getPath(), rows.getString(2));
        }
        assertDismissedAfterDelay(dialog);
    }

    @Test
    public void missingFolderWithoutTreeFindsNothing() throws Exception {
        Dialog dialog = importFrom(new File(folder.getRoot(), "missing"));
        assertEquals(activity.getString(R.string.cache_import_count) + 0, title(dialog));
    }

    @Test
    public void noNetworkShowsNoticeAndCloses() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new ImportCache().showDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.check_internet), title(dialog));
        assertDismissedAfterDelay(dialog);
    }
}
