/*
 * Reads and writes one typed value as an Eclipse persistent project property under a fixed
 * qualified name. Subclasses in this package supply the string conversion in both directions.
 * Storage errors are logged rather than thrown, so get always hands back a value.
 */
package org.zeroturnaround.vscode.eclipse.nature.property;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.jrebel.client.logger.Log;

public abstract class ProjectProperty<T> {

    private final static Log log = Log.getInstance(ProjectProperty.class);

    private final T defaultValue;

    private final QualifiedName name;

    public ProjectProperty(QualifiedName name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * An unset property (null) and a CoreException both yield the default; only a stored string
     * goes through parseValue.
     */
    public T get(IProject project) {
        try {
            String value = project.getPersistentProperty(name);
            if (value == null) {
                return defaultValue;
            }
            return parseValue(value);
        } catch (CoreException e) {
            log.error(e);
            return defaultValue;
        }
    }

    public void clean(IProject project) {
        log.trace("clean for project " + project.getName() + " and property " + name.toString());
        try {
            // Setting the property to null removes it, so the next get returns the default value.
            project.setPersistentProperty(name, null);
        } catch (CoreException e) {
            log.error(e);
        }
    }

    abstract T parseValue(String value);

    abstract String toStringValue(T value);

    public void set(IProject project, T value) {
        // The conversion runs before the try, so only the write itself is guarded by the
        // CoreException handler.
        String asString = toStringValue(value);
        log.trace("set for project " + project.getName() + " and property " + name.toString() + ". New value " + asString);
        try {
            project.setPersistentProperty(name, asString);
        } catch (CoreException e) {
            log.error(e);
        }
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
