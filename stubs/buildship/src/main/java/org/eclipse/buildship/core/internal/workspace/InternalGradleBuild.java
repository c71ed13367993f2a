// Stand-in for the Gradle integration's internal build view (org.eclipse.buildship.core).
package org.eclipse.buildship.core.internal.workspace;

import org.eclipse.buildship.core.GradleBuild;

public interface InternalGradleBuild extends GradleBuild {
    ModelProvider getModelProvider();
}
