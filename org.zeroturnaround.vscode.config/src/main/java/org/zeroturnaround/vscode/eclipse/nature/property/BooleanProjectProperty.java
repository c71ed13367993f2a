/*
 * Stores a Boolean project setting as its string form, defaulting to false unless another default
 * is given.
 */
package org.zeroturnaround.vscode.eclipse.nature.property;

import org.eclipse.core.runtime.QualifiedName;

public class BooleanProjectProperty extends ProjectProperty<Boolean> {

    public BooleanProjectProperty(QualifiedName name) {
        this(name, Boolean.FALSE);
    }

    public BooleanProjectProperty(QualifiedName name, Boolean defaultValue) {
        super(name, defaultValue);
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so a stored "yes" reads as
     * false even when the default is true.
     */
    Boolean parseValue(String value) {
        return Boolean.valueOf(value);
    }

    String toStringValue(Boolean value) {
        return value.toString();
    }

}
