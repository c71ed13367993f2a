// Stand-in for the maker's ide-common library (remoting): lists the files of one configured dir.
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.io.RebelFile;

import java.util.List;

public interface FileNavigator {

    List<RebelFile> getFiles();
}
