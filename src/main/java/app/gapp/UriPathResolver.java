/*
 * Maps an Android Uri to a filesystem path string, or null when none is found. getPath first
 * handles document Uris from the external storage, downloads and media providers, then falls back
 * on the Uri scheme. The provider and content cases read the _data column through queryDataColumn,
 * while downloads first try the display name under the public Download folder.
 */
package app.gapp;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

public class UriPathResolver {

    /**
     * Returns the _data column of the first matching row, or null when the provider returns no
     * cursor or no rows; getColumnIndexOrThrow throws IllegalArgumentException if that column is
     * absent, and the finally closes the cursor on every path.
     */
    private static String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs,
                    null);

            if (cursor == null || !cursor.moveToFirst()) return null;

            int columnIndex = cursor.getColumnIndexOrThrow(column);
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private static String getDownloadsPath(Context context, Uri uri) {

        String filePath;
        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};

        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {

                String fileName = cursor.getString(0);
                // A display name of a.pdf gives the external storage root plus /Download/a.pdf.
                filePath = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
                if (!TextUtils.isEmpty(filePath)) return filePath;
            }
        }

        // Reached only when the name query gave no row; an id such as raw:/storage/x.pdf holds the
        // path itself and is returned as /storage/x.pdf.
        String id = DocumentsContract.getDocumentId(uri);
        if (id.startsWith("raw:")) return id.replaceFirst("raw:", "");

        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads"),
                Long.parseLong(id));

        return queryDataColumn(context, contentUri, null, null);
    }

    public static String getPath(Context context, Uri uri) {

        if (DocumentsContract.isDocumentUri(context, uri)) {

            if (isExternalStorageDocument(uri)) {

                // A document id of primary:DCIM/a.jpg splits into primary and DCIM/a.jpg, giving
                // the storage root plus /DCIM/a.jpg; ids on other volumes fall through to the
                // scheme checks below.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");

                if ("primary".equalsIgnoreCase(split[0]))
                    return Environment.getExternalStorageDirectory() + "/" + split[1];

            } else if (isDownloadsDocument(uri)) {

                return getDownloadsPath(context, uri);

            } else if (isMediaDocument(uri)) {

                // An id of image:35 picks the images table and looks up _id 35; types other than
                // image, video and audio keep the general external files table.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];

                Uri contentUri = MediaStore.Files.getContentUri("external");

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }

        // Document Uris not resolved above, and plain content or file Uris, are handled by scheme;
        // any other scheme yields null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {

            if (isGooglePhotosUri(uri)) return uri.getLastPathSegment();

            return queryDataColumn(context, uri, null, null);

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {

            return uri.getPath();
        }

        return null;
    }

    /**
     * The constant sits on the left of equals, so a Uri with no authority gives false instead of a
     * NullPointerException.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
