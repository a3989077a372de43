package com.lorrara.api;

/**
 * The one setting that points the app at another server: while the system property
 * {@code lorrara.server} holds a base URL (e.g. http://127.0.0.1:8080), every request URL keeps
 * its path and query and takes that scheme, host and port. Unset, URLs are left as they are.
 */
public final class ServerSetting {
    public static final String PROPERTY = "lorrara.server";

    private ServerSetting() {
    }

    public static String rewrite(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int host = url.indexOf("://");
        int path = host < 0 ? -1 : url.indexOf('/', host + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }
}
