/*
 * Tests that the visitor searching for rebel.xml keeps the first matching file it visits.
 */
package org.zeroturnaround.vscode.eclipse.nature;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.Test;

class MyResourceVisitorTest {

    /**
     * A proxy file whose getName gives the last path segment and whose every other method gives
     * the whole path.
     */
    static IFile file(String path) {
        return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
                (proxy, method, args) -> method.getName().equals("getName") ? path.substring(path.lastIndexOf('/') + 1) : path);
    }

    @Test
    void firstMatchInVisitOrderIsKept() throws Exception {
        MyResourceVisitor visitor = new MyResourceVisitor("rebel.xml", null);
        IResource first = file("/p/a/rebel.xml");
        visitor.visit(first);
        visitor.visit(file("/p/b/rebel.xml"));
        // The second match does not replace the first.
        assertSame(first, visitor.getFoundFile());
    }
}
