/*
 * Holds the fixed, ordered rebel.xml contributors, Maven first and then Gradle, in a shared public
 * array.
 */
package org.zeroturnaround.vscode.eclipse.actions;

import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlContributor;
import org.zeroturnaround.vscode.eclipse.gradle.GradleRebelXmlContributor;
import org.zeroturnaround.vscode.eclipse.maven.MavenRebelXmlContributor;

public class RebelXmlContributors {
  public static final IRebelXmlContributor[] contributors = {
    new MavenRebelXmlContributor(),
    new GradleRebelXmlContributor(),
  };

}
