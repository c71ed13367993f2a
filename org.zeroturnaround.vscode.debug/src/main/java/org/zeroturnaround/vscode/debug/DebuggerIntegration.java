/*
 * Replaces the JDI bootstrap's virtual machine manager with a JRWrapper-wrapped one. It first
 * installs the VS Code debugger configuration, then writes the wrapped manager into Bootstrap's
 * private static field through reflection. Any failure during the swap is logged, and setup
 * continues.
 */
package org.zeroturnaround.vscode.debug;

import com.sun.jdi.VirtualMachineManager;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Field;

import org.eclipse.jdi.Bootstrap;
import org.zeroturnaround.jrebel.client.logger.Log;

public class DebuggerIntegration {

  private static final Log logger = Log.getInstance(DebuggerIntegration.class);

  public static void start() {
    logger.debug("Setting up DebuggerIntegration");

    Configuration.setInstance(new VSCodeDebuggerIntegrationConfiguration());
    try {
      VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
      Field f = Bootstrap.class.getDeclaredField("fVirtualMachineManager");
      f.setAccessible(true);
      VirtualMachineManager wrappedVMM = JRWrapper.wrap(vmm);
      // The field is static, so the object argument to Field.set is ignored; passing
      // Bootstrap.class has no effect beyond satisfying the signature.
      f.set(Bootstrap.class, wrappedVMM);
      logger.debug("VirtualMachineManager wrapped");
    } catch (Throwable t) {
      logger.error("Failed to replace VirtualMachineManager", t);
    }

    logger.debug("DebuggerIntegration setup completed");
  }
}
