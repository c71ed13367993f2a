package org.zeroturnaround.jrebel.ide.common.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

class RebelRemoteModuleNameTest {

    @Test
    void moduleNames() {
        assertEquals("com.acme.shop", RebelRemoteModuleName.constructModuleName("shop-app", "com.acme", "shop"));
        assertEquals("shop-app", RebelRemoteModuleName.constructModuleName("shop-app", null, "shop"));
        assertEquals("My_Shop_app_1.0", RebelRemoteModuleName.sanitizeName(" My Shop (app) 1.0 "));
        assertEquals("a_b__c", SystemUtils.ensurePathAndURLSafeName("a/b?&c"));
    }
}
