/*
 * Lists the recommended apps stored under the recommended_apps key of the application's metadata,
 * and opens an app's download link when its row is tapped. Each entry is wrapped in a
 * RecommendedApp, shown by name, description and logo URL, and kept as the row's metadata so the
 * click handler can read it back. The title comes from recommended_apps_title in the same
 * metadata, with a fixed text as fallback.
 */
package com.ixnenex.droidutils.ui.fragments;

import com.google.gson.internal.LinkedTreeMap;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.RecommendedApp;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.model.SimpleListItem;

import java.util.ArrayList;
import java.util.List;

public class MDRSRecommendedAppsFragment extends SimpleListFragmentBase {

    private static final String TAG = MDRSRecommendedAppsFragment.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    private MDRSApplication mApplication = AppDelegateBase.getInstance().getMdrsApplication();

    @Override
    protected List<SimpleListItem> getSimpleListItems() {
        List<SimpleListItem> items = new ArrayList<>();
        // Missing metadata or no recommended_apps entry yields an empty list.
        if (mApplication.getMetadata() != null && mApplication.getMetadata().get("recommended_apps") != null) {
            // Gson parses untyped JSON objects into LinkedTreeMap, hence the raw cast.
            List<LinkedTreeMap> recommendedApps = (List) mApplication.getMetadata().get("recommended_apps");
            for (LinkedTreeMap map : recommendedApps) {
                RecommendedApp recommendedApp = new RecommendedApp(map);
                // The app name serves as both the item's tag and its title.
                SimpleListItem item = new SimpleListItem(recommendedApp.getName(), 0, recommendedApp.getName(), recommendedApp.getDescription());
                item.setMetadata(recommendedApp);
                item.setIconUrl(recommendedApp.getLogoUrl());
                items.add(item);
            }
        }
        return items;
    }

    @Override
    protected String getTitle() {
        return mApplication.getMetadata() != null && mApplication.getMetadata().get("recommended_apps_title") != null
                ? mApplication.getMetadata().get("recommended_apps_title").toString() : "Recommended Apps";
    }

    @Override
    protected void onItemClick(String tag, SimpleListItem item) {
        super.onItemClick(tag, item);
        // Reads back the RecommendedApp stored by getSimpleListItems to get its download URL.
        RecommendedApp app = (RecommendedApp) item.getMetadata();
        ApplicationUtils.openLink(getActivity(), app.getDownloadUrl());
    }
}
