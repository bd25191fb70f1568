package com.ixnenex.droidutils.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnenex.droidutils.ui.FragmentBase;

/**
 * A FragmentBase whose whole view is one ListView. The adapter is asked for once, when the view
 * has been created.
 */
public abstract class ListFragmentBase extends FragmentBase {

    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ListView(getActivity());
        return mListView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setAdapter(getAdapter());
    }

    protected ListView getListView() {
        return mListView;
    }

    protected abstract ArrayAdapter getAdapter();
}
