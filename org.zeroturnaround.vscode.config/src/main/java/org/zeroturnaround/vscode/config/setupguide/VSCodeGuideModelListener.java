package org.zeroturnaround.vscode.config.setupguide;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import org.eclipse.jdt.ls.core.internal.JavaLanguageServerPlugin;

/**
 * Forwards updates to {@link GuideModel} to client so as client can display these updates appropriately.
 */
public class VSCodeGuideModelListener implements GuideModel.Listener {

  /**
   * Notification method name sent to the client. The client has to handle this exact string, so
   * changing it breaks delivery.
   */
  private static final String GUIDE_MODEL_UPDATED = "org.zeroturnaround.vscode.config.guideModelUpdated";

  @Override
  public void dataUpdated(boolean requestSuccessPanel) {
    // The flag goes out as the only element of the notification's argument array.
    JavaLanguageServerPlugin.getInstance().getClientConnection().sendNotification(GUIDE_MODEL_UPDATED, requestSuccessPanel);
  }
}
