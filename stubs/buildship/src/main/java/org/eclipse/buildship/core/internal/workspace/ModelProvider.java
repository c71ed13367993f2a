// Stand-in for the Gradle integration's model provider (org.eclipse.buildship.core); fetchModels is on the class.
package org.eclipse.buildship.core.internal.workspace;

public interface ModelProvider {
}
