/*
 * Stores the agent choice (bundled or custom) and both agent paths in the IDE's key-value storage.
 * From these it works out the native agent library path and the JRebel jar version. Setters write
 * to storage and getters read it again on every call. The custom agent's native library path is
 * cached in a static field: setCustomAgentPath refreshes it and getCustomNativeAgentPath fills it
 * lazily. getJRebelJarVersion picks the bundled or the custom jar according to the stored flag.
 */
package org.zeroturnaround.vscode.config;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelJar;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelAgentResolver {

    private static final Log log = Log.getInstance(JRebelAgentResolver.class);

    private static final String IDESTORAGE_KEY_CUSTOM_AGENT_PATH = "vscode-idestorage-customagentpath";
    private static final String IDESTORAGE_KEY_BUNDLED_AGENT_PATH = "vscode-idestorage-bundledagentpath";
    private static final String IDESTORAGE_KEY_USE_BUNDLED_AGENT = "vscode-idestorage-usebundledagent";

    /**
     * This field has three states. Null means not yet resolved. None means resolution threw or
     * found no library for this architecture. Some holds the absolute path.
     */
    private static Maybe<String> customNativeAgentPath = null;
    
    public static boolean isUseBundledAgent() {
        String valueInStorage = IdeInstance.getInstance().storage().getString(IDESTORAGE_KEY_USE_BUNDLED_AGENT);
        // A missing key defaults to the bundled agent. Only a case-insensitive "true" also gives
        // true, so "TRUE" yields true while "yes" or "" yield false.
        if (valueInStorage == null) {
            return true;
        } else if ("true".equalsIgnoreCase(valueInStorage)) {
            return true;
        } else {
            return false;
        }
    }

    public static void setUseBundledAgent(Boolean useBundled) {
        IdeInstance.getInstance().storage().setString(IDESTORAGE_KEY_USE_BUNDLED_AGENT, useBundled ? "true" : "false");
    }
        
    public static String getCustomAgentPath() {
        return IdeInstance.getInstance().storage().getString(IDESTORAGE_KEY_CUSTOM_AGENT_PATH);
    }
    
    public static void setCustomAgentPath(String customAgentPath) {
        IdeInstance.getInstance().storage().setString(IDESTORAGE_KEY_CUSTOM_AGENT_PATH, customAgentPath);
        try {
            // This resolves eagerly and replaces any cached value, so the next
            // getCustomNativeAgentPath returns the result for the new path.
            customNativeAgentPath = getNativeAgentPathByJRebel(new JRebel(new File(customAgentPath)));
        } catch (Exception e) {
            log.error("setCustomAgentPath failed to detect customNativeAgentPath", e);
            // Caching none instead of leaving null keeps getCustomNativeAgentPath from retrying
            // the same failed path.
            customNativeAgentPath = Maybe.none();
        }
    }

    public static String getBundledAgentPath() {
        return IdeInstance.getInstance().storage().getString(IDESTORAGE_KEY_BUNDLED_AGENT_PATH);
    }

    public static void setBundledAgentPath(String bundledAgentPath) {
        IdeInstance.getInstance().storage().setString(IDESTORAGE_KEY_BUNDLED_AGENT_PATH, bundledAgentPath);
    }

    public static Maybe<String> getNativeAgentPathByJRebel(JRebel jrebel) {
        // The library is chosen by the JVM's os.arch property, so the result depends on the
        // architecture of the running backend.
        Maybe<File> nativeAgentLib = jrebel.getNativeAgent()
                .agentLibForCurrentOS(System.getProperty("os.arch"));

        if (nativeAgentLib.isDefined()) {
            return Maybe.some(nativeAgentLib.get().getAbsolutePath());
        } else {
            return Maybe.none();
        }
    }

    private static String getCustomJarPath() {
        String jarPath = getCustomAgentPath();
        // For a stored path of /a/b/lib/agent.so, the parent of the parent is /a/b, which gives
        // /a/b/jrebel.jar. A path ending in .jar is returned unchanged.
        if (jarPath != null && !jarPath.endsWith(".jar")) {
            // if it's not a jarPath, then it must be the jrebel.so, need to get the jrebel.jar from the parent
            jarPath = new File(new File(jarPath).getParentFile().getParentFile(), "jrebel.jar").getAbsolutePath();
        }
        return jarPath;
    }

    public static String getCustomNativeAgentPath() {
        if (customNativeAgentPath == null) {
            try {
                String customAgentPath = getCustomAgentPath();
                // When no custom path is stored, nothing is cached, so resolution is tried again
                // on a later call.
                if (customAgentPath == null) {
                    return null;
                }
                customNativeAgentPath = getNativeAgentPathByJRebel(new JRebel(new File(customAgentPath)));
            } catch (Exception e) {
                customNativeAgentPath = Maybe.none();
            }
        }
        // None turns into null, so callers get null both when no path is stored and when
        // resolution failed.
        return customNativeAgentPath.getOrElse(null);
    }
    
    public static String getJRebelJarVersion() {
        String jrebelJarPath = isUseBundledAgent() ? getBundledAgentPath() : getCustomJarPath();
        return getJRebelJarVersionFrom(jrebelJarPath);
    }

    private static String getJRebelJarVersionFrom(String jrebelJarPath) {
        // The empty string stays the result when the path is null, does not name an existing
        // regular file, or the jar cannot be read.
        String version = "";
        if (jrebelJarPath != null) {
            File jarFile = new File(jrebelJarPath);
            if (jarFile.exists() && jarFile.isFile()) {
                try {
                    JRebelJar jrebel = new JRebelJar(jarFile);
                    version = jrebel.getVersionString();
                } catch (Exception e) {
                    log.debug("Failed to detect version from JRebel jar " + jrebelJarPath, e);
                }
            } else {
                log.debug("JRebel jar {} does not exist", jrebelJarPath);
            }
        }
        log.debug("JRebel JAR {} version: {}", jrebelJarPath, version);
        return version;
    }

    public static String getBundledJRebelJarVersion() {
        return getJRebelJarVersionFrom(getBundledAgentPath());
    }

}
