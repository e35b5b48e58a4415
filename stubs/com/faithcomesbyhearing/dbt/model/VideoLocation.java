/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here): a
 * server holding video files.
 */
package com.faithcomesbyhearing.dbt.model;

public class VideoLocation {

    private final String baseUrl;

    public VideoLocation(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Host and root path without the scheme, e.g. "127.0.0.1:8443/dbt/video". */
    public String getBaseUrl() {
        return baseUrl;
    }
}
