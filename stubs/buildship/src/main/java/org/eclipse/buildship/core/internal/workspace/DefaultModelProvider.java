// Stand-in for the Gradle integration's model provider (org.eclipse.buildship.core): fetches a build's models
// through the Tooling API and keeps them per model type.
package org.eclipse.buildship.core.internal.workspace;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.gradle.tooling.CancellationTokenSource;

public class DefaultModelProvider implements ModelProvider {
    private final DefaultGradleBuild build;
    private final Map<Class<?>, Collection<?>> cache = new ConcurrentHashMap<>();

    DefaultModelProvider(DefaultGradleBuild build) {
        this.build = build;
    }

    @SuppressWarnings("unchecked")
    public <T> Collection<T> fetchModels(Class<T> model, FetchStrategy strategy, CancellationTokenSource token, IProgressMonitor monitor) {
        Collection<?> models = cache.get(model);
        if (models == null) {
            T fetched = build.<T>withConnection(c -> c.model(model).withCancellationToken(token.token()).get(), monitor);
            // This stub holds one model of the root build per model type; Buildship's provider
            // returns one model for each included build of a composite build.
            models = List.of(fetched);
            cache.put(model, models);
        }
        return (Collection<T>) models;
    }
}
