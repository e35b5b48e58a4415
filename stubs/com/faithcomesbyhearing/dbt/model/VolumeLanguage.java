/*
 * Stand-in for the Digital Bible Platform SDK (com.faithcomesbyhearing.dbt, not served here): a
 * language that has volumes. getLanguageName is there for the list adapter.
 */
package com.faithcomesbyhearing.dbt.model;

public class VolumeLanguage {

    private final String languageCode;
    private final String languageName;

    public VolumeLanguage(String languageCode, String languageName) {
        this.languageCode = languageCode;
        this.languageName = languageName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }
}
