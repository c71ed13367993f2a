// Stand-in for the maker's JDI layer: Eclipse's JDI casts the manager of org.eclipse.jdi.Bootstrap (and the machines its
// connectors create) to its own classes, so for it the wrapped manager is a subclass whose connectors are wrapped.
package com.talnolio.jdi;

import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.connect.ListeningConnector;

import java.util.List;

import org.eclipse.jdi.internal.VirtualMachineManagerImpl;

class EclipseVirtualMachineManager extends VirtualMachineManagerImpl {
    @Override
    public List<Connector> allConnectors() {
        return JRWrapper.connectors(super.allConnectors());
    }

    @Override
    public List<AttachingConnector> attachingConnectors() {
        return JRWrapper.connectors(super.attachingConnectors());
    }

    @Override
    public List<LaunchingConnector> launchingConnectors() {
        return JRWrapper.connectors(super.launchingConnectors());
    }

    @Override
    public List<ListeningConnector> listeningConnectors() {
        return JRWrapper.connectors(super.listeningConnectors());
    }

    @Override
    public LaunchingConnector defaultConnector() {
        return (LaunchingConnector) JRWrapper.proxy(super.defaultConnector(), null);
    }
}
