/*
 * Stand-in for Android's download service behind DownloadManager (Robolectric's own shadow
 * downloads nothing): enqueue fetches the request's http(s) URI into its destination file on a
 * background thread, query() reports it, remove() drops it and its file, and the finished download
 * is announced with ACTION_DOWNLOAD_COMPLETE. Use with
 * @Config(shadows = [ShadowHostDownloadManager::class, ShadowHostDownloadManager.Request::class]).
 */
package com.lorrara.stubs.download;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(DownloadManager.class)
public class ShadowHostDownloadManager extends ShadowDownloadManager {
    /**
     * Has no last-modified timestamp column, unlike Android's cursor, so looking that column up by
     * name finds none.
     */
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_MEDIA_TYPE,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
    /** Custom shadows get no @Resetter call: an entry counts while Robolectric's shadow (reset per test) holds its request. */
    private static final Map<Long, Download> downloads = new LinkedHashMap<>();

    private static final class Download {
        final long id;
        final DownloadManager.Request real;
        final ShadowRequest request;
        final File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long total = -1;
        volatile long bytes;

        Download(long id, DownloadManager.Request real, File file) {
            this.id = id;
            this.real = real;
            this.request = Shadow.extract(real);
            this.file = file;
        }
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        Uri destination = shadow.getDestination();
        // With no destination set, the file goes to the public Downloads directory under the URI's
        // last path segment; Android keeps such downloads in its own cache space instead.
        File file = destination != null ? new File(destination.getPath()) : new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), shadow.getUri().getLastPathSegment());
        Download download = new Download(id, request, file);
        synchronized (downloads) {
            downloads.put(id, download);
        }
        Thread thread = new Thread(() -> fetch(download), "download-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        for (long id : ids) {
            Download download;
            synchronized (downloads) {
                download = downloads.remove(id);
            }
            if (download != null && getRequest(id) == download.real) {
                download.file.delete();
            }
        }
        return super.remove(ids);
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // Only the ids are read: a status filter set on the query is ignored, unlike Android,
        // which applies it.
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (downloads) {
            for (Download d : downloads.values()) {
                boolean wanted = ids == null || ids.length == 0;
                for (int i = 0; !wanted && i < ids.length; i++) {
                    wanted = ids[i] == d.id;
                }
                if (wanted && getRequest(d.id) == d.real) {
                    cursor.addRow(new Object[]{d.id, text(d.request.getTitle()), text(d.request.getDescription()),
                            d.request.getUri().toString(), text(d.request.getMimeType()), d.total,
                            d.status == DownloadManager.STATUS_SUCCESSFUL ? Uri.fromFile(d.file).toString() : null,
                            d.status, d.reason, d.bytes});
                }
            }
        }
        return cursor;
    }

    private static String text(CharSequence s) {
        return s == null ? null : s.toString();
    }

    private static void fetch(Download d) {
        d.status = DownloadManager.STATUS_RUNNING;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(d.request.getUri().toString()).openConnection();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                finish(d, DownloadManager.STATUS_FAILED, code);
                return;
            }
            d.total = connection.getContentLengthLong();
            File parent = d.file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                finish(d, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_FILE_ERROR);
                return;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(d.file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    d.bytes += n;
                }
            }
            d.total = d.bytes;
            finish(d, DownloadManager.STATUS_SUCCESSFUL, 0);
        } catch (IOException e) {
            finish(d, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
        }
    }

    private static void finish(Download d, int status, int reason) {
        d.reason = reason;
        d.status = status;
        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, d.id)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }

    /**
     * The service's side of setDestinationInExternalPublicDir: it makes the public directory of the
     * given name under external storage, as Android does for apps on legacy external storage
     * (Robolectric's own refuses names that aren't standard directories, and puts "/name" at the root).
     */
    @Implements(DownloadManager.Request.class)
    public static class Request extends ShadowRequest {
        @RealObject private DownloadManager.Request real;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File base = new File(Environment.getExternalStorageDirectory(), dirType);
            // The mkdirs result is ignored, so a directory that can't be made raises nothing here;
            // Android throws IllegalStateException then.
            base.mkdirs();
            setDestinationFromBase(base, subPath);
            return real;
        }
    }
}
