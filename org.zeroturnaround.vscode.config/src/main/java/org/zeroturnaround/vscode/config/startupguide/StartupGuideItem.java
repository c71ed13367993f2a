/*
 * Holds one rendered instruction: the step type's enum name and its HTML text, as public final
 * fields.
 */
package org.zeroturnaround.vscode.config.startupguide;

import org.zeroturnaround.jrebel.ide.common.pluto.StepParser;

public class StartupGuideItem {

  public final String type;
  public final String text;

  public StartupGuideItem(StepParser.Type type, String text) {
    this.type = type.name();
    this.text = text;
  }
}
