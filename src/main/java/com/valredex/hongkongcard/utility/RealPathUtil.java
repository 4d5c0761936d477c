package com.valredex.hongkongcard.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path of a picked image: a file: Uri's own path, or the media store's file column for
 * a content: Uri. Null when the image cannot be found.
 */
public class RealPathUtil {

    /**
     * Also takes the document Uris of the system picker (API 19 on), for images of the media
     * store.
     */
    public static String getRealPathFromURI_API19(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A media document id is "image:<row id>".
            String id = DocumentsContract.getDocumentId(uri);
            return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media._ID + "=?", new String[]{id.substring(id.indexOf(':') + 1)});
        }
        return getRealPathFromURI_API11to18(context, uri);
    }

    public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return queryData(context, uri, null, null);
    }

    public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
        return getRealPathFromURI_API11to18(context, uri);
    }

    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }
}
