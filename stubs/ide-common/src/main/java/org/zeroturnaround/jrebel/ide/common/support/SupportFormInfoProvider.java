// Stand-in for the maker's ide-common library: facts the support form shows (log files, sizes, license email).
package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

public abstract class SupportFormInfoProvider {

    public abstract String getTooltipHowToChangeLogLevel();

    /** The plug-in's log file and its rolled-over copies, sorted by name. */
    public List<File> getLogFiles() {
        File logFile = JRebelConfiguration.getDefault().logFile().getValueOrDefault().getAbsoluteFile();
        File[] files = logFile.getParentFile().listFiles(f -> f.isFile() && f.getName().startsWith(logFile.getName()));
        return files == null ? List.of() : Arrays.stream(files).sorted().collect(Collectors.toList());
    }

    /** For example 2048 bytes give "2 KB". */
    public String getHumanReadableSize(File file) {
        return FileUtils.byteCountToDisplaySize(file.length());
    }

    public boolean isLicenseEmailAvailable() {
        return StringUtils.isNotBlank(getEmail());
    }

    public String getEmail() {
        Licensing.SDKLicenseInfo info = Watcher.getInstance().getLastLicensingInfo();
        return info == null ? null : info.getEMail();
    }
}
