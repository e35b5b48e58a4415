/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here): the
 * audio file of a chapter, relative to a location's base URL.
 */
package com.faithcomesbyhearing.dbt.model;

public class AudioPath {

    private final String path;

    public AudioPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
