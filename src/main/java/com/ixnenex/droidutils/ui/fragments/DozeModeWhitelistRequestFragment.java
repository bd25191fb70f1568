/*
 * Screen asking the user to exempt the app from Doze battery optimization. The created view fills
 * the explanatory text with the app's name, the button triggers the system whitelist request, and
 * each resume re-checks the whitelist so the host activity closes once the exemption is in place.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.ui.FragmentBase;

public class DozeModeWhitelistRequestFragment extends FragmentBase implements View.OnClickListener {

    TextView mRequestInfoTextView;
    Button mRequestWhitelistButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doze_mode_whitelist_request_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lookups happen here because the layout exists only after onCreateView has inflated it.
        mRequestInfoTextView = findViewById(R.id.request_dozemode_info_textview);
        mRequestWhitelistButton = findViewById(R.id.request_dozemode_whitelist_button);
        mRequestWhitelistButton.setOnClickListener(this);

        String infoText = "%s needs to run in the background in order to function properly. Since the android app runs only when you receive or send a text message, it has no affect on your phone's battery life.";
        // The single %s takes the app name from resources, so the text follows whatever label the
        // app ships with.
        infoText = String.format(infoText, getString(R.string.app_name));
        mRequestInfoTextView.setText(infoText);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The request does not report back to this fragment, so the state is re-read whenever it
        // becomes visible again, including on return from the system prompt.
        if (SystemUtils.isWhitelistedFromDoze()) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View view) {
        SystemUtils.requestDozeModeWhitelist(getActivity());
    }
}
