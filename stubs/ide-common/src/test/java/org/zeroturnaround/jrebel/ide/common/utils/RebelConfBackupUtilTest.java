package org.zeroturnaround.jrebel.ide.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.common.xml.XmlUtil;

class RebelConfBackupUtilTest {
    @TempDir
    Path tmp;

    @BeforeEach
    void base() {
        System.setProperty("rebel.base", tmp.resolve("base").toString());
    }

    @AfterEach
    void clear() {
        System.clearProperty("rebel.base");
    }

    @Test
    void deletedRebelXmlIsRestoredOnce() throws Exception {
        File xml = Files.writeString(Files.createDirectories(tmp.resolve("p/src")).resolve("rebel.xml"), "<application>edited</application>").toFile();
        RebelConfBackupUtil.backupToRebelBase(xml);
        xml.delete();
        assertTrue(RebelConfBackupUtil.restoreFromRebelBase(xml, "other-token"));
        assertEquals("<application>edited</application>", Files.readString(xml.toPath()));
        assertFalse(RebelConfBackupUtil.restoreFromRebelBase(xml, null));
    }

    @Test
    void uneditedGeneratedBackupIsNotRestored() throws Exception {
        String content = "<application><classpath/></application>";
        File xml = Files.writeString(Files.createDirectories(tmp.resolve("p/src")).resolve("rebel.xml"), content).toFile();
        RebelConfBackupUtil.backupToRebelBase(xml);
        xml.delete();
        assertFalse(RebelConfBackupUtil.restoreFromRebelBase(xml, XmlUtil.convertXMLToTextToken(content)));
        assertFalse(xml.exists());
    }

    @Test
    void remoteXmlRestoredFromProjectIntoNewFolder() throws Exception {
        Path project = tmp.resolve("p");
        File old = Files.writeString(Files.createDirectories(project.resolve("old")).resolve("rebel-remote.xml"), "<rebel-remote/>").toFile();
        RebelConfBackupUtil.backupToRebelBase(old);
        File target = Files.createDirectories(project.resolve("new")).toFile();
        assertTrue(RebelConfBackupUtil.restoreFromProject(project.toFile(), target, RebelConfBackupUtil.Xml.REBEL_REMOTE_XML, RebelConfBackupUtil.Product.ECLIPSE));
        assertEquals("<rebel-remote/>", Files.readString(target.toPath().resolve("rebel-remote.xml")));
        assertFalse(RebelConfBackupUtil.restoreFromProject(project.toFile(), target, RebelConfBackupUtil.Xml.REBEL_REMOTE_XML, RebelConfBackupUtil.Product.ECLIPSE));
    }
}
