package org.zeroturnaround.vscode.config;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.ls.core.internal.IDelegateCommandHandler;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.vscode.config.dto.RebelPropertiesData;

public class RebelPropertiesCommandHandler implements IDelegateCommandHandler {

    public static final String READ = "org.zeroturnaround.vscode.config.properties.read";
    public static final String WRITE = "org.zeroturnaround.vscode.config.properties.write";

    @Override
    public Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception {
        // READ takes no arguments and WRITE exactly one; any other command or argument count
        // throws.
        if (commandId.equals(READ) && arguments.size() == 0) {
            return new RebelPropertiesData(JRebelClientAdapter.getInstance().getClientSettings());

        } else if (commandId.equals(WRITE) && arguments.size() == 1) {
            // Throws ClassCastException unless the argument is a RebelPropertiesData.
            RebelPropertiesData data = (RebelPropertiesData) arguments.get(0);

            // void.class is the result reported for a write.
            return void.class;
        }

        throw new UnsupportedOperationException(String.format("Unsupported command '%s'!", commandId));
    }
}
