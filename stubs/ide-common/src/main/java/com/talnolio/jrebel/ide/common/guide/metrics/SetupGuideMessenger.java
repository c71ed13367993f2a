// Stand-in for the maker's ide-common library: the setup guide's open/close/disable state.
package com.talnolio.jrebel.ide.common.guide.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.zeroturnaround.jrebel.client.logger.Log;

public class SetupGuideMessenger {
    private static final Log log = Log.getInstance(SetupGuideMessenger.class);
    /** Switch (system property) that turns the guide off. */
    public static final String DISABLE_SWITCH = "rebel.ide.setup_guide.disabled";
    static final String KEY_DISABLED_UI = "setup-guide.disabled-from-ui";
    static final String KEY_STATE = "setup-guide.state";

    public enum OverallState {
        SHOWN, CLOSED, NOT_APPLICABLE, DISABLED_BY_FLAG, DISABLED_FROM_UI
    }

    private final Supplier<IdeStorage> storage;
    private final AtomicInteger openCount = new AtomicInteger();
    private volatile boolean scheduled;

    public SetupGuideMessenger(Supplier<IdeStorage> storage) {
        this.storage = storage;
    }

    public void incrementOpenCount() {
        openCount.incrementAndGet();
    }

    public void decrementOpenCount() {
        openCount.updateAndGet(n -> Math.max(0, n - 1));
    }

    public void guideScheduledToOpen() {
        scheduled = true;
    }

    public void guideOpened() {
        scheduled = false;
        log.info("Setup guide opened");
    }

    public void guideClosed() {
        log.info("Setup guide closed");
    }

    public void guideDisabled() {
        log.info("Setup guide disabled by {}", DISABLE_SWITCH);
    }

    public void guideDisabledUi() {
        scheduled = false;
        storage.get().setString(KEY_DISABLED_UI, "true");
    }

    public boolean isDisabledInConfiguration() {
        return RebelConf.getBooleanOrDefault(DISABLE_SWITCH, false);
    }

    public boolean isDisabledFromUi() {
        return "true".equals(storage.get().getString(KEY_DISABLED_UI));
    }

    public boolean isGuideOpenedOrScheduled() {
        return scheduled || openCount.get() > 0;
    }

    public void setGuideState(OverallState state) {
        storage.get().setString(KEY_STATE, state.name());
    }
}
