/*
 * Lists one row per entry in the application's setup-instructions map, using the map key as the
 * row's tag, title and subtitle text. Rows follow the map's keySet iteration order. A tap looks up
 * the entry by that key and opens SetupInstructionsActivity with the entry's step URLs.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.content.Intent;

import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSSetupInstruction;
import com.ixnenex.droidutils.ui.fragments.SimpleListFragmentBase;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.ui.SetupInstructionsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SetupInstructionPickerFragment extends SimpleListFragmentBase
{
    /**
     * Resolved once when the class first loads and shared by every instance.
     */
    private static final MDRSApplication mMdrsApplication = AppDelegate.getInstance().getMdrsApplication();

    @Override
    protected List<SimpleListItem> getSimpleListItems()
    {
        List<SimpleListItem> items = new ArrayList<>();
        Iterator<String> setupInstructionItems = mMdrsApplication.getSetup_instructions_urls_new().keySet().iterator();
        while (setupInstructionItems.hasNext()) {
            String item = setupInstructionItems.next();
            items.add(new SimpleListItem(item, 0, item, String.format("Setup Instructions for %s", item)));
        }

        return items;
    }

    @Override
    protected String getTitle()
    {
        return "Setup Instructions for:";
    }

    @Override
    protected void onItemClick(String tag, SimpleListItem item)
    {
        super.onItemClick(tag, item);

        ArrayList<String> setupInstructionUrls = new ArrayList<>();
        MDRSSetupInstruction setupInstruction = mMdrsApplication.getSetup_instructions_urls_new().get(item.getName());
        // The URLs are copied into an ArrayList so the intent can carry them as a serializable
        // list extra under the key "urls".
        setupInstructionUrls.addAll(setupInstruction.getStepUrls());

        Intent setupInstructionsIntent = new Intent(getActivity(), SetupInstructionsActivity.class);
        setupInstructionsIntent.putExtra("urls", setupInstructionUrls);

        startActivity(setupInstructionsIntent);
    }
}
