/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here):
 * receives the audio file paths of a chapter from Dbt, on the main thread.
 */
package com.faithcomesbyhearing.dbt.callback;

import com.faithcomesbyhearing.dbt.model.AudioPath;

import java.util.List;

public interface AudioPathCallback {

    void success(List<AudioPath> response);

    void failure(Exception e);
}
