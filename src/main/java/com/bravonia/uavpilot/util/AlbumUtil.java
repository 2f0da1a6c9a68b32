package com.bravonia.uavpilot.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file behind an image picked from the album.
 */
public class AlbumUtil {

    /**
     * A file URI gives its path, a content URI the media "_data" column where its provider has one.
     * Null otherwise: the caller then copies the content through the URI.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // A provider may give a null cursor or no rows. A failed query is only logged and
            // falls through to null.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // getColumnIndex gives -1 where the provider has no _data column.
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
