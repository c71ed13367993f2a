/*
 * Holds the fixed rebel.xml locators, Maven first and then Gradle, in a shared public array for
 * callers to iterate.
 */
package org.zeroturnaround.vscode.eclipse.actions;

import org.zeroturnaround.vscode.eclipse.actions.extension.IRebelXmlLocator;
import org.zeroturnaround.vscode.eclipse.gradle.GradleRebelXmlLocator;
import org.zeroturnaround.vscode.eclipse.maven.MavenRebelXmlLocator;

public class RebelXmlLocators {
  public static final IRebelXmlLocator[] locators = {
    new MavenRebelXmlLocator(),
    new GradleRebelXmlLocator(),
  };
}
