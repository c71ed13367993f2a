// Stand-in for the maker's ide-common library: one step of the setup guide.
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;

public class GuideModelStep {

    public enum State {
        NOT_COMPLETED, COMPLETED, ERROR
    }

    private final GuideModel model;
    private final GuideModel.Step step;
    private volatile State state = State.NOT_COMPLETED;
    private volatile String errorText;

    GuideModelStep(GuideModel model, GuideModel.Step step) {
        this.model = model;
        this.step = step;
    }

    private String key() {
        return "setup-guide.step." + step.name();
    }

    void refresh() {
        errorText = null;
        if (step == GuideModel.Step.ENABLE_PROJECT) {
            List<? extends IdeModule> modules = model.modules.get();
            if (modules.stream().anyMatch(IdeModule::isJRebelEnabled)) {
                state = State.COMPLETED;
            } else if (modules.isEmpty()) {
                state = State.ERROR;
                errorText = "No Java project is open in the workspace.";
            } else {
                state = State.NOT_COMPLETED;
            }
        } else {
            state = "completed".equals(model.storage.get().getString(key())) ? State.COMPLETED : State.NOT_COMPLETED;
        }
    }

    public GuideModel.Step getStep() {
        return step;
    }

    public State getState() {
        return state;
    }

    public String getErrorText() {
        return errorText;
    }

    public boolean isCanMarkAsComplete() {
        return step != GuideModel.Step.ENABLE_PROJECT && state != State.COMPLETED;
    }

    /** Expands this step, or collapses it when it is the expanded one. */
    public void clickedOn(boolean byUser) {
        model.toggle(step);
    }

    public void markCompleted() {
        refresh();
        if (!isCanMarkAsComplete()) {
            return;
        }
        model.storage.get().setString(key(), "completed");
        state = State.COMPLETED;
        model.completed(step);
    }
}
