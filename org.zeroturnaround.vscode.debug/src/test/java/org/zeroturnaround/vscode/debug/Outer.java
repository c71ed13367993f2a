package org.zeroturnaround.vscode.debug;

// The debuggee of VSCodeDebugIntegrationImplTest; the test refers to the line numbers of main.
public class Outer {
    public static void main(String[] args) {
        new A();
        new B();
        int x = 1;
        x++;
        System.exit(x - 2);
    }

    static class A {
    }

    static class B {
    }
}
