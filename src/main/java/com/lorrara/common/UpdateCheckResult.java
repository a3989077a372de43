package com.lorrara.common;

/**
 * The update server's answer to DownloadApi.checkUpdate: update &gt; 0 when url holds a newer
 * version than the user's.
 */
public class UpdateCheckResult {
    private int update;
    private String url;
    private int latestVersion;
    private int userVersion;

    public int getUpdate() {
        return update;
    }

    public String getUrl() {
        return url;
    }

    public int getLatestVersion() {
        return latestVersion;
    }

    public int getUserVersion() {
        return userVersion;
    }

    @Override
    public String toString() {
        return "UpdateCheckResult{" +
                "update=" + update +
                ", url='" + url + '\'' +
                ", latestVersion=" + latestVersion +
                ", userVersion=" + userVersion +
                '}';
    }
}
