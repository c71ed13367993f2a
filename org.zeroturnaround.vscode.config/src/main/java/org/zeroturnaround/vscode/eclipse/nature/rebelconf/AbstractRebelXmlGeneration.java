/*
 * Static helpers shared by the rebel.xml conversion classes. They reach a module's Eclipse project
 * and switch modules between IDE-side generation and build-tool generation settings.
 */
package org.zeroturnaround.vscode.eclipse.nature.rebelconf;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.nature.JRebelProject;

abstract class AbstractRebelXmlGeneration {

    static JRebelProject getJRebelProject(EclipseIdeProject module) {
        return new JRebelProject(getEclipseProject(module));
    }

    static IProject getEclipseProject(EclipseIdeProject module) {
        return module.getEclipseProject();
    }

    /**
     * Clears the saved rebel.xml before setting the type flag; true marks IDE generation, matching
     * isIdeRebelXmlGenerationType.
     */
    static void changePreferencesToIdeGeneration(EclipseIdeProject module) {
        module.clearSavedRebelXml();
        module.setRebelXmlGenerationType(true);
    }

    /**
     * Sets the no-autoconvert flag on every module in the list; an empty list changes nothing.
     */
    static void setNoAutoConvert(@NotNull final List<EclipseIdeProject> modules) {
        for (IdeModule module : modules) {
            module.setExternalGenerationNoAutoconvert(true);
        }
    }

}
