// Stand-in for the maker's ide-common library: shared constants.
package org.zeroturnaround.jrebel.client.constants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class JavaConstants {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private JavaConstants() {
    }
}
