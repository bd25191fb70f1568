/*
 * Base for list screens built from SimpleListItem rows: subclasses supply the rows through
 * getSimpleListItems and react to taps through onItemClick, which receives the tapped row's tag.
 * The parent ListFragmentBase obtains the adapter through getAdapter, which builds it from the
 * current rows and keeps it so that refresh can later reload that same adapter in place.
 */
package com.ixnenex.droidutils.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.droidutils.ImageHelper;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.ui.DrawableUtils;
import com.ixnenex.droidutils.ui.ViewUtils;
import com.ixnenex.droidutils.ui.model.SimpleListItem;

import java.util.List;

public abstract class SimpleListFragmentBase extends ListFragmentBase {

    /**
     * Set only by getAdapter, so refresh works only after the adapter has been created.
     */
    private Adapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because the adapter built in getAdapter holds only SimpleListItem
                // rows.
                SimpleListItem item = (SimpleListItem) parent.getItemAtPosition(position);
                SimpleListFragmentBase.this.onItemClick(item.getTag(), item);
            }
        });
    }

    protected void onItemClick(String tag, SimpleListItem item) {
        // default behavior intentionally left blank
    }

    @Override
    protected ArrayAdapter getAdapter() {
        // Builds a fresh adapter on each call and replaces the one refresh would use.
        mAdapter = new Adapter(getActivity(), getSimpleListItems());

        return mAdapter;
    }

    protected abstract List<SimpleListItem> getSimpleListItems();

    protected void refresh() {
        // Clear, addAll and notify rebuild the rows from getSimpleListItems so that changed data
        // shows without a new adapter.
        mAdapter.clear();
        mAdapter.addAll(getSimpleListItems());
        mAdapter.notifyDataSetChanged();
    }

    private static class Adapter extends ArrayAdapter<SimpleListItem> {
        public Adapter(Context context, List<SimpleListItem> items) {
            // Resource id 0 is passed because getView inflates its own row layout instead of using
            // ArrayAdapter's default view.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call; convertView is not reused.
            View view = View.inflate(getContext(), R.layout.simplelist_item_layout, null);

            ImageView icon = (ImageView) ViewUtils.findViewById(view, R.id.settings_icon);
            TextView name = (TextView) ViewUtils.findViewById(view, R.id.settings_name);
            TextView info = (TextView) ViewUtils.findViewById(view, R.id.settings_info_text);

            SimpleListItem item = getItem(position);
            Drawable iconDrawable;

            // Icon choice: a resource id other than 0 or -1 wins, tinted when the tint color is
            // not -1; otherwise a non-blank icon URL is loaded; otherwise the icon is hidden.
            if ((item.getIconResourceId() != 0) && (item.getIconResourceId() != -1)) {
                if (item.getIconTintColor() != -1) {
                    iconDrawable = DrawableUtils.getTintedDrawable(item.getIconResourceId(), item.getIconTintColor());
                } else {
                    iconDrawable = ContextCompat.getDrawable(getContext(), item.getIconResourceId());
                }

                icon.setImageDrawable(iconDrawable);
                icon.setVisibility(View.VISIBLE);

            } else if (StringUtils.isBlank(item.getIconUrl())) {
                icon.setVisibility(View.GONE);

            } else {
                icon.setVisibility(View.VISIBLE);
                // Clears the image so the row shows no icon until ImageHelper finishes loading the
                // URL.
                icon.setImageDrawable(null);

                ImageHelper.displayImage(item.getIconUrl(), icon);
            }

            name.setText(item.getName());
            info.setText(item.getDescription());

            return view;
        }
    }
}
