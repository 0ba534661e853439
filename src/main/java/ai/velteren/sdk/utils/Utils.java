/*
 * Static helpers that copy bundled assets into app storage and copy files into the public
 * Downloads folder, delete folder trees, turn nested maps into JSON, format time zone offsets and
 * map a region of interest to the device orientation. The copy helpers handle errors differently:
 * the asset copy throws HealthMonitorException, while the Downloads copies report failure by
 * returning false. withLeadingSlash and withTrailingSlash need a non-empty path.
 */
package ai.velteren.sdk.utils;

import ai.velteren.sdk.api.HealthMonitorException;
import ai.velteren.sdk.api.images.DeviceOrientation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static String withLeadingSlash(String path) {
        // An empty path throws StringIndexOutOfBoundsException here.
        if (path.charAt(0) == '/') {
            return path;
        } else return "/" + path;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject fillJsonObject(Map<String, Object> options, JSONObject json) throws JSONException {
        if (options == null || options.isEmpty()) {
            return json;
        }
        for (Map.Entry<String, Object> option : options.entrySet()) {
            if (option.getValue() == null) {
                continue;
            }

            if (option.getValue() instanceof Map) {
                // The child is put first and read back with getJSONObject, so the recursive call
                // fills the object already stored in the parent.
                json.put(option.getKey(), new JSONObject());

                fillJsonObject((Map<String, Object>) option.getValue(), json.getJSONObject(option.getKey()));
            } else {
                // All other values are passed to JSONObject.put unchanged.
                json.put(option.getKey(), option.getValue());
            }
        }

        return json;
    }

    private static void copyAssetFile(Context context, String source, String destination) throws IOException {
        // Both streams are closed when the block ends, also when a read or write throws.
        try (InputStream in = context.getAssets().open(source);
             OutputStream out = Files.newOutputStream(Paths.get(destination))) {
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static boolean copyFolderToDownloads(@NonNull ContentResolver resolver, @NonNull String rootPath, @NonNull String destParentFolder) {
        // Only plain files at the top level are copied and subdirectories are skipped; listFiles
        // returns null when the path is missing or is not a directory, and that counts as success.
        File[] files = new File(rootPath).listFiles();

        if (files == null) {
            return true;
        }

        boolean success = true;

        for (File file : files) {
            if (file.isDirectory()) continue;

            // The non-short-circuit &= still calls copyToDownloads after a failure, so every file
            // is tried, and the result is false if any copy failed.
            success &= copyToDownloads(resolver, file.getPath(), destParentFolder);
        }

        return success;
    }

    public static String copyFromAssetManager(Context context, String source, String destination) {
        // The destination always lies under the app's internal files directory: destination models
        // with files dir /data/app/files gives /data/app/files/models.
        String destinationPathWithPrefix = context.getFilesDir() + withLeadingSlash(destination);

        File destinationDirectory = new File(destinationPathWithPrefix);
        try {
            // The directory is created before the assets are listed, so even an empty asset folder
            // leaves an existing destination directory.
            ensureDirectory(destinationDirectory);

            final AssetManager assetManager = context.getAssets();
            String[] assetsInDirectory = assetManager.list(source);
            if (assetsInDirectory == null) {
                return destinationPathWithPrefix;
            }

            for (String asset : assetsInDirectory) {
                // Asset paths are relative to the asset root and are joined with a single slash.
                String assetPath = withTrailingSlash(source) + asset;

                String[] secondLevelSubDirectory = assetManager.list(assetPath);
                if (secondLevelSubDirectory == null) {
                    return destinationPathWithPrefix;
                }
                // An entry with no children is copied as a file; otherwise it is a folder, and the
                // method recurses with the destination extended by the entry name, so the tree is
                // mirrored.
                if (secondLevelSubDirectory.length == 0) {
                    String destinationFilePath = withTrailingSlash(destinationPathWithPrefix) + asset;
                    copyAssetFile(context, assetPath, destinationFilePath);
                } else {
                    copyFromAssetManager(context, assetPath, withTrailingSlash(destination) + asset);
                }
            }
        } catch (IOException e) {
            // Any IOException from creating, listing or copying stops the whole copy with this
            // error, and files already copied stay in place.
            throw new HealthMonitorException("INITIALIZATION", 30500);
        }

        return destinationPathWithPrefix;
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Same chunked loop as copyAssetFile; neither stream is closed here, which is left to the
        // caller.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    public static boolean copyToDownloads(@NonNull ContentResolver resolver, @NonNull String fullPath, @NonNull String folder) {
        Path sourcePath = Paths.get(fullPath);
        // Only the file name is kept, and it is written under Downloads/folder.
        String fileName = sourcePath.getFileName().toString();
        String relativePath = Environment.DIRECTORY_DOWNLOADS + File.separator + folder;

        try {
            OutputStream out;
            // Before Android 10 (Q) the file is written directly in the public Downloads
            // directory, which is created when needed; from Q on, a MediaStore Downloads entry is
            // inserted with the name and relative path, and its output stream is opened.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Path downloadDirectory = Paths.get(Environment.getExternalStoragePublicDirectory(relativePath).toString());
                if (!Files.exists(downloadDirectory)) {
                    Files.createDirectories(downloadDirectory);
                }
                // A file with the same name is overwritten, because newOutputStream truncates by
                // default.
                out = Files.newOutputStream(new File(downloadDirectory.toString(), fileName).toPath());
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);
                out = resolver.openOutputStream(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues));
            }
            // Opened after the output stream exists; both are closed, the output stream also when
            // the source cannot be opened.
            try (out; InputStream in = Files.newInputStream(Paths.get(sourcePath.toString()))) {
                copyStream(in, out);
                return true;
            }
        } catch (IOException | OutOfMemoryError ignored) {

        }

        // Reached after any IOException or OutOfMemoryError, so the caller sees only false.
        return false;
    }

    private static void ensureDirectory(File directory) throws IOException {
        // The result of mkdirs is ignored; isDirectory afterwards decides success, which also
        // covers a directory that another call created at the same time.
        if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
            if (!directory.isDirectory()) {
                throw new IOException("Unable to create directory");
            }
        } else {
            // A plain file already at the path is an error and is not replaced.
            if (!directory.isDirectory()) {
                throw new IOException("Can't create directory, a file is in the way");
            }
        }
    }

    public static boolean deleteFolder(@NonNull File parentDirectory) {
        // Depth-first: children are removed before their parent, because File.delete removes only
        // empty directories; for a plain file listFiles returns null and only the final delete
        // runs.
        File[] files = parentDirectory.listFiles();

        if (files != null) {
            for (File file : files) {
                // Symbolic links are removed without being followed, so their targets are not
                // deleted.
                if (!Files.isSymbolicLink(file.toPath())) {
                    deleteFolder(file);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }

        // Only the result of this top-level delete is returned; a failed child delete shows up
        // here as false because the directory is left non-empty.
        return parentDirectory.delete();
    }

    public static Integer doubleToInteger(Double aDouble) {
        if (aDouble == null) {
            return null;
        }

        // Math.round rounds halves toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(aDouble);
    }

    private static String withTrailingSlash(String path) {
        // An empty path throws here too.
        if (path.charAt(path.length() - 1) == '/') {
            return path;
        } else return path + "/";
    }

    public static String getDaylightSavingOffset() {
        // The current offset minus the raw offset is the daylight saving shift in seconds: 3600
        // during summer time gives +01:00, otherwise +00:00.
        int offset = (TimeZone.getDefault().getOffset(System.currentTimeMillis()) - TimeZone.getDefault().getRawOffset()) / 1000;
        // Hours keep the sign and minutes take the absolute remainder, so -12600 seconds gives
        // hours -3 and minutes 30, formatted as -03:30.
        int hours = offset / 3600;
        int minutes = Math.abs(offset / 60) % 60;

        // Locale.US keeps ASCII digits and signs whatever the default locale is.
        return String.format(Locale.US, "%+03d:%02d", hours, minutes);
    }

    public static String getTimeZoneOffset() {
        // The raw offset ignores daylight saving: 19800 seconds gives hours 5 and minutes 30,
        // formatted as +05:30.
        int offset = TimeZone.getDefault().getRawOffset() / 1000;
        int hours = offset / 3600;
        int minutes = Math.abs(offset / 60) % 60;

        return String.format(Locale.US, "%+03d:%02d", hours, minutes);
    }

    public static JSONObject mapToJson(Map<String, Object> mapData) {
        // Null or empty input returns null rather than an empty object, and so does a
        // JSONException, such as from a non-finite number.
        if (mapData == null || mapData.isEmpty()) {
            return null;
        }

        try {
            return fillJsonObject(mapData, new JSONObject());
        } catch (JSONException ignored) {
        }

        return null;
    }

    public static Rect resolveROI(Rect relativeROI, int displayWidth, int displayHeight, DeviceOrientation orientation) {
        // Rect.isEmpty is true when the width or height is not positive, and such a region also
        // returns null.
        if (relativeROI == null || relativeROI.isEmpty()) {
            return null;
        }

        Matrix matrix = new Matrix();
        // Works on a float copy; the offsets below are computed from the original relativeROI
        // values.
        RectF resolvedROI = new RectF(relativeROI);

        // A null orientation, or any orientation without a case below, returns the rectangle
        // unchanged.
        if (orientation != null) {
            switch (orientation) {
                case PORTRAIT_UPSIDE_DOWN:
                    // Mirrors the box through the display center: on a 1000x2000 display, a
                    // 300x400 box at left 100, top 200 moves to left 600, top 1400.
                    resolvedROI.offsetTo(displayWidth - relativeROI.width() - relativeROI.left,
                            displayHeight - relativeROI.height() - relativeROI.top);
                    break;
                case LANDSCAPE_LEFT:
                    // A 90 degree turn about the box center swaps its width and height; offsetTo
                    // then places the box.
                    matrix.setRotate(90, resolvedROI.centerX(), resolvedROI.centerY());
                    matrix.mapRect(resolvedROI);
                    // The new top-left is (top, displayHeight minus right): box 100,200 to 400,600
                    // on a 2000-tall display gives left 200, top 1600, 400 wide and 300 tall.
                    resolvedROI.offsetTo(relativeROI.top, displayHeight - relativeROI.right);
                    break;
                case LANDSCAPE_RIGHT:
                    matrix.setRotate(90, resolvedROI.centerX(), resolvedROI.centerY());
                    matrix.mapRect(resolvedROI);
                    // The new top-left is (displayWidth minus bottom, left): the same box on a
                    // 1000-wide display gives left 400, top 100.
                    resolvedROI.offsetTo(displayWidth - relativeROI.bottom, relativeROI.left);
                    break;
            }
        }

        // The int casts truncate toward zero, so 12.7 becomes 12.
        return new Rect((int) resolvedROI.left,
                (int) resolvedROI.top,
                (int) resolvedROI.right,
                (int) resolvedROI.bottom);
    }
}
