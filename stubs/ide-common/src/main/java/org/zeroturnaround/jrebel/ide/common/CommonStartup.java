// Stand-in for the maker's ide-common library: the start sequence an IDE plug-in runs once; the
// IDE side supplies its parts through the hooks.
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.ide.common.IdeInstance;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

public abstract class CommonStartup {
    private static final Log log = Log.getInstance(CommonStartup.class);

    protected abstract void initJRebelClientAdapter();

    protected abstract IdeInstance createAndGetIdeInstance();

    protected abstract PluginLatestVersionProvider getPluginLatestVersionProvider();

    protected abstract UserNotificationRenderer getUserNotificationRenderer();

    protected abstract void showMetricsConsentDialog(MetricsConsent.DialogResultCallback callback);

    public void start() {
        initJRebelClientAdapter();
        IdeInstance ide = createAndGetIdeInstance();
        log.debug("IDE instance: {}", ide);
        PluginLatestVersionProvider versions = getPluginLatestVersionProvider();
        SharedScheduler.getExecutor().execute(() -> log.info("Latest plug-in version: {}", versions.getLatestVersion()));
        UserNotifications.getInstance().setRenderer(getUserNotificationRenderer());
        if (MetricsConsent.getState() == MetricsConsent.State.NOT_ASKED) {
            showMetricsConsentDialog(MetricsConsent::setState);
        }
    }
}
