/*
 * Remote server selection settings, defaulting to the OFF selection with no selected ids, or read
 * from a string-keyed map.
 */
package org.zeroturnaround.vscode.config.dto;

import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RebelProjectRemotingDto {

  public String serverSelection = RemoteServerConfigurations.ServerSelection.OFF.name();

  public int numServers;

  public List<Number> selectedServerIds = Collections.emptyList();

  public boolean deleteFilesOnSync;

  public RebelProjectRemotingDto() {
  }

  @SuppressWarnings("unchecked")
  public RebelProjectRemotingDto(Map<String, Object> values) {
    // numServers is not read from the map and stays 0.
    serverSelection = (String) values.get("serverSelection");
    // The selectedServerIds key is required, and a missing list throws NullPointerException on the
    // next line.
    List<Number> selectedServerIdNumbers = (List<Number>) values.get("selectedServerIds");
    // Each id becomes an Integer, so 3.0 parsed as a double becomes 3 and fractions are truncated.
    selectedServerIds = selectedServerIdNumbers.stream().map(Number::intValue).collect(Collectors.toList());
    deleteFilesOnSync = (boolean) values.get("deleteFilesOnSync");
  }

}
