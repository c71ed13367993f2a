/*
 * Finds the folder where rebel.xml should go in a Maven project by asking m2e for the project's
 * resource folders and choosing one. getRebelXmlLocation returns null whenever Maven support, the
 * Maven nature or the m2e facade is missing, or any error occurs. Otherwise findBestLocation picks
 * among the folders the facade reports.
 */
package org.zeroturnaround.vscode.eclipse.maven;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.EclipseIdeProject;
import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;

@SuppressWarnings("restriction")
public class MavenRebelXmlLocator implements IRebelXmlLocator {

    private static final Log log = Log.getInstance(MavenRebelXmlLocator.class);
    /**
     * Maven's default resource folder, relative to the project; it wins whenever present and is
     * also the fallback.
     */
    private static final IPath DEFAULT_RESOURCE = new Path("src/main/resources");

    @Override
    public IPath getRebelXmlLocation(EclipseIdeProject project) {
        if (!MavenIntegrationChecker.isSupported()) {
            return null;
        }

        try {
            if (!project.getEclipseProject().hasNature(ProjectHelper.MAVEN_NATURE_ID)) {
                return null;
            }

            IMavenProjectFacade projectFacade = MavenPlugin.getMavenProjectRegistry().getProject(project.getEclipseProject());
            if (projectFacade == null) {
                log.info("Project {} has Maven nature, but no facade", project);
                return null;
            }

            log.debug("Project {} has Maven nature, searching for resources configuration", project);

            // The facade's getResourceLocations is inspected by reflection for its declared return
            // type. An array is used as is, while a List, or any supertype of List, is fetched
            // reflectively and turned into an array. The method is looked up on the facade's own
            // class, so if that class does not declare it, the lookup throws and the catch returns
            // null.
            IPath[] resourceLocations;
            Method resourceLocationsMethod = projectFacade.getClass().getDeclaredMethod("getResourceLocations");
            Class<?> returnType = resourceLocationsMethod.getReturnType();
            if (returnType.isArray()) {
                resourceLocations = projectFacade.getResourceLocations();
            } else if (returnType.isAssignableFrom(List.class)) {
                Object result = resourceLocationsMethod.invoke(projectFacade);
                resourceLocations = ((List<IPath>) result).toArray(new IPath[]{});
                log.debug("using an array converted from a List");
            } else {
                log.warn("getResourceLocations() return type is not array or List. It is " + returnType);
                resourceLocations = projectFacade.getResourceLocations();
            }

            return findBestLocation(resourceLocations);
        } catch (Exception e) {
            log.error("Error reading maven info to find rebel.xml location:", e);
            return null;
        }
    }

    @Override
    public void updateRebelXmlCache(EclipseIdeProject project, boolean force) {
        // Nothing to do
    }

    /**
     * @param resourceDirs All resource locations in the project.
     * @return The best location for rebel.xml - the first alphabetically or src/main/resources (default for Maven).
     */
    static IPath findBestLocation(IPath[] resourceDirs) {
        // Order of choice: a null or empty array gives src/main/resources, and so does an array
        // containing it; otherwise the lexicographically smallest non-null, non-empty path wins,
        // e.g. [src/web, src/conf] gives src/conf.
        if (resourceDirs == null || resourceDirs.length < 1) {
            return DEFAULT_RESOURCE;
        }

        // Check default location first
        if (Arrays.asList(resourceDirs).contains(DEFAULT_RESOURCE)) {
            return DEFAULT_RESOURCE;
        }

        List<IPath> resourceDirsSorted = new ArrayList<>();
        for (IPath iPath : resourceDirs) {
            // Skipped so neither a null nor an empty path can be chosen, and the comparator never
            // receives null.
            if (iPath != null && !"".equals(iPath.toString())) {
                resourceDirsSorted.add(iPath);
            }
        }

        // Fallback: the first location alphabetically
        Collections.sort(resourceDirsSorted, (o1, o2) -> {
            // String.compareTo compares character codes, so uppercase sorts before lowercase:
            // Src/x comes before src/y.
            return o1.toString().compareTo(o2.toString());
        });

        if (!resourceDirsSorted.isEmpty()) {
            return resourceDirsSorted.get(0);
        }

        // Just in case all folders were null or empty...
        return DEFAULT_RESOURCE;
    }
}
