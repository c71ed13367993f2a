package com.talnolio.jrebel.ide.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

class IdeModuleTest {

    @Test
    void moduleValuesGoThroughItsStorage() {
        IdeStorage storage = new MemoryStorage();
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
