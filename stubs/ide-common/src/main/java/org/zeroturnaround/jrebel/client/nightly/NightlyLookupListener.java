// Stand-in for the maker's ide-common library: told the result of a nightly build lookup (null = no build info).
package org.zeroturnaround.jrebel.client.nightly;

public interface NightlyLookupListener {
    NightlyLookupListener NOP_LISTENER = dto -> { };

    void onLookup(NightlyDto dto);
}
