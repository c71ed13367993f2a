/*
 * Tests the private computeModuleVersion through reflection, using a fake build that records the
 * task and arguments it is asked to run and then returns canned console output or throws. The
 * module name and group are read from the output lines, and the init script passed to the build
 * must be gone afterwards.
 */
package org.zeroturnaround.vscode.eclipse.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.vscode.eclipse.gradle.ext.Buildship;

/** Group and name parsed from the jrPrintArtifact task's output. */
class GradleModuleVersionTest {
    /**
     * Each run adds two entries: first the task with its first argument and whether the script has
     * the group println, then the script path.
     */
    final List<String> runs = new ArrayList<>();

    GradleModuleVersion.ModuleInfo compute(String output) throws Exception {
        Buildship.BuildWrapper build = new Buildship.BuildWrapper() {
            @Override
            public Buildship.ProjectWrapper findGradleProject(IProject project) {
                return null;
            }

            @Override
            public String runTask(String task, IProgressMonitor monitor, List<String> args) throws Exception {
                // The script is read while the task runs, because it is checked below to be
                // deleted once computing ends.
                runs.add(task + " " + args.get(0) + " " + Files.readString(Path.of(args.get(1))).contains("println \"group: ${project.group}\""));
                runs.add(args.get(1));
                // Null output stands for a failed build.
                if (output == null) {
                    throw new IllegalStateException("build failed");
                }
                return output;
            }
        };
        Method m = GradleModuleVersion.class.getDeclaredMethod("computeModuleVersion", Buildship.BuildWrapper.class, Buildship.ProjectWrapper.class);
        m.setAccessible(true);
        // The lambda is the project wrapper, which here gives the Gradle project path :app. The
        // method is static and needs no receiver, so null is passed.
        return (GradleModuleVersion.ModuleInfo) m.invoke(null, build, (Buildship.ProjectWrapper) () -> ":app");
    }

    @Test
    void lastNameAndGroupLinesWin() throws Exception {
        // With two name lines, the last one, app, wins. The blank line and the BUILD line match
        // neither key.
        GradleModuleVersion.ModuleInfo info = compute("> Task :app:jrPrintArtifact\nname: x\nname: app\ngroup: org.demo\n\nBUILD SUCCESSFUL\n");
        assertEquals("app", info.getName());
        assertEquals("org.demo", info.getGroup());
        // The task is the project path plus :jrPrintArtifact, run with --init-script followed by
        // the script path.
        assertEquals(":app:jrPrintArtifact --init-script true", runs.get(0));
        assertFalse(Files.exists(Path.of(runs.get(1))), "the init script is removed");

        // An indented group line is not recognised, so the group stays null.
        info = compute("name: lib\n  group: indented\n");
        assertEquals("lib", info.getName());
        assertNull(info.getGroup());
        assertNull(compute(null), "a failed build gives no module info");
    }
}
