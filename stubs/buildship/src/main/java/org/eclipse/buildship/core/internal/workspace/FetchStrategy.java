// Stand-in for the Gradle integration's model fetch strategy (org.eclipse.buildship.core).
package org.eclipse.buildship.core.internal.workspace;

public enum FetchStrategy {
    LOAD_IF_NOT_CACHED
}
