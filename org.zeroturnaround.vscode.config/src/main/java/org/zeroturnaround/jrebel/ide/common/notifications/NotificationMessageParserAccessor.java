package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This class is used to access package-private methods of NotificationMessageParser
 */
public class NotificationMessageParserAccessor {

  /**
   * Adds no logic of its own; params reaches the parser unchanged.
   */
  public static NotificationMessage toIdeMessage(@NotNull Map<String, String> params) {
    return NotificationMessageParser.toIdeMessage(params);
  }
}
