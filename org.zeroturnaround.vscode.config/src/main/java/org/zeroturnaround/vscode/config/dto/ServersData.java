/*
 * Holds one static count shared by every user of the class, null until something sets it.
 */
package org.zeroturnaround.vscode.config.dto;

public class ServersData {

  public static Integer availableServersCount;

}
