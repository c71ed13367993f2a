// Stand-in for the maker's ide-common library: where a license came from.
package org.zeroturnaround.javarebel;

public enum LicenseSource {
    FILE, ACTIVATION_CODE, SERVER
}
