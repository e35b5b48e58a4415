/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here):
 * receives the video servers from Dbt, on the main thread.
 */
package com.faithcomesbyhearing.dbt.callback;

import com.faithcomesbyhearing.dbt.model.VideoLocation;

import java.util.List;

public interface VideoLocationCallback {

    void success(List<VideoLocation> response);

    void failure(Exception e);
}
