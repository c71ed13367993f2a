// Stand-in for the maker's ide-common library: a project of the IDE; its rebel.xml values live in its storage.
package com.talnolio.jrebel.ide.common;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

public abstract class IdeModule {
    private static final String KEY_EXTERNAL = "rebel.xml.generation.external";
    private static final String KEY_CONTENT = "rebel.xml.saved.content";
    private static final String KEY_BUILD_TOOL = "rebel.xml.saved.buildtool";
    private static final String KEY_NO_AUTOCONVERT = "rebel.xml.external.noautoconvert";
    private static final String KEY_CHECK_FAILED = "rebel.xml.external.check.failed";

    public abstract IdeStorage storage();

    public abstract boolean isJRebelEnabled();

    public abstract String getName();

    /** True (the default) when the IDE generates rebel.xml, false when the build tool does. */
    public boolean isIdeRebelXmlGenerationType() {
        return !Boolean.parseBoolean(storage().getString(KEY_EXTERNAL));
    }

    public void setRebelXmlGenerationType(boolean ide) {
        storage().setString(KEY_EXTERNAL, ide ? null : "true");
    }

    public String getSavedRebelXmlContent() {
        return storage().getString(KEY_CONTENT);
    }

    /** The build tool that made the saved rebel.xml, or null. */
    public BuildTool getSavedRebelXmlBuildTool() {
        String v = storage().getString(KEY_BUILD_TOOL);
        return v == null ? null : BuildTool.valueOf(v);
    }

    public void setSavedRebelXml(String content, BuildTool buildTool) {
        storage().setString(KEY_CONTENT, content);
        storage().setString(KEY_BUILD_TOOL, buildTool == null ? null : buildTool.name());
    }

    public void clearSavedRebelXml() {
        setSavedRebelXml(null, null);
    }

    public boolean isExternalGenerationNoAutoconvert() {
        return Boolean.parseBoolean(storage().getString(KEY_NO_AUTOCONVERT));
    }

    public void setExternalGenerationNoAutoconvert(boolean noAutoconvert) {
        storage().setString(KEY_NO_AUTOCONVERT, noAutoconvert ? "true" : null);
    }

    /** When the last build-tool generation check failed (epoch ms), 0 if never. */
    public long getLastExternalCheckFailedTimestamp() {
        String v = storage().getString(KEY_CHECK_FAILED);
        try {
            return v == null ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void updateLastExternalCheckFailedTimestamp() {
        storage().setString(KEY_CHECK_FAILED, Long.toString(System.currentTimeMillis()));
    }
}
