// Stand-in for the maker's ide-common library: the user's consent to usage metrics, kept in the configuration.
package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public final class MetricsConsent {
    public enum State { NOT_ASKED, ACCEPTED, DECLINED }

    public interface DialogResultCallback {
        void onResult(State state);
    }

    private MetricsConsent() {
    }

    public static State getState() {
        String v = JRebelConfiguration.getDefault().metricsConsent().getValue();
        try {
            return v == null ? State.NOT_ASKED : State.valueOf(v);
        } catch (IllegalArgumentException e) {
            return State.NOT_ASKED;
        }
    }

    public static void setState(State state) {
        JRebelConfiguration conf = JRebelConfiguration.getDefault();
        conf.metricsConsent().setValue(state.name());
        conf.save();
    }
}
