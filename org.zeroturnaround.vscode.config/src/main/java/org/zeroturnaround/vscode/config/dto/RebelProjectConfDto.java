/*
 * Project configuration held in public fields, built either with defaults or from a string-keyed
 * map of boxed values, such as parsed JSON, with the nested remoting settings in
 * RebelProjectRemotingDto.
 */
package org.zeroturnaround.vscode.config.dto;

import java.util.Map;

public class RebelProjectConfDto implements Cloneable {

  public boolean isJRebelProject;

  public boolean isJRebelRemotingProject;

  public boolean useRelativePaths;

  public boolean isIdeRebelXmlGenerationType = true;

  public boolean hasCustomXmlDirectory;

  public String customXmlDirectoryPath;

  public String defaultXmlDirectory;

  public RebelProjectRemotingDto remotingConf = new RebelProjectRemotingDto();

  public String message;

  public RebelProjectConfDto() {
  }

  @SuppressWarnings("unchecked")
  public RebelProjectConfDto(Map<String, Object> values) {
    // Each boolean key must be present and hold a Boolean: a missing key throws
    // NullPointerException on unboxing, and a wrong type throws ClassCastException.
    isJRebelProject = (boolean) values.get("isJRebelProject");
    isJRebelRemotingProject = (boolean) values.get("isJRebelRemotingProject");
    useRelativePaths = (boolean) values.get("useRelativePaths");
    isIdeRebelXmlGenerationType = (boolean) values.get("isIdeRebelXmlGenerationType");
    hasCustomXmlDirectory = (boolean) values.get("hasCustomXmlDirectory");
    // The defaultXmlDirectory and message fields are not read from the map and stay null.
    customXmlDirectoryPath = (String) values.get("customXmlDirectoryPath");
    Map<String, Object> remotingValues = (Map<String, Object>) values.get("remotingConf");
    // When the map has no remotingConf entry, the default remoting object from the field
    // initializer is kept.
    if (remotingValues != null)
      remotingConf = new RebelProjectRemotingDto(remotingValues);
  }

  @Override
  public RebelProjectConfDto clone() throws CloneNotSupportedException {
    // The copy is shallow, so the clone and the original share one remotingConf object.
    return (RebelProjectConfDto) super.clone();
  }

}
