// Stand-in for the maker's ide-common library: the stages of a nightly agent download.
package org.zeroturnaround.jrebel.client.nightly;

public enum NightlyDownloadState {
    NEW("Starting"),
    CHECKING_LATEST_VERSION("Checking latest version"),
    DOWNLOADING("Downloading"),
    EXTRACTING("Extracting"),
    COMPLETE("Complete"),
    CANCELLED("Cancelled"),
    ERROR("Error");

    private final String description;

    NightlyDownloadState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
