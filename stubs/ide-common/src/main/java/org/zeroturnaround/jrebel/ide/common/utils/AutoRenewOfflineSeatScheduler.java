// Stand-in for the maker's ide-common library: whether a license server seat is renewed offline automatically. Only
// the setting is kept (in the configuration); the licensing stand-in leases no seat to renew.
package org.zeroturnaround.jrebel.ide.common.utils;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class AutoRenewOfflineSeatScheduler {

    public static boolean isLSAutorenewOffline() {
        return JRebelConfiguration.getDefault().autorenewOfflineSeat().getValueOrDefault();
    }

    public static void setLSAutorenewOffline(Boolean value) {
        JRebelConfiguration conf = JRebelConfiguration.getDefault();
        conf.autorenewOfflineSeat().setValue(value);
        conf.save();
    }
}
