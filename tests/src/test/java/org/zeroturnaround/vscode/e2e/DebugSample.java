package org.zeroturnaround.vscode.e2e;

// The program DebugTest debugs; the test refers to the line numbers of main.
public class DebugSample {
    public static void main(String[] args) {
        new Inner();
        int x = 1;
        x++;
        System.exit(x - 2);
    }

    static class Inner {
    }
}
