/*
 * Tree node of rendered startup instructions: an optional heading item (parsed may be null), child
 * records and the node's own items, all stored by reference.
 */
package org.zeroturnaround.vscode.config.startupguide;

import java.util.List;

public class StartupGuideRecord {

  public final StartupGuideItem parsed;
  public final List<StartupGuideRecord> records;
  public final List<StartupGuideItem> items;

  public StartupGuideRecord(StartupGuideItem itemParsed, List<StartupGuideRecord> records, List<StartupGuideItem> items) {
    this.parsed = itemParsed;
    this.records = records;
    this.items = items;
  }
}
