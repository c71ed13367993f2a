/*
 * Keeps a String project setting as-is, with no conversion in either direction.
 */
package org.zeroturnaround.vscode.eclipse.nature.property;

import org.eclipse.core.runtime.QualifiedName;

public class StringProjectProperty extends ProjectProperty<String> {

    public StringProjectProperty(QualifiedName name, String defaultValue) {
        super(name, defaultValue);
    }

    /**
     * Only a missing property falls back to the default; a stored empty string comes back as an
     * empty string.
     */
    String parseValue(String value) {
        return value;
    }

    String toStringValue(String value) {
        return value;
    }

}
