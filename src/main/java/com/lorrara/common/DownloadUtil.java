/*
 * Wraps Android's DownloadManager in one shared instance that saves files under the external
 * storage root and reports each finished download to its own callback. download deletes any
 * earlier file at the target path, enqueues a request that carries the callback, and records it in
 * downloadingFiles under the id DownloadManager returns. A single CompleteReceiver is registered
 * when a download is started. On each completion broadcast it removes the matching entry, reads
 * the row's status, and calls the callback with a Download snapshot or an Error. It unregisters
 * itself once no tracked downloads remain. query reads the same row format on demand.
 */
package com.lorrara.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Android自带Download包的封装
 */
public class DownloadUtil {
    public static final String APP_TITLE = "simplecloset.apk";
    private static DownloadUtil instance;

    private final Context context;
    private final DownloadManager downloadManager;
    private CompleteReceiver completeReceiver; //用于下载完成时的反馈;
    /**
     * Downloads waiting for their completion broadcast, keyed by DownloadManager id; an entry
     * leaves the map when its broadcast arrives or when remove is called.
     */
    private Map<Long, MyRequest> downloadingFiles = new HashMap<>();

    private DownloadUtil(Context context) {
        this.context = context;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Double-checked lazy creation: the Context from the first call is kept for the life of the
     * instance, and the context passed on later calls is ignored.
     */
    public static DownloadUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadUtil.class) {
                if (instance == null) {
                    instance = new DownloadUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * Joins the external storage root path, a separator and the bare file name, so "a.apk"
     * resolves to a file directly in that root.
     */
    private static File getExtFile(String fileName) {
        return new File(Environment.getExternalStorageDirectory().getPath() + File.separator, fileName);
    }

    /**
     * Returns the DownloadManager id, which the caller can pass to query or remove.
     */
    public long download(String uriString, String localFileName, String title, String description, Callback<Download> callback) {
        return download(Uri.parse(uriString), getExtFile(localFileName), title, description, callback);
    }

    private long download(Uri uri, File localFile, CharSequence title, CharSequence description, Callback<Download> callback) {
        // Any earlier file at the target path is removed before the request is made.
        if (localFile.exists()) {
            localFile.delete();
        }
        return download(uri, Uri.fromFile(localFile), title, description, callback);
    }

    /**
     * Builds the request with destination, title and description, then enqueues it.
     */
    private long download(Uri uri, Uri destinationUri, CharSequence title, CharSequence description, Callback<Download> callback) {
        MyRequest request = new MyRequest(uri, callback);
        request.setDestinationUri(destinationUri);
        request.setTitle(title);
        request.setDescription(description);
        // Registration comes before enqueueing, and the method does nothing if a receiver is
        // already registered, so all concurrent downloads share one receiver.
        registerCompleteReceiver();
        // enqueue assigns the id; storing it on the request keeps the id and the callback together
        // in the map value.
        request.downloadId = downloadManager.enqueue(request);
        // The receiver later finds the callback through this key.
        downloadingFiles.put(request.downloadId, request);
        return request.downloadId;
    }

    /**
     * The id is dropped from local tracking first, so no callback fires for it, and then the
     * download is cancelled. The returned count is DownloadManager.remove's result.
     */
    public int remove(long downloadId) {
        downloadingFiles.remove(downloadId);
        return downloadManager.remove(downloadId);
    }

    /**
     * Returns a snapshot of the download's current row, or null when no row matches the id. The
     * finally block closes the cursor on both paths.
     */
    public Download query(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        try {
            if (cursor.moveToFirst()) {
                return cursorToDownload(downloadId, cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a row. Byte
     * counts are read as int.
     */
    private Download cursorToDownload(long downloadId, Cursor cursor) {
        Download download = new Download(downloadId);
        download.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        download.setProgress(downloadedBytes, totalBytes);
        // reason is read only for paused or failed downloads; for any other status it keeps its
        // default 0, which getReason shows as its default text.
        if (download.status == DownloadManager.STATUS_PAUSED || download.status == DownloadManager.STATUS_FAILED) {
            download.reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        }
        download.uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
        download.storeUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        download.title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
        download.desc = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
        return download;
    }

    /**
     * Lazily registers the single receiver for ACTION_DOWNLOAD_COMPLETE, which DownloadManager
     * broadcasts when a download ends.
     */
    private void registerCompleteReceiver() {
        if (completeReceiver == null) {
            completeReceiver = new CompleteReceiver(this);
            context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Clearing the field lets the next download register a fresh receiver.
     */
    private void unregisterCompleteReceiver() {
        context.unregisterReceiver(completeReceiver);
        completeReceiver = null;
    }

    /**
     * Request subclass that carries the caller's callback and the assigned id, so a single map
     * value holds everything the receiver needs.
     */
    private static class MyRequest extends DownloadManager.Request {
        Callback<Download> callback;
        private long downloadId;

        private MyRequest(Uri uri, Callback<Download> callback) {
            super(uri);
            this.callback = callback;
        }
    }

    private static class CompleteReceiver extends BroadcastReceiver {
        /**
         * Holds the utility only weakly; if it has been collected, broadcasts are ignored.
         */
        private WeakReference<DownloadUtil> reference;

        private CompleteReceiver(DownloadUtil util) {
            reference = new WeakReference<>(util);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is read with -1 as the value to use when it is absent.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);//获取下载任务的Id;

            DownloadUtil util = reference.get();
            if (util == null) {
                return;
            }
            Map<Long, MyRequest> downloadingFiles = util.downloadingFiles;
            // Broadcasts for ids this instance did not enqueue, or already removed, are ignored.
            if (downloadingFiles.containsKey(downloadId)) {
                // Removing the entry before querying means each id produces at most one callback.
                MyRequest request = downloadingFiles.remove(downloadId);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = util.downloadManager.query(query);
                // If the row no longer exists, no callback fires, although the entry has already
                // been removed.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (request.callback != null) {
                        // A status other than successful or failed gets no callback.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            request.callback.onSuccess(util.cursorToDownload(downloadId, cursor));
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            // The reason column is read as text and becomes the Error message. The
                            // one-argument constructor gives id -1, and the download id goes into
                            // data1.
                            String reason = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            Error error = new Error(reason);
                            error.data1 = downloadId;
                            request.callback.onFailed(error);
                        }
                    }
                }
                cursor.close();
                // The receiver is unregistered once the last tracked download completes.
                if (downloadingFiles.size() == 0) {
                    util.unregisterCompleteReceiver();
                }
            }
        }
    }

    /**
     * Parcelable snapshot of one DownloadManager row, with label helpers for status and reason.
     */
    public static class Download implements Parcelable {
        public static final Creator<Download> CREATOR = new Creator<Download>() {
            @Override
            public Download createFromParcel(Parcel in) {
                return new Download(in);
            }

            @Override
            public Download[] newArray(int size) {
                return new Download[size];
            }
        };

        /**
         * DownloadManager id of the download; it cannot change after construction.
         */
        public final long id;
        public String uri;
        public String storeUri;
        public String title;
        public String desc;
        /**
         * 当前状态
         * {@link DownloadManager#STATUS_PENDING = 1;}
         * {@link DownloadManager#STATUS_RUNNING = 2;}
         * {@link DownloadManager#STATUS_PAUSED = 4;}
         * {@link DownloadManager#STATUS_SUCCESSFUL = 8;}
         * {@link DownloadManager#STATUS_FAILED = 16;}
         */
        public int status;
        public int downloadedBytes;
        public int totalBytes;
        /**
         * Whole percent from 0 to 100, derived in setProgress.
         */
        public int progress;
        public int reason;


        private Download(long id) {
            this.id = id;
        }

        /**
         * The product is formed as long so large files cannot overflow int. For example,
         * 30,000,000 bytes times 100 exceeds the int range, while 512 of 2048 bytes gives 51200 /
         * 2048 = 25.
         */
        private void setProgress(int downloadedBytes, int totalBytes) {
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            // an empty file reports a total size of 0, one not yet known -1
            this.progress = totalBytes <= 0 ? 0 : (int) ((downloadedBytes * 100L) / totalBytes);
        }

        @Override
        public String toString() {
            return "Download{" +
                    "id=" + id +
                    ", uri='" + uri + '\'' +
                    ", storeUri='" + storeUri + '\'' +
                    ", title='" + title + '\'' +
                    ", desc='" + desc + '\'' +
                    ", status=" + status + " " + getStatus() +
                    ", downloadedBytes=" + downloadedBytes +
                    ", totalBytes=" + totalBytes +
                    ", progress=" + progress +
                    ", reason=" + reason + " " + getReason() +
                    '}';
        }

        /**
         * Maps the status code to a label; any code not listed falls to the unknown-status label.
         */
        public String getStatus() {
            String statusText;
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    statusText = "暂停";
                    break;
                case DownloadManager.STATUS_PENDING:
                    statusText = "未开始";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    statusText = "下载中";
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    statusText = "成功";
                    break;
                case DownloadManager.STATUS_FAILED:
                    statusText = "失败";
                    break;
                default:
                    statusText = "未知状态";
                    break;
            }
            return statusText;
        }

        /**
         * Paused reasons and error codes share one switch, which compiles only because their
         * constants are distinct. An unset reason of 0 falls to the default label.
         */
        public String getReason() {
            String reasonText;
            switch (reason) {
                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                    reasonText = "下载文件过大,等待WiFi";
                    break;
                case DownloadManager.PAUSED_UNKNOWN:
                    reasonText = "未知原因暂停";
                    break;
                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                    reasonText = "等待网络连接";
                    break;
                case DownloadManager.PAUSED_WAITING_TO_RETRY:
                    reasonText = "等待重试";
                    break;
                case DownloadManager.ERROR_CANNOT_RESUME:
                    reasonText = "链接无法恢复";
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    reasonText = "未找到存储设备";
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    reasonText = "文件已存在";
                    break;
                case DownloadManager.ERROR_FILE_ERROR:
                    reasonText = "文件错误";
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    reasonText = "文件传输错误";
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    reasonText = "存储空间不足";
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    reasonText = "太多重定向";
                    break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    reasonText = "无法处理的http状态码";
                    break;
                case DownloadManager.ERROR_UNKNOWN:
                    reasonText = "未知错误";
                    break;
                default:
                    reasonText = "无";
                    break;
            }
            return reasonText;
        }

        // ==Parcelable Method Start==
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in Download(Parcel); changing one without
            // the other shifts every later field.
            dest.writeLong(this.id);
            dest.writeString(this.uri);
            dest.writeString(this.storeUri);
            dest.writeString(this.title);
            dest.writeString(this.desc);
            dest.writeInt(this.status);
            dest.writeInt(this.downloadedBytes);
            dest.writeInt(this.totalBytes);
            dest.writeInt(this.progress);
            dest.writeInt(this.reason);
        }

        /**
         * Used by CREATOR; it reads the fields in exactly the order writeToParcel wrote them.
         */
        Download(Parcel in) {
            this.id = in.readLong();
            this.uri = in.readString();
            this.storeUri = in.readString();
            this.title = in.readString();
            this.desc = in.readString();
            this.status = in.readInt();
            this.downloadedBytes = in.readInt();
            this.totalBytes = in.readInt();
            this.progress = in.readInt();
            this.reason = in.readInt();
        }
        // ==Parcelable Method Over==
    }
}
