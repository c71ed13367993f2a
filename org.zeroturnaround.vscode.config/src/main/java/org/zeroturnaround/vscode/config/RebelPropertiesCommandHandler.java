/*
 * Serves two client commands: one reads the current client settings as a DTO, and one writes the
 * console-log flag back into the default configuration.
 */
package org.zeroturnaround.vscode.config;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.vscode.config.dto.RebelPropertiesData;

public class RebelPropertiesCommandHandler implements IDelegateCommandHandler {

    public static final String READ = "org.zeroturnaround.vscode.config.properties.read";
    public static final String WRITE = "org.zeroturnaround.vscode.config.properties.write";

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
        // The argument count is part of the match. READ with any argument, or WRITE with zero or
        // several, falls through to the exception.
        if (commandId.equals(READ) && arguments.size() == 0) {
            return new RebelPropertiesData(JRebelClientAdapter.getInstance().getClientSettings());

        } else if (commandId.equals(WRITE) && arguments.size() == 1) {
            // The client's JSON object arrives as a Map; its console-log flag is stored.
            Map<?, ?> data = (Map<?, ?>) arguments.get(0);
            JRebelConfiguration configuration = JRebelConfiguration.getDefault();
            configuration.consoleLog().setValue((Boolean) data.get("ideConsoleLog"));
            // Saving is asynchronous, so the command returns before the configuration is
            // persisted.
            JRebelClientAdapter.getInstance().asyncSaveConfiguration(configuration);

            // No result: a Class (void.class) cannot be serialized into the JSON answer.
            return null;
        }

        // Any other command id, or a known id with the wrong argument count, ends here with an
        // exception instead of a result.
        throw new UnsupportedOperationException(String.format("Unsupported command '%s'!", commandId));
    }
}
