/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here): a
 * server holding audio files.
 */
package com.faithcomesbyhearing.dbt.model;

public class AudioLocation {

    private final String baseUrl;

    public AudioLocation(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Host and root path without the scheme, e.g. "127.0.0.1:8443/dbt/audio". */
    public String getBaseUrl() {
        return baseUrl;
    }
}
