/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here):
 * receives the audio servers from Dbt, on the main thread.
 */
package com.faithcomesbyhearing.dbt.callback;

import com.faithcomesbyhearing.dbt.model.AudioLocation;

import java.util.List;

public interface AudioLocationCallback {

    void success(List<AudioLocation> response);

    void failure(Exception e);
}
