/*
 * Supplies the VS Code values to the shared debugger configuration: IDE debugger logging is off,
 * the IDE kind is VSCODE, and the identification string is "VSCode".
 */
package org.zeroturnaround.vscode.debug;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.debugger.AbstractDebuggerConfiguration;

public class VSCodeDebuggerIntegrationConfiguration extends AbstractDebuggerConfiguration {
  @Override
  protected boolean isIdeDebuggerLoggingEnabled() {
    return false;
  }

  @NotNull
  @Override
  protected AbstractDebuggerConfiguration.Ide getIde() {
    return AbstractDebuggerConfiguration.Ide.VSCODE;
  }

  @Override
  public String ideIdentification() {
    return "VSCode";
  }
}
