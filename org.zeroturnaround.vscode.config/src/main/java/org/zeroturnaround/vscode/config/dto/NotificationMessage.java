/*
 * Message handed to IClientNotifications, built from a notification level, title, text and
 * id/label action pairs such as those VSCodeRenderer extracts.
 */
package org.zeroturnaround.vscode.config.dto;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.ide.common.notifications.Level;

public class NotificationMessage {

  public static class Action {

    public String id;

    public String label;

    public Action(String id, String label) {
      this.id = id;
      this.label = label;
    }

  }

  public String level;

  public String title;

  public String message;

  public List<Action> actions = new ArrayList<>();

  public NotificationMessage(Level level, String title, String message, List<Action> actions) {
    // Only the enum constant's name is kept, as a string; a null level throws NullPointerException
    // here.
    this.level = level.name();
    this.title = title;
    this.message = message;
    // The caller's list replaces the default empty list as given, so a null argument leaves the
    // field null.
    this.actions = actions;
  }

}
