// Stand-in for the Gradle integration's project nature id holder (org.eclipse.buildship.core).
package org.eclipse.buildship.core.internal.configuration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public enum GradleProjectNature {
    INSTANCE;

    public static final String ID = "org.eclipse.buildship.core.gradleprojectnature";

    public static boolean isPresentOn(IProject project) {
        try {
            return project.isAccessible() && project.hasNature(ID);
        } catch (CoreException e) {
            return false;
        }
    }
}
