package com.ixnenex.droidutils.api.mdrscommons;

import java.util.Map;

/**
 * One entry of the "recommended_apps" list in the application metadata. Gson leaves metadata as
 * raw maps, so the entry is read from its map by key.
 */
public class RecommendedApp {

    private String name;
    private String description;
    private String logoUrl;
    private String downloadUrl;

    public RecommendedApp(Map<String, Object> map) {
        name = (String) map.get("name");
        description = (String) map.get("description");
        logoUrl = (String) map.get("logoUrl");
        downloadUrl = (String) map.get("downloadUrl");
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
