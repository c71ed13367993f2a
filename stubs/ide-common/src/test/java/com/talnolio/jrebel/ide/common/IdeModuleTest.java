package com.talnolio.jrebel.ide.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

class IdeModuleTest {

    @Test
    void moduleValuesGoThroughItsStorage() {
        Map<String, String> map = new HashMap<>();
        IdeStorage storage = new IdeStorage() {
            public String getString(String key) {
                return map.get(key);
            }

            public void setString(String key, String value) {
                if (value == null) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
            }
        };
        IdeModule m = new IdeModule() {
            public IdeStorage storage() {
                return storage;
            }

            public boolean isJRebelEnabled() {
                return true;
            }

            public String getName() {
                return "m";
            }
        };
        assertTrue(m.isIdeRebelXmlGenerationType());
        assertEquals(0, m.getLastExternalCheckFailedTimestamp());
        m.setRebelXmlGenerationType(false);
        m.setSavedRebelXml("<application/>", BuildTool.MAVEN);
        m.setExternalGenerationNoAutoconvert(true);
        m.updateLastExternalCheckFailedTimestamp();
        assertFalse(m.isIdeRebelXmlGenerationType());
        assertEquals("<application/>", m.getSavedRebelXmlContent());
        assertEquals(BuildTool.MAVEN, m.getSavedRebelXmlBuildTool());
        assertTrue(m.isExternalGenerationNoAutoconvert());
        assertTrue(System.currentTimeMillis() - m.getLastExternalCheckFailedTimestamp() < 5000);
        m.clearSavedRebelXml();
        m.setRebelXmlGenerationType(true);
        assertNull(m.getSavedRebelXmlContent());
        assertNull(m.getSavedRebelXmlBuildTool());
        assertTrue(m.isIdeRebelXmlGenerationType());
    }
}
