// Stands in for the device's MediaStore provider, which Robolectric lacks, as far as an app writes to
// Downloads: an item inserted into MediaStore.Downloads is the file <storage>/<RELATIVE_PATH>/<DISPLAY_NAME>,
// and opening the inserted item for writing writes that file.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadsHost extends ContentProvider {
    private final Context context;
    private final File storage;
    private final AtomicLong lastId = new AtomicLong();

    private DownloadsHost(Context context, File storage) {
        this.context = context;
        this.storage = storage;
    }

    /**
     * Registers the provider under MediaStore's authority; storage plays the device's shared
     * storage, whose Download folder the items land in.
     */
    public static void register(Context context, File storage) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new DownloadsHost(context, storage));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A RELATIVE_PATH or DISPLAY_NAME that is left out makes File throw here, and a file that
        // already exists under that name is overwritten. MediaStore instead supplies a default
        // folder and makes the name unique.
        File file = new File(new File(storage, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        Uri item = ContentUris.withAppendedId(uri, lastId.incrementAndGet());
        // A file that cannot be opened is left to the resolver, which then reports the item as not found.
        shadowOf(context.getContentResolver()).registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
        return item;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Unlike MediaStore, this provider serves no queries, type lookups, updates or deletes; each
     * one throws.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("only inserts into Downloads are hosted");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("only inserts into Downloads are hosted");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("only inserts into Downloads are hosted");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("only inserts into Downloads are hosted");
    }
}
