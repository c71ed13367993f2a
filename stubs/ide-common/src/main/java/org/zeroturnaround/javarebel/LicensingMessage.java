// Stand-in for the maker's ide-common library: a message from the licensing.
package org.zeroturnaround.javarebel;

public class LicensingMessage {
    private final String description;

    public LicensingMessage(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
