/*
 * Flattens one guide step: its step and state become enum constant names, and whether it is open
 * is read from the owning GuideModel rather than the step.
 */
package org.zeroturnaround.vscode.config.dto;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel;
import com.talnolio.jrebel.ide.common.guide.model.GuideModelStep;

/**
 * Data of a single step of a guide model.
 */
public class GuideModelStepData {
    public String step;
    public String state;

    public boolean canMarkAsComplete;
    public String errorText;

    public boolean isOpen;

    public GuideModelStepData(GuideModel guideModel, GuideModelStep guideModelStep) {
        step = guideModelStep.getStep().name();
        state = guideModelStep.getState().name();

        canMarkAsComplete = guideModelStep.isCanMarkAsComplete();
        errorText = guideModelStep.getErrorText();

        isOpen = guideModel.isOpened(guideModelStep.getStep());
    }
}
