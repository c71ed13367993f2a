/*
 * Copies Eclipse platform log entries into the product log under a logger named "Eclipse-" plus
 * the reporting plugin id, and walks multi-statuses recursively.
 */
package org.zeroturnaround.vscode.config;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.zeroturnaround.jrebel.client.logger.Log;

class PlatformLogListener implements ILogListener {

    @Override
    public void logging(IStatus status, String plugin) {
        logStatus(status, plugin, "");
    }

    private void logStatus(IStatus status, String plugin, String prefix) {
        // Only ERROR, WARNING and INFO produce a log line. Other severities such as OK or CANCEL
        // are skipped, but their children are still visited.
        if (status.getSeverity() == IStatus.ERROR) {
            Log.getInstance("Eclipse-" + plugin).error(prefix + status.getMessage(), status.getException());
        } else if (status.getSeverity() == IStatus.WARNING) {
            Log.getInstance("Eclipse-" + plugin).warn(prefix + status.getMessage(), status.getException());
        } else if (status.getSeverity() == IStatus.INFO) {
            Log.getInstance("Eclipse-" + plugin).info(prefix + status.getMessage(), status.getException());
        }
        if (status.isMultiStatus()) {
            for (IStatus substatus : ((MultiStatus) status).getChildren()) {
                // Each level of nesting adds two spaces to the prefix. A child uses its own plugin
                // id for the logger name.
                logStatus(substatus, substatus.getPlugin(), prefix + "  ");
            }
        }
    }

}
