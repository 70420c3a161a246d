package com.briririo.cameramodule.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Where pictures go: the app's own DCIM folder holds one sub-folder per device (its last frame),
 * the shared DCIM folder holds the user's screenshots under the app's name.
 */
public class FileUtils {

    /**
     * The shared folder of the given type, or the app's own one while no external storage is
     * mounted.
     */
    public static String getStoragePath(String type, Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath();
        }
        return appDir(context, type).getAbsolutePath();
    }

    /**
     * The app's own external folder of the given type, or its internal one without external storage.
     */
    public static File appDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        return dir != null ? dir : new File(context.getFilesDir(), type);
    }

    /**
     * DCIM/&lt;app name&gt;/&lt;childPath&gt;/&lt;fileName&gt;; the folders are made if missing.
     */
    public static String getDcimFilePath(Context context, String childPath, String fileName) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return filePath(new File(getStoragePath(Environment.DIRECTORY_DCIM, context), appName + "/" + childPath), fileName);
    }

    /**
     * &lt;app files&gt;/DCIM/&lt;deviceId&gt;/&lt;fileName&gt;; the folders are made if missing.
     */
    public static String getAppDcimFilePath(Context context, String deviceId, String fileName) {
        return filePath(new File(appDir(context, Environment.DIRECTORY_DCIM), deviceId), fileName);
    }

    private static String filePath(File dir, String fileName) {
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * Writes the bitmap as JPEG. Returns false when there is no bitmap or the file can't be written.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static long getFileSize(File file) {
        return file.length();
    }

    /**
     * The file path behind a file: or content: Uri, null when it has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
