/*
 * Bridges the shared GuideModel to client requests: init registers the notification listener and
 * decides once, through triggerSetupGuide, whether the guide opens at start, while the other
 * static methods turn client actions on steps, open and close events and the disable choice into
 * model and messenger calls. A one-count latch released in init's finally lets shouldOpenAtStart
 * and isGuideOpenedOrScheduled wait up to five seconds for that decision, so they can be called
 * from other threads before or during init. uninit removes the listener that init added.
 */
package org.zeroturnaround.vscode.config.setupguide;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;
import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.model.GuideModelStep;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessageParserAccessor;
import org.zeroturnaround.jrebel.ide.common.notifications.handlers.GlobalNotificationsHandler;
import org.zeroturnaround.vscode.config.dto.GuideModelStepData;

public class VSCodeSetupGuide {

  private static final Log log = Log.getInstance(VSCodeSetupGuide.class);
  /**
   * One shared instance, so uninit removes exactly the listener that init registered.
   */
  private static final VSCodeGuideModelListener guideModelListener = new VSCodeGuideModelListener();
  private static final CountDownLatch initializationGuard = new CountDownLatch(1);
  /**
   * Written by init and read by other threads after the latch wait; stays false if
   * triggerSetupGuide throws or is never reached.
   */
  private static volatile boolean openAtStart;

  public static void init() {
    try {
      GuideModel.getInstance().addListener(guideModelListener);
      // Even if registration or the decision throws, the finally block still releases the latch,
      // so waiters are not held for the full timeout.
      openAtStart = triggerSetupGuide();

    } finally {
      log.info("Setup Guide initialization finished");
      initializationGuard.countDown();
    }
  }

  public static void uninit() {
    GuideModel.getInstance().removeListener(guideModelListener);
  }

  public static List<GuideModelStepData> getGuideModelSteps() {
    return GuideModel.getInstance().getGuideModelSteps()
      .values().stream()
      .map(step -> new GuideModelStepData(GuideModel.getInstance(), step))
      .collect(Collectors.toList());
  }

  public static void updateStepsOnExpandCollapse(String stepId) {
    // stepId must be the exact name of a GuideModel.Step constant, otherwise valueOf throws; the
    // null check only covers a valid step that is absent from the map.
    GuideModelStep guideModelStep = GuideModel.getInstance().getGuideModelSteps().get(GuideModel.Step.valueOf(stepId));
    if (guideModelStep != null) {
      guideModelStep.clickedOn(true);
    }
  }

  public static void updateStepsOnStepCompleted(String stepId) {
    GuideModelStep guideModelStep = GuideModel.getInstance().getGuideModelSteps().get(GuideModel.Step.valueOf(stepId));
    if (guideModelStep != null) {
      guideModelStep.markCompleted();
    }
  }

  public static void notifySetupGuideOpened() {
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    messenger.incrementOpenCount();
    messenger.guideOpened();
    messenger.setGuideState(SetupGuideMessenger.OverallState.SHOWN);
  }

  /**
   * Mirrors notifySetupGuideOpened in reverse order: the close event comes first, then the open
   * count goes back down.
   */
  public static void notifySetupGuideClosed() {
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    messenger.guideClosed();
    messenger.decrementOpenCount();
    messenger.setGuideState(SetupGuideMessenger.OverallState.CLOSED);
  }

  public static void handleGlobalNotification(Map<String, String> messageData, String serverId) {
    NotificationMessage ideMessage = NotificationMessageParserAccessor.toIdeMessage(messageData);
    GlobalNotificationsHandler.getInstance().handle(ideMessage, serverId);
  }

  /**
   * Checks run in a fixed order (completed, then the configuration flag, then the UI flag), and
   * only the last branch returns true; unlike the other two skip branches, the UI-disabled branch
   * sets no guide state itself.
   */
  private static boolean triggerSetupGuide() {
    SetupGuideMessenger messenger = GuideModel.getInstance().getMessenger();
    if (GuideModel.getInstance().isGuideCompleted()) {
      log.info("Skipping setup guide as it was already completed");
      messenger.setGuideState(SetupGuideMessenger.OverallState.NOT_APPLICABLE);

    } else if (messenger.isDisabledInConfiguration()) {
      log.info("Skipping setup guide as it was disabled from configuration");
      messenger.guideDisabled();
      messenger.setGuideState(SetupGuideMessenger.OverallState.DISABLED_BY_FLAG);

    } else if (messenger.isDisabledFromUi()) {
      log.info("Skipping setup guide as it was disabled from ui");

    } else {
      log.info("Schedule showing setup guide");
      messenger.guideScheduledToOpen();
      return true;
    }
    return false;
  }

  public static boolean isGuideOpenedOrScheduled() {
    try {
      // The wait ends after five seconds even if init has not run; the messenger's current state
      // is then returned as it stands.
      waitInitialized();
    } catch (InterruptedException e) {
      log.error("Setup Guide initialization not finished. Possibly wrong result of isGuideOpenedOrScheduled().", e);
    }
    return GuideModel.getInstance().getMessenger().isGuideOpenedOrScheduled();
  }

  public static boolean shouldOpenAtStart() {
    try {
      waitInitialized();
    } catch (InterruptedException e) {
      log.error("Setup Guide initialization not finished. Possibly wrong value of openAtStart.", e);
    }
    return openAtStart;
  }

  private static void waitInitialized() throws InterruptedException {
    initializationGuard.await(5, TimeUnit.SECONDS);
  }

  public static void disableSetupGuide() {
    GuideModel.getInstance().getMessenger().guideDisabledUi();
    GuideModel.getInstance().getMessenger().setGuideState(SetupGuideMessenger.OverallState.DISABLED_FROM_UI);
  }
}
