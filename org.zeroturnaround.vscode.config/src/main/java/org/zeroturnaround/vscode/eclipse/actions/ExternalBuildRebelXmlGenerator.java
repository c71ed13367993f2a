/*
 * Routes rebel.xml generation through a fixed array of external build-tool generators, which holds
 * a single Maven generator. Callers can ask whether any generator applies, try generation and get
 * the first successful result, or list the build tools that report themselves as unsupported.
 */
package org.zeroturnaround.vscode.eclipse.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;
import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlGenerator;
import org.zeroturnaround.vscode.eclipse.maven.MavenRebelXmlGenerator;

/**
 * Delegates generating rebel.xml to different external build tools.
 */
public class ExternalBuildRebelXmlGenerator {

  /**
   * Order matters: generation tries generators in this sequence and stops at the first OK result.
   */
  private static final IRebelXmlGenerator[] generators = {
    new MavenRebelXmlGenerator()
  };

  public static boolean canGenerateWithExternalBuildTool(IProject project) {
    for (IRebelXmlGenerator generator : generators) {
      if (generator.canGenerate(project)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Try to generate rebel.xml with any external buildtool which supports rebel.xml generation
   *
   * @return GenerationResult with result and log
   */
  @NotNull
  public static IRebelXmlGenerator.GenerationResult tryToGenerateRebelXmlWithExternalBuildTool(IProject project, File destinationFolder) {
    // Remembers the last failure that is not MISCONFIGURED; misconfigured outcomes are dropped, so
    // a single misconfigured generator leads to an UNSUPPORTED result.
    IRebelXmlGenerator.GenerationResult failCandidate = null;
    for (IRebelXmlGenerator generator : generators) {
      IRebelXmlGenerator.GenerationResult generationResult = generator.generate(project, destinationFolder);
      if (generationResult.getResult() == IRebelXmlGenerator.ExternalGenerationResult.OK) {
        return generationResult;
      }
      if (generationResult.getResult() != IRebelXmlGenerator.ExternalGenerationResult.MISCONFIGURED) {
        failCandidate = generationResult;
      }
    }

    if (failCandidate != null) {
      return failCandidate;
    }

    // Reached when the array is empty or every generator reported MISCONFIGURED; the result
    // carries a null first argument and UNSUPPORTED status.
    return new IRebelXmlGenerator.GenerationResult(null, IRebelXmlGenerator.ExternalGenerationResult.UNSUPPORTED);
  }

  /**
   * Prepare the list of unsupported build tools
   */
  public static List<BuildTool> unsupportedBuildToolList() {
    // The LinkedHashSet removes duplicate build tools while keeping them in generator order.
    Set<BuildTool> resultSet = new LinkedHashSet<>();

    for (IRebelXmlGenerator generator : generators) {
      IRebelXmlGenerator.BuildToolSupportStatus status = generator.supportStatus();
      if (!status.isSupported()) {
        resultSet.add(status.getBuildTool());
      }
    }

    return new ArrayList<>(resultSet);
  }
}
