// Stand-in for the maker's ide-common library (remoting): the content of one file.
package com.talnolio.jrebel.remoting.io;

import java.io.IOException;
import java.io.InputStream;

public interface Source {

    InputStream getInputStream() throws IOException;
}
