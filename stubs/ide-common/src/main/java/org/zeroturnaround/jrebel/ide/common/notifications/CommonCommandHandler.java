// Stand-in for the maker's ide-common library: commands behind notification links. The licensing stand-in grants no
// license, so there is never an offline seat to prolong.
package org.zeroturnaround.jrebel.ide.common.notifications;

public class CommonCommandHandler {

    public static void handle(String command) {
        if ("#prolongOfflineSeat".equals(command)) {
            throw new IllegalStateException("Prolonging the offline seat refused: there is no offline seat and no license service.");
        }
        throw new IllegalArgumentException("Unknown command: " + command);
    }
}
