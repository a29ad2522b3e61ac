/*
 * Exposes verified update packages from the app cache to the system installer as read-only content
 * URIs. uri() builds a URI whose single path segment is the file name, and resolve() maps it back.
 * resolve() accepts only a 64-hex-digit .apk name under the <package>.updates authority, so
 * temporary download files and other paths cannot be reached. getType, openFile and query resolve
 * the URI first, and the write operations refuse outright.
 */
package cn.solbemex.shufang;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public final class UpdateFileProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";

    /**
     * Shared with ReleaseUpdate, which writes packages here; this provider only reads from it.
     */
    static File directory(Context context) {
        return new File(context.getCacheDir(), "verified-updates");
    }

    static Uri uri(Context context, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".updates")
                .appendPath(file.getName())
                .build();
    }

    private File resolve(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // One segment that matches the exact name pattern leaves no room for separators or "..",
        // and the authority must equal <package>.updates.
        if (segments.size() != 1
                || !segments.get(0).matches("[0-9a-f]{64}\\.apk")
                || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())) {
            throw new IllegalArgumentException("无效的更新包");
        }
        return new File(directory(getContext()), segments.get(0));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        this.resolve(uri);
        return MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) {
            throw new SecurityException("更新包仅供读取");
        }
        return ParcelFileDescriptor.open(this.resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] arguments,
            String sort
    ) {
        File file = this.resolve(uri);
        // With no projection both openable columns are returned; unknown column names are skipped,
        // and the cursor always holds exactly one row.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String name : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(name)) {
                names.add(name);
                // The display name is fixed and does not depend on the hash-based file name.
                values.add("长篇书房.apk");
            }
            if (OpenableColumns.SIZE.equals(name)) {
                names.add(name);
                values.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(names.toArray(new String[0]), 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
