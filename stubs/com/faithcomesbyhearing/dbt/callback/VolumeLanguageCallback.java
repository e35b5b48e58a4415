/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here):
 * receives the languages asked for from Dbt, on the main thread.
 */
package com.faithcomesbyhearing.dbt.callback;

import com.faithcomesbyhearing.dbt.model.VolumeLanguage;

import java.util.List;

public interface VolumeLanguageCallback {

    void success(List<VolumeLanguage> response);

    void failure(Exception e);
}
