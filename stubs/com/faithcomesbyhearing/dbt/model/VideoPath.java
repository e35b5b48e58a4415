/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here): the
 * video file of a chapter, relative to a location's base URL.
 */
package com.faithcomesbyhearing.dbt.model;

public class VideoPath {

    private final String path;

    public VideoPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
