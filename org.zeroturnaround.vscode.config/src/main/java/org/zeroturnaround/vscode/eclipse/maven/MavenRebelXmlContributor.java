/*
 * Only the web-path side produces entries. For a war-packaged Maven project, it reads the war
 * plugin's configuration and turns each existing webResources directory into a web entry with a
 * context path. The war source directory is added as a further entry. Values containing ${...} are
 * expanded against the MavenProject object before use. Getting web entries first requires the m2e
 * plugin, the Maven nature and a registry facade; a failed check or any exception yields an empty
 * list.
 */
package org.zeroturnaround.vscode.eclipse.maven;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.maven.model.Plugin;
import org.apache.maven.model.Resource;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.interpolation.ObjectBasedValueSource;
import org.codehaus.plexus.interpolation.RegexBasedInterpolator;
import org.codehaus.plexus.util.StringUtils;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.project.IMavenProjectFacade;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlContributor;
import org.zeroturnaround.vscode.eclipse.actions.extension.RebelClasspathEntry;
import org.zeroturnaround.vscode.eclipse.actions.extension.RebelWebEntry;
import org.zeroturnaround.vscode.eclipse.nature.ProjectHelper;

/**
 * Gathers classpath entries (we do nothing) and web path (extra resources and source directories) from
 * Maven POM files and War plugin configurations or project defaults.
 */
public class MavenRebelXmlContributor implements IRebelXmlContributor {

  private static final Log log = Log.getInstance(MavenRebelXmlContributor.class);

  @Override
  public List<RebelClasspathEntry> getClasspathEntries(IProject project) {
    return Collections.emptyList();
  }

  @Override
  public List<RebelWebEntry> getWebPathEntries(IProject project) {
    // Checked first so that no m2e class below is touched when that plugin is absent.
    if (!MavenIntegrationChecker.isSupported()) {
      return Collections.emptyList();
    }

    try {
      if (project.hasNature(ProjectHelper.MAVEN_NATURE_ID)) {
        // The registry may hold no facade for the project; that null case is handled below.
        IMavenProjectFacade projectFacade = MavenPlugin.getMavenProjectRegistry().getProject(project);
        if (projectFacade != null) {
          log.debug("Project {} has Maven nature, searching for web resources configuration", project);
          return resolveWebPathEntries(projectFacade.getMavenProject(new NullProgressMonitor()));
        }
        log.info("Project {} has Maven nature, but no facade", project);
        return Collections.emptyList();
      }
    } catch (Exception e) {
      log.error("Error reading maven info to find web content directory for rebel.xml", e);
      return Collections.emptyList();
    }

    return Collections.emptyList();
  }

  @Override
  public boolean isHandlingDefaultClassPathEntries(IProject project) {
    return false;
  }

  private List<RebelWebEntry> resolveWebPathEntries(MavenProject project) throws IOException {

    List<RebelWebEntry> rebelWebEntries = new ArrayList<>();

    // Only war packaging yields entries; other packagings get an empty list, without even the
    // default webapp entry.
    if (!"war".equals(project.getPackaging())) {
      log.debug("Project packaging is {}, no web path entries will be added", project.getPackaging());
      return rebelWebEntries;
    }

    // The default war source directory: ${basedir} is read from the MavenProject, e.g. base
    // /work/app gives /work/app/src/main/webapp.
    File warSourceDirectory = new File(getValue(project, "${basedir}/src/main/webapp"));
    // Null when the POM doesn't declare the war plugin; then only the default directory is used.
    Xpp3Dom warPluginConf = getPluginConfigurationDom(project, "org.apache.maven.plugins:maven-war-plugin");

    if (warPluginConf != null) {

      Xpp3Dom warSourceNode = warPluginConf.getChild("warSourceDirectory");
      // An empty warSourceDirectory element keeps the default.
      if (warSourceNode != null && warSourceNode.getValue() != null) {
        warSourceDirectory = new File(getValue(project, warSourceNode));
      }

      Xpp3Dom webResourcesNode = warPluginConf.getChild("webResources");
      if (webResourcesNode != null) {
        List<Resource> resources = parseWarResources(project, webResourcesNode);

        //We want to have last resource definition "on top"
        Collections.reverse(resources);
        for (Resource resource : resources) {
          File dir = new File(resource.getDirectory());
          if (!dir.isAbsolute()) {
            // A relative directory is resolved against the project base directory for the
            // existence check.
            dir = new File(project.getBasedir(), resource.getDirectory());
          }
          // Configured directories that don't exist or aren't directories are skipped without
          // logging.
          if (dir.exists() && dir.isDirectory()) {
            // The target path is made to end in a slash, with a missing one meaning the web root:
            // null becomes / and css becomes css/.
            if (resource.getTargetPath() == null) {
              resource.setTargetPath("/");
            }
            if (!resource.getTargetPath().endsWith("/")) {
              resource.setTargetPath(resource.getTargetPath() + "/");
            }
            // Resources aimed at WEB-INF/classes/ are class-path content, so they get no web
            // entry.
            if (!resource.getTargetPath().startsWith("WEB-INF/classes/")) {
              RebelWebEntry webEntry = new RebelWebEntry(Path.fromPortableString(fixFilePath(project, resource.getDirectory())));
              webEntry.contextPath(resource.getTargetPath());
              // Only the first exclude pattern and the first include pattern are passed on; any
              // further ones are dropped.
              if (!resource.getExcludes().isEmpty()) {
                webEntry.excludes(resource.getExcludes().get(0));
              }
              if (!resource.getIncludes().isEmpty()) {
                webEntry.includes(resource.getIncludes().get(0));
              }
              rebelWebEntries.add(webEntry);
            }
          }
        }
      }
    }

    // For every war project, the war source directory is added last, mapped to /, after any
    // webResources entries.
    RebelWebEntry webEntry = new RebelWebEntry(Path.fromPortableString(fixFilePath(project, warSourceDirectory.getPath())));
    webEntry.contextPath("/");
    rebelWebEntries.add(webEntry);

    return rebelWebEntries;
  }

  /**
   * Resolves a relative path against the POM file's directory and canonicalises it, which resolves
   * .. and links and can throw IOException. It also switches to forward slashes, e.g.
   * src\main\webapp under C:\app becomes C:/app/src/main/webapp.
   */
  private String fixFilePath(MavenProject project, String path) throws IOException {
    File file = new File(path);
    File baseDir = project.getFile().getParentFile();

    if (!file.isAbsolute()) {
      file = new File(baseDir, file.getPath());
    }
    return StringUtils.replace(file.getCanonicalPath(), '\\', '/');
  }

  private static Xpp3Dom getPluginConfigurationDom(MavenProject project, String pluginId) {
    // Keys in this map have the form groupId:artifactId.
    Plugin plugin = project.getBuild().getPluginsAsMap().get(pluginId);
    if (plugin != null) {
      // Maven holds plugin configuration as an Xpp3Dom tree; this is null when the plugin has no
      // configuration block.
      return (Xpp3Dom) plugin.getConfiguration();
    }
    return null;
  }

  private String getValue(MavenProject project, Xpp3Dom dom) {
    return getValue(project, dom.getValue());
  }

  private String getValue(MavenProject project, String value) {
    // Only strings containing $ are interpolated; null and plain values pass through unchanged.
    if (value != null && value.contains("$")) {
      return getInterpolatorValue(project, value);
    } else {
      return value;
    }
  }

  private String getInterpolatorValue(MavenProject project, String value) {
    RegexBasedInterpolator interpolator = new RegexBasedInterpolator();
    // Expressions are resolved from properties of the MavenProject object. The project prefix lets
    // both ${project.basedir} and ${basedir} resolve.
    interpolator.addValueSource(new ObjectBasedValueSource(project));
    try {
      return interpolator.interpolate(value, "project");
    } catch (Exception e) {
      log.debug("Detected exception during 'getInterpolatorValue' : ", e);
      e.printStackTrace();
    }
    // On failure, the original string is returned unexpanded.
    return value;
  }

  private List<Resource> parseWarResources(MavenProject project, Xpp3Dom warResourcesNode) {
    List<Resource> resources = new ArrayList<>();
    Xpp3Dom[] resourceNodes = warResourcesNode.getChildren("resource");

    for (Xpp3Dom resourceNode : resourceNodes) {
      // Resource elements with no directory child are skipped, so every parsed resource has a
      // directory.
      if (resourceNode != null && resourceNode.getChild("directory") != null) {
        resources.add(parseResourceNode(project, resourceNode));
      }
    }
    return resources;
  }

  private Resource parseResourceNode(MavenProject project, Xpp3Dom resourceNode) {
    Resource resource = new Resource();

    if (resourceNode.getChild("directory") != null) {
      resource.setDirectory(getValue(project, resourceNode.getChild("directory")));
    }

    if (resourceNode.getChild("filtering") != null) {
      // Boolean.valueOf gives true only for "true" in any letter case; null and anything else give
      // false.
      resource.setFiltering(Boolean.valueOf(getValue(project, resourceNode.getChild("filtering"))));
    }

    if (resourceNode.getChild("targetPath") != null) {
      // The target path is taken as written, without interpolation.
      resource.setTargetPath(resourceNode.getChild("targetPath").getValue());
    }

    if (resourceNode.getChild("excludes") != null) {
      List<String> excludes = new ArrayList<>();
      Xpp3Dom[] excludeNodes = resourceNode.getChild("excludes").getChildren("exclude");
      for (Xpp3Dom excludeNode : excludeNodes) {
        // Empty exclude elements are skipped, and the rest are interpolated.
        if (excludeNode != null && excludeNode.getValue() != null) {
          excludes.add(getValue(project, excludeNode));
        }
      }
      resource.setExcludes(excludes);
    }

    if (resourceNode.getChild("includes") != null) {
      List<String> includes = new ArrayList<>();
      Xpp3Dom[] includeNodes = resourceNode.getChild("includes").getChildren("include");
      for (Xpp3Dom includeNode : includeNodes) {
        // Includes follow the same rule as excludes: empty elements are skipped and the rest
        // interpolated.
        if (includeNode != null && includeNode.getValue() != null) {
          includes.add(getValue(project, includeNode));
        }
      }
      resource.setIncludes(includes);
    }

    return resource;
  }
}
