/*
 * Sets up a GET request for an update check through the inherited MEApi machinery and hands back
 * the outcome as an RxJava Single of UpdateCheckResult. A subclass supplies a fixed endpoint, and
 * one static method builds and runs each request.
 */
package com.lorrara.common;

import com.lorrara.api.MEApi;

import rx.Single;

public class DownloadApi<T> extends MEApi<T> {

    private static final String TAG = "DownloadApi";
    private static final String END_POINT = "https://apps.lunchhub.example/apps";
    private static final String PATH_CHECK = "check";

    private static final String KEY_PROJECT = "project";
    private static final String KEY_VERSION = "userVersion";
    private static final String KEY_MODE = "mode";
    private static final String KEY_PLATFORM = "platform";

    private static final String DEFAULT_PLATFORM = "android";

    public static final String TYPE_BOX = "box";
    public static final String TYPE_APP = "app";
    public static final String TYPE_ADMIN = "admin";
    public static final String TYPE_MCU = "mcu";

    /**
     * Private, so the only instances are the ones checkUpdate creates.
     */
    private DownloadApi(String path, String method, Class<T> clazz) {
        super(path, method, clazz);
    }

    /**
     * Builds a new instance for each call, so no query values carry over between checks. It passes
     * four key/value pairs to whereEqualTo, with the platform always set to "android", and returns
     * the Single from execute.
     */
    public static Single<UpdateCheckResult> checkUpdate(String project, String userVersion, String mode) {
        DownloadApi<UpdateCheckResult> checkResultDownloadApi = new DownloadApi<UpdateCheckResult>(PATH_CHECK, "GET", UpdateCheckResult.class);

        checkResultDownloadApi.whereEqualTo(KEY_PROJECT, project);
        checkResultDownloadApi.whereEqualTo(KEY_VERSION, userVersion);
        checkResultDownloadApi.whereEqualTo(KEY_MODE, mode);
        checkResultDownloadApi.whereEqualTo(KEY_PLATFORM, DEFAULT_PLATFORM);

        return checkResultDownloadApi.execute();
    }

    @Override
    protected String getEndpoint() {
        return END_POINT;
    }
}
