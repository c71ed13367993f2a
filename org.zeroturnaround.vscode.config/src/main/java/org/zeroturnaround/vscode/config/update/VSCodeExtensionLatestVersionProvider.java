/*
 * Asks the public Visual Studio Marketplace extension query API for the newest published version
 * of one extension. getLatestVersion builds a JSON POST body with one filter group of three
 * criteria (extension name, target platform, exclusion of unpublished entries) plus flags, then
 * reads results[0].extensions[0].versions[0].version from the reply. Any failure, whether network,
 * parsing, a missing key, an empty array or a wrong cast, is caught and turned into a null return.
 * createFilter builds each criterion object.
 */
package org.zeroturnaround.vscode.config.update;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;

public class VSCodeExtensionLatestVersionProvider implements PluginLatestVersionProvider {

    private static final Log log = Log.getInstance(VSCodeExtensionLatestVersionProvider.class);
    
    /**
     * Bit values for the query's flags field, combined with bitwise OR.
     */
    private static final int F_None                          = 0x0;
    private static final int F_IncludeVersions               = 0x1;
    private static final int F_IncludeFiles                  = 0x2;
    private static final int F_IncludeCategoryAndTags        = 0x4;
    private static final int F_IncludeSharedAccounts         = 0x8;
    private static final int F_IncludeVersionProperties      = 0x10;
    private static final int F_ExcludeNonValidated           = 0x20;
    private static final int F_IncludeInstallationTargets    = 0x40;
    private static final int F_IncludeAssetUri               = 0x80;
    private static final int F_IncludeStatistics             = 0x100;
    private static final int F_IncludeLatestVersionOnly      = 0x200;
    private static final int F_Unpublished                   = 0x1000;
    
    // Filter Type Enum
    private static final int FT_Tag                    =  1;
    /**
     * Numeric filterType codes used in each criterion object.
     */
    private static final int FT_ExtensionId            =  4;
    private static final int FT_Category               =  5;
    private static final int FT_ExtensionName          =  7;
    private static final int FT_Target                 =  8;
    private static final int FT_Featured               =  9;
    private static final int FT_SearchText             = 10;
    private static final int FT_ExcludeWithFlags       = 12;

    /**
     * Returns the latest version of JRebel VSCode Extension
     * 
     * @return latest version, or null if the query failed
     */
    @Override
    public String getLatestVersion() {
        // try-with-resources closes the client and, further in, the response, even when parsing
        // throws.
        try (final CloseableHttpClient httpClient = new HttpClientBuilder().build()) {
            HttpPost httpPost = new HttpPost("https://marketplace.visualstudio.com/_apis/public/gallery/extensionquery");
            httpPost.addHeader("content-type", "application/json");
            // The accept header carries the API version the reply format is read against.
            httpPost.addHeader("accept", "application/json;api-version=3.0-preview.1");

            JSONObject query = new JSONObject();
            JSONArray filters = new JSONArray();
            JSONObject criteriaObj = new JSONObject();
            JSONArray criteria = new JSONArray();
            criteria.put(createFilter(FT_ExtensionName, "JRebelbyPerforceSoftware.jrebel"));
            criteria.put(createFilter(FT_Target, "Microsoft.VisualStudio.Code"));
            // The excluded flags go as a decimal string: F_Unpublished 0x1000 becomes "4096".
            criteria.put(createFilter(FT_ExcludeWithFlags, String.valueOf(F_Unpublished)));
            criteriaObj.put("criteria", criteria);
            filters.put(criteriaObj);
            query.put("filters", filters);
            query.put("assetTypes", new JSONArray());
            // 0x10 | 0x20 | 0x200 = 0x230, so the body carries flags 560.
            query.put("flags", (F_IncludeVersionProperties | F_ExcludeNonValidated | F_IncludeLatestVersionOnly));
            httpPost.setEntity(new StringEntity(query.toString()));

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                String responseBody = EntityUtils.toString(response.getEntity());
                JSONObject responseJSON = new JSONObject(responseBody);
                // Each get throws on a missing key and get(0) throws on an empty array; the catch
                // below turns these into null.
                JSONArray results = (JSONArray) responseJSON.get("results");
                JSONObject firstResult = (JSONObject) results.get(0);
                JSONArray extensions = (JSONArray) firstResult.get("extensions");
                JSONObject extension = (JSONObject) extensions.get(0);
                JSONArray versions = (JSONArray) extension.get("versions");
                // Only the first version entry is read; with the latest-only flag this is the
                // version being asked for.
                JSONObject versionObj = (JSONObject) versions.get(0);
                String latestVersion = (String) versionObj.get("version");
                log.debug("The latest version: {}" , latestVersion);
                return latestVersion;
            }
        } catch (Exception e) {
            log.error("Failed to query the latest version of JRebel Extension from Visual Studio Marketplace", e);
            return null;
        }
    }

    /**
     * Builds one criterion, e.g. createFilter(FT_Target, v) gives {"filterType":8,"value":v}.
     */
    private static JSONObject createFilter(int type, String value) {
        JSONObject result = new JSONObject();
        result.put("filterType", type);
        result.put("value", value);
        return result;
    }
}
