// Stand-in for the maker's ide-common library: keeps copies of deleted rebel.xml/rebel-remote.xml
// files in the rebel base, under "conf-backup" followed by the file's absolute path.
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RebelConfBackupUtil {
    private static final Log log = Log.getInstance(RebelConfBackupUtil.class);

    public enum Product {
        ECLIPSE
    }

    public enum Xml {
        REBEL_XML("rebel.xml"), REBEL_REMOTE_XML("rebel-remote.xml");

        final String fileName;

        Xml(String fileName) {
            this.fileName = fileName;
        }
    }

    static File backupOf(File file) {
        String path = file.getAbsolutePath().replace(":", "");
        return new File(new File(JRebelConfiguration.getUserHomeDir(), "conf-backup"), path);
    }

    public static void backupToRebelBase(File xml) {
        try {
            FileUtils.copyFile(xml, backupOf(xml));
        } catch (IOException e) {
            log.error("Failed to back up " + xml, e);
        }
    }

    /**
     * Moves the backup of target back. A backup whose text token equals generationToken (the token of
     * the last IDE generation) is unedited generated output: it is dropped and false returned.
     */
    public static boolean restoreFromRebelBase(File target, String generationToken) {
        File backup = backupOf(target);
        if (!backup.isFile()) {
            return false;
        }
        try {
            if (generationToken != null
                && generationToken.equals(XmlUtil.convertXMLToTextToken(FileUtils.readFileToString(backup, StandardCharsets.UTF_8)))) {
                log.info("Backup of {} is unedited generated content, not restored", target);
                FileUtils.forceDelete(backup);
                return false;
            }
            FileUtils.deleteQuietly(target);
            FileUtils.moveFile(backup, target);
            log.info("Restored {} from backup", target);
            return true;
        } catch (IOException e) {
            log.error("Failed to restore " + target, e);
            return false;
        }
    }

    /** Moves the newest backup of a file of that kind from anywhere under projectRoot into targetFolder. */
    public static boolean restoreFromProject(File projectRoot, File targetFolder, Xml xml, Product product) {
        File dir = backupOf(projectRoot);
        if (!dir.isDirectory()) {
            return false;
        }
        Collection<File> found = FileUtils.listFiles(dir, null, true);
        File newest = found.stream().filter(f -> f.getName().equals(xml.fileName))
            .max(Comparator.comparingLong(File::lastModified)).orElse(null);
        if (newest == null) {
            return false;
        }
        try {
            File target = new File(targetFolder, xml.fileName);
            FileUtils.deleteQuietly(target);
            FileUtils.moveFile(newest, target);
            log.info("Restored {} for {} from backup", target, product);
            return true;
        } catch (IOException e) {
            log.error("Failed to restore " + xml.fileName + " into " + targetFolder, e);
            return false;
        }
    }
}
