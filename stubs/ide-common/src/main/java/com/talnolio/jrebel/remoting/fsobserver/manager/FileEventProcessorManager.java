// Stand-in for the maker's ide-common library (remoting): one file event processor per project.
package com.talnolio.jrebel.remoting.fsobserver.manager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

public abstract class FileEventProcessorManager<T> {

    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(FileEventProcessorManager.class);

    private final Map<String, FileEventProcessor> processors = new ConcurrentHashMap<>();

    protected abstract FileEventProcessor createFileEventProcessor(T project);

    protected abstract String getName(T project);

    public void createProcessor(T project) {
        processors.computeIfAbsent(getName(project), name -> {
            FileEventProcessor processor = createFileEventProcessor(project);
            processor.start();
            return processor;
        });
    }

    public void dispose(T project) {
        FileEventProcessor processor = processors.remove(getName(project));
        if (processor != null) {
            processor.stop();
        }
    }

    /**
     * Only projects with a processor react; they read their configuration again.
     */
    public void confChangedForProject(T project) {
        FileEventProcessor processor = processors.get(getName(project));
        if (processor != null) {
            processor.confChanged();
        }
    }

    public void syncChanges(IdeRemoting remoting, List<T> projects) {
        if (remoting.getConfigurations().getInstanceServers().isEmpty()) {
            consoleLog.warn("No remote servers are defined, nothing to synchronize.");
            return;
        }
        for (T project : projects) {
            FileEventProcessor processor = processors.get(getName(project));
            (processor != null ? processor : createFileEventProcessor(project)).sync();
        }
    }
}
