/*
 * Tests how findBestLocation picks the folder for rebel.xml among a Maven project's resource
 * folders.
 */
package org.zeroturnaround.vscode.eclipse.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class MavenRebelXmlLocatorTest {

    @Test
    void prefersDefaultThenFirstAlphabetically() {
        IPath def = new Path("src/main/resources");
        // No folders, or src/main/resources among them, gives src/main/resources. Otherwise the
        // alphabetically first folder is chosen, skipping null. A null together with an empty path
        // gives the default.
        assertEquals(def, MavenRebelXmlLocator.findBestLocation(null));
        assertEquals(def, MavenRebelXmlLocator.findBestLocation(new IPath[] { new Path("a"), new Path("src/main/resources") }));
        assertEquals(new Path("conf/b"), MavenRebelXmlLocator.findBestLocation(new IPath[] { new Path("res"), null, new Path("conf/b") }));
        assertEquals(def, MavenRebelXmlLocator.findBestLocation(new IPath[] { null, new Path("") }));
    }
}
