/*
 * Checks the update content provider through the app's ContentResolver. Before
 * UpdateChannel.readyFile exists, a query on the verified.apk URI gives no cursor. After the
 * build's update APK is copied there, the same URI reports the channel's file name and the byte
 * count, streams exactly those bytes and has the APK type. Another path under the same authority
 * gives nothing, and every write open, insert, update and delete is refused.
 */
package com.solsavex.sunshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.solsavex.sunshot.stubs.StandIns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateFileProviderTest extends AppTest {
    @Test public void installerReadsOnlyTheVerifiedApk() throws Exception {
        Uri apk = Uri.parse("content://com.solsavex.sunshot.update/verified.apk");
        ContentResolver resolver = app.getContentResolver();
        // No ready file has been written yet, so the provider answers with null instead of an
        // empty cursor.
        assertNull(resolver.query(apk, null, null, null, null));

        File ready = UpdateChannel.readyFile(app);
        // mkdirs returns false for a folder that already exists, so this assertion needs a fresh
        // app data directory with no update folder in it.
        assertTrue(ready.getParentFile().mkdirs());
        // This is the APK the build places under StandIns.DIR, the same file StandIns.install
        // publishes.
        byte[] bytes = Files.readAllBytes(new File(StandIns.DIR, "update.apk").toPath());
        Files.write(ready.toPath(), bytes);
        try (Cursor row = resolver.query(apk, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(UpdateChannel.FILE_NAME, row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // SIZE must equal the number of bytes copied, so the provider reports the current
            // length of the file.
            assertEquals(bytes.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream input = resolver.openInputStream(apk)) { assertArrayEquals(bytes, input.readAllBytes()); }
        assertEquals(UpdateFileProvider.APK_TYPE, resolver.getType(apk));

        Uri other = Uri.parse("content://com.solsavex.sunshot.update/other.apk");
        assertNull(resolver.query(other, null, null, null, null));
        assertNull(resolver.getType(other));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
        // Opening for writing fails with the same exception as an unknown path, even for the URI
        // that can be read.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(apk, "w"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(apk, "rw"));
        // Row changes are refused with an exception rather than quietly ignored.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(apk, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(apk, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(apk, null, null));
    }
}
