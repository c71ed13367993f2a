// Stand-in for the maker's ide-common library: what a support request carries.
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;

public class SupportFormData {
    public final String description;
    public final String email;
    public final File[] files;

    public SupportFormData(String description, String email, File[] files) {
        this.description = description;
        this.email = email;
        this.files = files;
    }
}
