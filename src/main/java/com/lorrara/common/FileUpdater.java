/*
 * Runs at most one update download at a time. It asks DownloadApi whether the project needs an
 * update, retrying failed checks after a delay. When an update is needed, it passes the returned
 * URL to DownloadUtil, then reports either the finished download's title or an Error to the
 * caller's callback. isDownloading blocks new runs and is cleared before each final result of a
 * run is reported. downloadCallback keeps the caller's callback for the inner callback classes.
 */
package com.lorrara.common;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 下载文件的操作类
 */
public class FileUpdater {
    private static final String TAG = "FileUpdater";
    /**
     * With 2 retries after the first try, a check makes up to three attempts, waiting one minute
     * before each retry.
     */
    private static final int API_RETRY_TIMES = 2;
    private static final int API_RETRY_DELAY = 60000; // 1min
    private static volatile FileUpdater instance;
    private DownloadUtil downloadUtil;
    /**
     * volatile because the Rx subscriber and the download callbacks write it from threads other
     * than the caller's.
     */
    private volatile boolean isDownloading;
    private Callback<String> downloadCallback;

    private FileUpdater(Context context) {
        this.downloadUtil = DownloadUtil.getInstance(context);
    }

    public static FileUpdater getInstance(Context context) {
        if (instance == null) {
            synchronized (FileUpdater.class) {
                if (instance == null) {
                    instance = new FileUpdater(context);
                }
            }
        }
        return instance;
    }

    /**
     * synchronized makes the check and set of isDownloading atomic between callers. A call made
     * while a run is active fails at once and leaves the stored downloadCallback unchanged.
     */
    public synchronized void download(DownloadInfo info, final Callback<String> downloadCallback) {
        if (isDownloading) {
            downloadCallback.onFailed(new Error("Downloading, wait."));
            return;
        }
        this.isDownloading = true;
        this.downloadCallback = downloadCallback;

        GetDownloadUriCallback callback = new GetDownloadUriCallback();
        callback.downloadInfo = info;
        Log.i(TAG, "checking " + info);
        // subscribeOn(Schedulers.io()) runs the check and its subscriber callbacks on an IO
        // thread, and the download is started from there as well.
        DownloadApi.checkUpdate(info.projectName, info.version, info.mode)
                .retryWhen(new RetryWithDelay(API_RETRY_TIMES, API_RETRY_DELAY))
                .subscribeOn(Schedulers.io())
                .subscribe(new AutoUnSubscribeSingleSubscriber<UpdateCheckResult>() {
                    @Override
                    public void runSuccess(UpdateCheckResult result) {
                        Log.i(TAG, result.toString());
                        // A positive update value means a newer build exists. Otherwise the run
                        // ends with a failure naming the server and user versions.
                        if (result.getUpdate() > 0) {
                            callback.onSuccess(result.getUrl());
                        } else {
                            isDownloading = false;
                            downloadCallback.onFailed(new Error("No need to update: server " + result.getLatestVersion() + " user " + result.getUserVersion()));
                        }
                    }

                    @Override
                    public void runError(Throwable error) {
                        Log.e(TAG, "Check update failed:" + error.toString());
                        isDownloading = false;
                        downloadCallback.onFailed(new Error(error.toString()));
                    }
                });
    }

    /**
     * Clears the busy flag before reporting, so the callback can start a new download at once.
     */
    private void postError(String errString) {
        this.isDownloading = false;
        downloadCallback.onFailed(new Error(errString));
    }

    public static class DownloadInfo {
        private String projectName;
        private String version;
        private String mode;
        String localFileName;
        String description;

        /**
         * The int version code is stored as text for the update check.
         */
        public DownloadInfo(String projectName, int versionCode, String mode, String localFileName, String description) {
            this.projectName = projectName;
            this.version = String.valueOf(versionCode);
            this.mode = mode;
            this.localFileName = localFileName;
            this.description = description;
        }

        @Override
        public String toString() {
            return "DownloadInfo{" +
                    "projectName='" + projectName + '\'' +
                    ", version='" + version + '\'' +
                    ", mode='" + mode + '\'' +
                    ", localFileName='" + localFileName + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    /**
     * Inner class so it can reach downloadUtil and postError. The project name becomes the
     * DownloadManager title.
     */
    private class GetDownloadUriCallback implements Callback<String> {
        private DownloadInfo downloadInfo;

        @Override
        public void onSuccess(String source) {
            Log.i(TAG, "start download url:" + source);
            downloadUtil.download(source, downloadInfo.localFileName, downloadInfo.projectName, downloadInfo.description, new DownloadCallback());
        }

        @Override
        public void onFailed(Error error) {
            postError("更新" + downloadInfo.projectName + "文件下载地址失败，原因：" + error);
        }
    }

    private class DownloadCallback implements Callback<DownloadUtil.Download> {
        @Override
        public void onSuccess(DownloadUtil.Download download) {
            Log.i(TAG, download.toString() + "下载完成");
            isDownloading = false;
            // The reported title is DownloadManager's stored title, which GetDownloadUriCallback
            // set to the project name.
            downloadCallback.onSuccess(download.title);
        }

        @Override
        public void onFailed(Error error) {
            postError("下载文件失败, " + error);
        }
    }

    /**
     * Each download call creates a new instance, so retryCount starts at 0 for every run.
     */
    private static class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {

        private final int maxRetries;
        private final int retryDelayMillis;
        private int retryCount;

        private RetryWithDelay(int maxRetries, int retryDelayMillis) {
            this.maxRetries = maxRetries;
            this.retryDelayMillis = retryDelayMillis;
        }

        @Override
        public Observable<?> call(Observable<? extends Throwable> attempts) {
            return attempts
                    .flatMap(new Func1<Throwable, Observable<?>>() {
                        @Override
                        public Observable<?> call(Throwable throwable) {
                            // Example with maxRetries 2: the first error makes the count 1 and the
                            // second makes it 2, each followed by a retry after the delay; the
                            // third error makes it 3 and is passed on to runError.
                            if (++retryCount <= maxRetries) {
                                // When this Observable calls onNext, the original
                                // Observable will be retried (i.e. re-subscribed).
                                Log.e(TAG, "get error, it will try after " + retryDelayMillis
                                        + " millisecond, retry count " + retryCount);
                                throwable.printStackTrace();
                                return Observable.timer(retryDelayMillis,
                                        TimeUnit.MILLISECONDS);
                            }

                            // Max retries hit. Just pass the error along.
                            return Observable.error(throwable);
                        }
                    });
        }
    }
}
