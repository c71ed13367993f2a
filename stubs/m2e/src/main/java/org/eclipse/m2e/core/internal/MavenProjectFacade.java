// Stand-in for the Maven integration's project facade (org.eclipse.m2e.core): the model comes from pom.xml through
// Maven's own model builder (inheritance from local parents, interpolation, profiles, plugin management).
package org.eclipse.m2e.core.internal;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.model.Profile;
import org.apache.maven.model.building.DefaultModelBuilderFactory;
import org.apache.maven.model.building.DefaultModelBuildingRequest;
import org.apache.maven.model.building.ModelBuildingException;
import org.apache.maven.model.building.ModelBuildingRequest;
import org.apache.maven.model.building.ModelBuildingResult;
import org.apache.maven.project.MavenProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.m2e.core.project.IMavenProjectFacade;

public class MavenProjectFacade implements IMavenProjectFacade {
    private final IProject project;
    private MavenProject mavenProject;

    public MavenProjectFacade(IProject project) {
        this.project = project;
    }

    @Override
    public MavenProject getMavenProject() {
        try {
            return getMavenProject(null);
        } catch (CoreException e) {
            return null;
        }
    }

    @Override
    public synchronized MavenProject getMavenProject(IProgressMonitor monitor) throws CoreException {
        if (mavenProject == null) {
            File pom = project.getFile("pom.xml").getLocation().toFile();
            DefaultModelBuildingRequest request = new DefaultModelBuildingRequest();
            request.setPomFile(pom);
            request.setValidationLevel(ModelBuildingRequest.VALIDATION_LEVEL_MINIMAL);
            request.setSystemProperties(System.getProperties());
            try {
                // Builds only the effective model, with minimal validation, whereas m2e loads
                // projects through Maven's project builder; dependencies are not resolved here.
                ModelBuildingResult result = new DefaultModelBuilderFactory().newInstance().build(request);
                MavenProject p = new MavenProject(result.getEffectiveModel());
                p.setFile(pom);
                p.setInjectedProfileIds("external", ids(result.getActiveExternalProfiles()));
                for (String modelId : result.getModelIds()) {
                    p.setInjectedProfileIds(modelId, ids(result.getActivePomProfiles(modelId)));
                }
                mavenProject = p;
            } catch (ModelBuildingException e) {
                throw new CoreException(Status.error("Cannot read " + pom + ": " + e.getMessage(), e));
            }
        }
        return mavenProject;
    }

    private static List<String> ids(List<Profile> profiles) {
        return profiles.stream().map(Profile::getId).collect(Collectors.toList());
    }

    @Override
    public IPath[] getResourceLocations() {
        MavenProject p = getMavenProject();
        if (p == null) {
            return new IPath[0];
        }
        return p.getBuild().getResources().stream()
                .map(r -> Path.fromOSString(p.getBasedir().toPath().resolve(r.getDirectory()).toString()).makeRelativeTo(project.getLocation()))
                .toArray(IPath[]::new);
    }
}
