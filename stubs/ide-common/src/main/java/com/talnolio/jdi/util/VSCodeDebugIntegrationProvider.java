// Stand-in for the maker's JDI layer: the integration that wrapped virtual machines consult.
package com.talnolio.jdi.util;

public class VSCodeDebugIntegrationProvider {
    private static volatile VSCodeDebugIntegration integration;

    public static void set(VSCodeDebugIntegration i) {
        integration = i;
    }

    public static VSCodeDebugIntegration get() {
        return integration;
    }
}
