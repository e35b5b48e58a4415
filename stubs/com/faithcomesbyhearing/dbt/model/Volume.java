/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here): one
 * recording or text of the Bible. getVolumeName is there for the list adapter.
 */
package com.faithcomesbyhearing.dbt.model;

public class Volume {

    private final String damId;
    private final String volumeName;
    private final String languageEnglish;

    public Volume(String damId, String volumeName, String languageEnglish) {
        this.damId = damId;
        this.volumeName = volumeName;
        this.languageEnglish = languageEnglish;
    }

    public String getDamId() {
        return damId;
    }

    public String getVolumeName() {
        return volumeName;
    }

    /** The library's own spelling. */
    public String getLangaugeEnglish() {
        return languageEnglish;
    }
}
