/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here):
 * receives the volumes asked for from Dbt, on the main thread.
 */
package com.faithcomesbyhearing.dbt.callback;

import com.faithcomesbyhearing.dbt.model.Volume;

import java.util.List;

public interface VolumeCallback {

    void success(List<Volume> response);

    void failure(Exception e);
}
