// Stand-in for the maker's ide-common library: the setup guide's steps and which one is expanded.
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class GuideModel {

    /** In guide order. ENABLE_PROJECT completes itself; the others the user marks complete. */
    public enum Step {
        ENABLE_PROJECT, START_WITH_AGENT, RELOAD_CHANGES
    }

    public interface Listener {
        void dataUpdated(boolean requestSuccessPanel);
    }

    private static final GuideModel INSTANCE = new GuideModel(() -> IdeInstance.getInstance().storage(),
        () -> IdeInstance.getInstance().getModules());

    final Supplier<IdeStorage> storage;
    final Supplier<List<? extends IdeModule>> modules;
    private final Map<Step, GuideModelStep> steps = new EnumMap<>(Step.class);
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final SetupGuideMessenger messenger;
    private volatile Step opened;

    GuideModel(Supplier<IdeStorage> storage, Supplier<List<? extends IdeModule>> modules) {
        this.storage = storage;
        this.modules = modules;
        this.messenger = new SetupGuideMessenger(storage);
        for (Step s : Step.values()) {
            steps.put(s, new GuideModelStep(this, s));
        }
    }

    public static GuideModel getInstance() {
        return INSTANCE;
    }

    public SetupGuideMessenger getMessenger() {
        return messenger;
    }

    /** The steps in guide order, their states read afresh. */
    public Map<Step, GuideModelStep> getGuideModelSteps() {
        steps.values().forEach(GuideModelStep::refresh);
        return steps;
    }

    public boolean isGuideCompleted() {
        return getGuideModelSteps().values().stream().allMatch(s -> s.getState() == GuideModelStep.State.COMPLETED);
    }

    public boolean isOpened(Step step) {
        return step == opened;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    void toggle(Step step) {
        opened = opened == step ? null : step;
        fire(false);
    }

    /** After a step is completed the next incomplete one is expanded; the last one asks for the success panel. */
    void completed(Step step) {
        opened = getGuideModelSteps().values().stream().filter(s -> s.getState() != GuideModelStep.State.COMPLETED)
            .map(GuideModelStep::getStep).findFirst().orElse(null);
        fire(opened == null);
    }

    private void fire(boolean requestSuccessPanel) {
        listeners.forEach(l -> l.dataUpdated(requestSuccessPanel));
    }
}
