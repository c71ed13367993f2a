// Stand-in for the Gradle integration's build (org.eclipse.buildship.core).
package org.eclipse.buildship.core;

import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.gradle.tooling.ProjectConnection;

/**
 * Declares only withConnection, whereas Buildship's GradleBuild also offers synchronize.
 */
public interface GradleBuild {
    <T> T withConnection(Function<ProjectConnection, ? extends T> action, IProgressMonitor monitor) throws Exception;
}
