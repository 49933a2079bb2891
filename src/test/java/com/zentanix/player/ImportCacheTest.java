/*
 * Robolectric tests of ImportCache, the dialog that matches cache-folder files against the
 * signed-in user's VK audio list. Each test stores a cache path, and in one case a Storage Access
 * Framework tree, in the default preferences. It then opens the dialog on a plain Activity and
 * waits until the title shows the count found. Stored rows are read back through
 * AudioDatabaseHelper. FolderDocuments, a local ContentProvider, serves the temporary folder as a
 * document tree for the fallback case.
 */
package com.zentanix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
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

    /**
     * JUnit gives each test a fresh temporary folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for every test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Imports from the folder as user 1 and returns the dialog once it shows a count. */
    private Dialog importFrom(File cache) throws Exception {
        // User 1 is also the owner_id the stored rows are expected to carry.
        saveToken("token1", 1);
        // The importer reads this key through PreferencesHelper.getPath. Without it, the default
        // Download/crow_cache on external storage would be used.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(PreferencesHelper.CACHE_PATH, cache.getPath()).apply();
        new ImportCache().showDialog(activity);
        // The latest dialog is the one showDialog just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The count is appended to the cache_import_count text, for example that text followed by
        // 2. Waiting for the prefix gets past any title shown before the import ends.
        waitFor(() -> title(dialog).startsWith(activity.getString(R.string.cache_import_count)));
        return dialog;
    }

    private static String title(Dialog dialog) {
        // R.id.title is looked up inside the dialog's own layout.
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    private static void assertDismissedAfterDelay(Dialog dialog) {
        assertTrue(dialog.isShowing());
        // Advancing the main looper by 2.5 s runs the delayed dismissal. The assert before it
        // proves the dialog was still open until then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void matchingFilesAreStored() throws Exception {
        File cache = folder.newFolder("crow_cache");
        // 456_1 and 457 are expected to match tracks of user 1, and unrelated.mp3 is not.
        // createNewFile makes empty files, so only the names matter.
        for (String name : new String[]{"456_1", "457", "unrelated.mp3"}) assertTrue(new File(cache, name).createNewFile());
        Dialog dialog = importFrom(cache);
        // The count is 2, one for each matching name.
        assertEquals(activity.getString(R.string.cache_import_count) + 2, title(dialog));
        // try-with-resources closes both the cursor and the helper. ORDER BY id puts 456 before
        // 457.
        try (AudioDatabaseHelper db = new AudioDatabaseHelper(activity); Cursor rows = db.getReadableDatabase()
                .rawQuery("SELECT id, owner_id, cache_file FROM " + AudioDatabaseHelper.TABLE_CACHE + " ORDER BY id", null)) {
            assertEquals(2, rows.getCount());
            rows.moveToNext();
            assertEquals(456, rows.getLong(0));
            assertEquals(1, rows.getLong(1));
            // In the local-folder case, cache_file holds the plain file path.
            assertEquals(new File(cache, "456_1").getPath(), rows.getString(2));
            rows.moveToNext();
            assertEquals(457, rows.getLong(0));
            assertEquals(new File(cache, "457").getPath(), rows.getString(2));
        }
        // The dialog closes on its own after showing the count.
        assertDismissedAfterDelay(dialog);
    }

    @Test
    public void missingFolderWithoutTreeFindsNothing() throws Exception {
        // A folder that does not exist, with no SAF_PATH stored (getSAFPath then gives
        // "not_path"), yields a count of 0 instead of an error.
        Dialog dialog = importFrom(new File(folder.getRoot(), "missing"));
        assertEquals(activity.getString(R.string.cache_import_count) + 0, title(dialog));
    }

    @Test
    public void unwritableFolderFallsBackToStorageAccessTree() throws Exception {
        // The files sit under Download/crow_cache inside the tree root, the same relative path as
        // PreferencesHelper's default folder. That is where the importer is expected to find them
        // through the tree.
        File cache = folder.newFolder("Download", "crow_cache");
        for (String name : new String[]{"456_1", "unrelated.mp3"}) assertTrue(new File(cache, name).createNewFile());
        // Registers the provider under AUTHORITY, so resolver queries on the tree URIs reach it.
        Robolectric.setupContentProvider(FolderDocuments.class, FolderDocuments.AUTHORITY);
        // The tree's root document id is the temporary folder's path.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, folder.getRoot().getPath());
        // Gives this package a write grant on the tree URI.
        activity.grantUriPermission(activity.getPackageName(), tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(PreferencesHelper.SAF_PATH, tree.toString()).apply();
        // The configured path is missing, so only the tree can supply files.
        Dialog dialog = importFrom(new File(folder.getRoot(), "missing"));
        // Only 456_1 matches; unrelated.mp3 is skipped.
        assertEquals(activity.getString(R.string.cache_import_count) + 1, title(dialog));
        try (AudioDatabaseHelper db = new AudioDatabaseHelper(activity); Cursor rows = db.getReadableDatabase()
                .rawQuery("SELECT id, cache_file FROM " + AudioDatabaseHelper.TABLE_CACHE, null)) {
            assertTrue(rows.moveToNext());
            assertEquals(456, rows.getLong(0));
            // In the tree case, cache_file is a document URI (the tree plus the file path as
            // document id), not a file path.
            assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, new File(cache, "456_1").getPath()).toString(), rows.getString(1));
        }
    }

    /** A document tree over the local file system, with each file's path as its document id. */
    public static class FolderDocuments extends ContentProvider {
        static final String AUTHORITY = "com.zentanix.player.test.documents";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every document id is an absolute path, so it maps straight to a File.
            File document = new File(DocumentsContract.getDocumentId(uri));
            // A URI ending in /children lists the directory's entries. Any other URI describes the
            // document itself as a single row.
            File[] files = uri.getPath().endsWith("/children") ? document.listFiles() : new File[]{document};
            // Built on the caller's projection; RowBuilder.add(column, value) ignores columns the
            // projection lacks.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File file : files) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                // Every entry, file or folder, claims create and write support. Directories get
                // the document-tree MIME type and files get audio/mpeg.
                row.add(Document.COLUMN_DOCUMENT_ID, file.getPath()).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE);
            }
            return cursor;
        }

        /**
         * The remaining operations do nothing, because the tests only query.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void noNetworkShowsNoticeAndCloses() {
        // Removes the active network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new ImportCache().showDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without a network the title shows check_internet instead of a count, and the dialog
        // still closes on its own.
        assertEquals(activity.getString(R.string.check_internet), title(dialog));
        assertDismissedAfterDelay(dialog);
    }
}
