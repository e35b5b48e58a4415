/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here):
 * receives the video file paths of a chapter from Dbt, on the main thread.
 */
package com.faithcomesbyhearing.dbt.callback;

import com.faithcomesbyhearing.dbt.model.VideoPath;

import java.util.List;

public interface VideoPathCallback {

    void success(List<VideoPath> response);

    void failure(Exception e);
}
