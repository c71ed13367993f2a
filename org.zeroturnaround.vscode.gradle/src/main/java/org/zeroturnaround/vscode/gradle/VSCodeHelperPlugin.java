/*
 * Gradle plugin that registers a tooling model builder. A client asking for the
 * ProjectInfoProvider model gets, for every project in the build, the main resource roots, the
 * class output directories of all source sets except test, and the web app directory. buildAll
 * walks the root project and its subprojects, calls the three static helpers for each one, and
 * collects the results into maps keyed by project directory. Gradle injects the registry, and the
 * builder is registered in apply.
 */
package org.zeroturnaround.vscode.gradle;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.SourceSet;
import org.gradle.tooling.provider.model.ToolingModelBuilder;
import org.gradle.tooling.provider.model.ToolingModelBuilderRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSCodeHelperPlugin implements Plugin<Project> {

  private final static Logger logger = LoggerFactory.getLogger(VSCodeHelperPlugin.class);

  private final ToolingModelBuilderRegistry registry;

  @Inject
  public VSCodeHelperPlugin(ToolingModelBuilderRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void apply(Project project) {
    // Each apply registers a new builder instance. The builder ignores the project it was applied
    // to and works from the root project passed to buildAll.
    this.registry.register(new ProjectInfoBuilder());
  }

  private static class ProjectInfoBuilder implements ToolingModelBuilder {
    @Override
    public boolean canBuild(String modelName) {
      // Matches on the fully qualified interface name, so a client must request
      // ProjectInfoProvider itself, not the implementation class.
      return modelName.equals(ProjectInfoProvider.class.getName());
    }

    @Override
    public Object buildAll(String modelName, Project rootProject) {
      logger.info("buildAll, modelName: {}, rootProject: {}", modelName, rootProject);
      // getAllprojects includes the root project itself as well as every subproject.
      Set<Project> allProjects = rootProject.getAllprojects();
      Map<File, Set<String>> mainSourceSetResourcesDirs = new HashMap<>();
      Map<File, Set<String>> classesDirs = new HashMap<>();
      Map<File, String> webappDirs = new HashMap<>();
      for (Project project : allProjects) {
        logger.info("Processing project: {}", project.getPath());
        Set<String> resourceDirs = getMainSourceSetResourceDirs(project);
        // Resource and class entries are always stored, possibly as empty sets, while a web app
        // entry is added only when one is found.
        mainSourceSetResourcesDirs.put(project.getProjectDir(), resourceDirs);
        logger.info("resources: {} -> {}", project.getProjectDir(), resourceDirs.stream().collect(Collectors.joining(",", "[", "]")));
        Set<String> classDirs = getClassesDirs(project);
        classesDirs.put(project.getProjectDir(), classDirs);
        logger.info("classes: {} -> {}", project.getProjectDir(), classDirs.stream().collect(Collectors.joining(",", "[", "]")));

        String webappDir = getWebappDir(project);
        if (webappDir != null) {
          webappDirs.put(project.getProjectDir(), webappDir);
          logger.info("webapp: {} -> {}", project.getProjectDir(), webappDir);
        }
      }

      return new ProjectInfoProviderImpl(mainSourceSetResourcesDirs, classesDirs, webappDirs);
    }
  }

    private static Set<String> getMainSourceSetResourceDirs(Project project) {
      Set<String> resourceDirs = new HashSet<>();
      // Projects without the Java plugin convention, or without a source set named main, yield an
      // empty set rather than null.
      JavaPluginConvention javaConvention = project.getConvention().findPlugin(JavaPluginConvention.class);
      if (javaConvention != null) {
        SourceSet mainSrcSet = javaConvention.getSourceSets().findByName("main");
        if (mainSrcSet != null) {
          mainSrcSet.getResources().getSrcDirs().stream().map(dir -> dir.getPath()).forEach(resourceDirs::add);
        }
      }
      return resourceDirs;
    }

    private static Set<String> getClassesDirs(Project project) {
      Set<String> classesDirs = new HashSet<>();
      JavaPluginConvention javaConvention = project.getConvention().findPlugin(JavaPluginConvention.class);
      if (javaConvention != null) {
        // Every source set except the one named exactly test contributes. For example, main plus a
        // custom integrationTest set both add their class directories.
        javaConvention.getSourceSets().stream()
                .filter(ss -> !ss.getName().equals("test"))
                .flatMap(ss -> ss.getOutput().getClassesDirs().getFiles().stream())
                .map(File::getPath)
                .forEach(classesDirs::add);
      }
      return classesDirs;
    }

    private static String getWebappDir(Project project) {
      // WarAdapter is asked for the directory, and a null answer is passed on as null.
      File webAppDirFile = new WarAdapter(project).getWebAppDir();
      if (webAppDirFile != null) {
        return webAppDirFile.getPath();
      }
      return null;
    }
}
