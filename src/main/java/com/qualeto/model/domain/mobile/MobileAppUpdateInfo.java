/*
 * Carries the outcome of an app version check: one MobileVersionState plus the release note,
 * newest version and download link that go with it. Only the public constructor sets the fields
 * and there are no setters, so an instance keeps what it was built with.
 */
package com.qualeto.model.domain.mobile;

/**
 * Tells whether the installed version is current, still supported or must be updated.
 */
public class MobileAppUpdateInfo {

    public enum MobileVersionState {
        NEWEST, SUPPORT, MUST_UPDATE
    }

    private MobileVersionState versionState;

    private String releaseNote;

    private String newestVersion;

    private String downloadUrl;

    /**
     * Leaves every field null; a binder that fills fields directly, such as JacksonMapper, can
     * create the object through it.
     */
    MobileAppUpdateInfo() {
    }

    public MobileAppUpdateInfo(MobileVersionState versionState, String releaseNote, String newestVersion,
            String downloadUrl) {
        this.versionState = versionState;
        this.releaseNote = releaseNote;
        this.newestVersion = newestVersion;
        this.downloadUrl = downloadUrl;
    }

    public MobileVersionState getVersionState() {
        return versionState;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public String getNewestVersion() {
        return newestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public String toString() {
        return "MobileAppUpdateInfo [versionState=" + versionState + ", releaseNote=" + releaseNote
                + ", newestVersion=" + newestVersion + ", downloadUrl=" + downloadUrl + "]";
    }
}
