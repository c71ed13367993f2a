// Stand-in for the maker's ide-common library: the IDE product the library runs in.
package org.zeroturnaround.jrebel.client.spi;

public enum Product { VSCODE }
