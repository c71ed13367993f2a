package com.talnolio.jrebel.ide.common.guide.model;

import static org.junit.jupiter.api.Assertions.*;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.ide.common.MemoryStorage;
import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GuideModelTest {
    final MemoryStorage storage = new MemoryStorage();
    final List<IdeModule> modules = new ArrayList<>();
    final List<Boolean> updates = new ArrayList<>();
    final GuideModel model = new GuideModel(() -> storage, () -> modules);
    { model.addListener(updates::add); }

    static IdeModule module(boolean enabled) {
        return new IdeModule() {
            @Override
            public IdeStorage storage() {
                return null;
            }

            @Override
            public boolean isJRebelEnabled() {
                return enabled;
            }

            @Override
            public String getName() {
                return "m";
            }
        };
    }

    GuideModelStep step(GuideModel.Step s) {
        return model.getGuideModelSteps().get(s);
    }

    @Test
    void stepsCompleteAndGuideFinishes() {
        assertEquals(GuideModelStep.State.ERROR, step(GuideModel.Step.ENABLE_PROJECT).getState());
        assertNotNull(step(GuideModel.Step.ENABLE_PROJECT).getErrorText());
        modules.add(module(false));
        assertEquals(GuideModelStep.State.NOT_COMPLETED, step(GuideModel.Step.ENABLE_PROJECT).getState());
        assertFalse(step(GuideModel.Step.ENABLE_PROJECT).isCanMarkAsComplete());
        step(GuideModel.Step.ENABLE_PROJECT).markCompleted();
        assertEquals(GuideModelStep.State.NOT_COMPLETED, step(GuideModel.Step.ENABLE_PROJECT).getState());
        modules.add(module(true));
        step(GuideModel.Step.START_WITH_AGENT).markCompleted();
        assertTrue(model.isOpened(GuideModel.Step.RELOAD_CHANGES));
        assertFalse(model.isGuideCompleted());
        step(GuideModel.Step.RELOAD_CHANGES).markCompleted();
        assertTrue(model.isGuideCompleted());
        assertEquals(List.of(false, true), updates);
        assertTrue(new GuideModel(() -> storage, () -> modules).isGuideCompleted());
    }

    @Test
    void clickTogglesExpandedStep() {
        step(GuideModel.Step.START_WITH_AGENT).clickedOn(true);
        assertTrue(model.isOpened(GuideModel.Step.START_WITH_AGENT));
        step(GuideModel.Step.ENABLE_PROJECT).clickedOn(true);
        assertFalse(model.isOpened(GuideModel.Step.START_WITH_AGENT));
        step(GuideModel.Step.ENABLE_PROJECT).clickedOn(true);
        assertFalse(model.isOpened(GuideModel.Step.ENABLE_PROJECT));
        assertEquals(3, updates.size());
    }

    @Test
    void messengerStateTransitions() {
        SetupGuideMessenger m = model.getMessenger();
        assertFalse(m.isGuideOpenedOrScheduled());
        m.guideScheduledToOpen();
        assertTrue(m.isGuideOpenedOrScheduled());
        m.incrementOpenCount();
        m.guideOpened();
        assertTrue(m.isGuideOpenedOrScheduled());
        m.guideClosed();
        m.decrementOpenCount();
        assertFalse(m.isGuideOpenedOrScheduled());
        assertFalse(m.isDisabledFromUi());
        m.guideDisabledUi();
        m.setGuideState(SetupGuideMessenger.OverallState.DISABLED_FROM_UI);
        assertTrue(new SetupGuideMessenger(() -> storage).isDisabledFromUi());
        assertEquals("DISABLED_FROM_UI", storage.values.get("setup-guide.state"));
        System.setProperty(SetupGuideMessenger.DISABLE_SWITCH, "true");
        try {
            assertTrue(m.isDisabledInConfiguration());
        } finally {
            System.clearProperty(SetupGuideMessenger.DISABLE_SWITCH);
        }
        assertFalse(m.isDisabledInConfiguration());
    }
}
