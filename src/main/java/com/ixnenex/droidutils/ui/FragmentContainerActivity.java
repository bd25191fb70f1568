/*
 * Hosts one fragment chosen at launch by class name. The intent carries the class name, the
 * fragment's argument bundle and a flag for the action bar's up button. Static startWithFragment
 * builds that intent, and onCreate reads it and adds the first fragment. replaceWithFragment swaps
 * in later fragments, optionally on the back stack with the class name as the entry name. The
 * back-stack listener keeps the up button in step with the stack, the up button pops one entry or
 * finishes the activity, and activity results are forwarded to the fragment in the container.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.R;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;

/**
 * Simple implementation for incorporating a Fragment within a View/Activity
 * This particular Activity also handles creation and displaying of its child Fragments
 * in a well-defined manner.
 * */

public class FragmentContainerActivity extends ActivityBase
        implements FragmentManager.OnBackStackChangedListener {

    private static final String TAG = FragmentContainerActivity.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    /**
     * These keys are shared by onCreate, startWithFragment and getStartWithFragmentBundle, and
     * replaceWithFragment reads EXTRA_FRAGMENT_CLASS again later.
     */
    private static final String EXTRA_FRAGMENT_CLASS = "fragment_container_fragment_class";
    private static final String EXTRA_FRAGMENT_EXTRAS = "fragment_container_fragment_extras";
    private static final String EXTRA_HOME_AS_UP_ENABLED = "fragment_container_home_as_up_enabled";

    private boolean mHomeAsUpEnabled;
    private FragmentManager mFragmentManager = getSupportFragmentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container_activity);

        // A missing extra or a missing intent gives false, through ActivityBase.getBoolExtra.
        mHomeAsUpEnabled = getBoolExtra(EXTRA_HOME_AS_UP_ENABLED);

        mFragmentManager.addOnBackStackChangedListener(this);
        // Called once by hand so the up button reflects the launch flag before any back-stack
        // change happens.
        onBackStackChanged();

        // On recreation the FragmentManager restores the fragments it held, so the first fragment
        // is added only on a fresh start; adding it again would place a duplicate in the
        // container.
        if (savedInstanceState == null) {
            if (getIntent() == null) {
                logger.e(new Exception("getIntent is null"));
                // Each failure path logs and finishes, so an activity with no fragment is closed
                // instead of shown.
                finish();
            } else {
                String fragmentClazz = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
                Bundle fragmentExtras = getIntent().getBundleExtra(EXTRA_FRAGMENT_EXTRAS);
                if (StringUtils.isBlank(fragmentClazz)) {
                    logger.e(new Exception("fragmentClazz null"));
                    finish();
                } else {
                    Fragment fragment = null;
                    try {
                        // Looks the class up by name and gives it fragmentExtras as its arguments;
                        // a failure is caught here and leads to finish below.
                        fragment = Fragment.instantiate(this, fragmentClazz, fragmentExtras);
                    } catch (Fragment.InstantiationException e) {
                        logger.e(e);
                    }
                    if (fragment == null) {
                        logger.e(new Exception("No fragment found for " + fragmentClazz));
                        finish();
                    } else {
                        String tag = fragment.getClass().getName();
                        mFragmentManager.beginTransaction()
                                .add(R.id.fragment_container, fragment, tag)
                                .commit();
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up pops one entry when the stack has any, for example going from 2 entries to 1;
            // with none it finishes the activity.
            if (mFragmentManager.getBackStackEntryCount() > 0) {
                mFragmentManager.popBackStack();
            } else {
                finish();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Get bundle representative of a to-be-displayed Fragment Activity
     * @param clazz of Fragment
     * @return Bundle containing data. Intended for handling with startWithFragment
     */
    public static Bundle getStartWithFragmentBundle(Class clazz, boolean homeAsUpEnabled, Bundle extras) {
        // Holds the same three keys that onCreate reads, so the Bundle can be added to an Intent
        // as its extras.
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_FRAGMENT_CLASS, clazz.getName());
        bundle.putBoolean(EXTRA_HOME_AS_UP_ENABLED, homeAsUpEnabled);
        bundle.putBundle(EXTRA_FRAGMENT_EXTRAS, extras);
        return bundle;
    }

    public static void startWithFragment(Context context, Class clazz, boolean homeAsUpEnabled, Bundle extras) {
        // -1 means no flags are set on the intent.
        startWithFragment(context, clazz, homeAsUpEnabled, extras, -1);
    }

    public static void startWithFragment(Context context, Class clazz, boolean homeAsUpEnabled,
                                         Bundle extras, int flags) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, clazz.getName());
        intent.putExtra(EXTRA_FRAGMENT_EXTRAS, extras);
        intent.putExtra(EXTRA_HOME_AS_UP_ENABLED, homeAsUpEnabled);
        // Any value above -1, including 0, replaces the intent's flags through setFlags.
        if (flags > -1) {
            intent.setFlags(flags);
        }
        context.startActivity(intent);
    }

    public static void startWithFragment(Context context, Class clazz) {
        startWithFragment(context, clazz, false, null, -1);
    }

    /**
     * When not stacking, and the fragment that popping the top back-stack entry returns to has
     * class fragmentClazz (case-insensitive), this pops back instead of creating a new one. That
     * fragment is the one the entry below added, tagged with its class name, or the starting
     * fragment when there is one entry. Example: with 2 entries, entry 0 is compared.
     */
    public void replaceWithFragment(String fragmentClazz, Bundle fragmentExtras, boolean addToBackStack) {
        int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
        // The pop-back check runs only for a replace that skips the back stack while the stack has
        // at least one entry; otherwise a new fragment is instantiated.
        if (backStackEntryCount > 0 && !addToBackStack) {
            String name = backStackEntryCount > 1
                    ? mFragmentManager.getBackStackEntryAt(backStackEntryCount - 2).getName()
                    : getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
            if (!StringUtils.isBlank(name) && name.equalsIgnoreCase(fragmentClazz)) {
                logger.d("Returning to previous fragment.");
                // Popping returns to the earlier fragment instead of creating a second instance of
                // it.
                mFragmentManager.popBackStack();
                return;
            }
        }

        Fragment fragment = null;
        try {
            fragment = Fragment.instantiate(this, fragmentClazz, fragmentExtras);
        } catch (Fragment.InstantiationException e) {
            logger.e(e);
        }
        if (fragment == null) {
            logger.e(new Exception("No fragment found for " + fragmentClazz));
        } else {
            String tag = fragment.getClass().getName();
            // The four animations are enter, exit, pop-enter and pop-exit: the new fragment slides
            // in from the right while the old one leaves to the left, and a pop reverses this.
            FragmentTransaction fragTransaction =
                    mFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                                    R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                            .replace(R.id.fragment_container, fragment, tag);
            if (addToBackStack) {
                // The entry name is the class name, which the pop-back check above compares on
                // later calls.
                fragTransaction.addToBackStack(tag);
            }
            fragTransaction.commit();
        }
    }

    public void replaceWithFragmentOnUIThread(final String fragmentClazz,
                                              final Bundle fragmentExtras,
                                              final boolean addToBackStack) {
        // Lets background threads switch fragments, because the transaction is then built and
        // committed on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                replaceWithFragment(fragmentClazz, fragmentExtras, addToBackStack);
            }
        });
    }

    @Override
    public void onBackStackChanged() {
        int backStackEntryCount = mFragmentManager.getBackStackEntryCount();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up is shown when the stack has entries or the launch flag enabled it. For example,
            // with the flag false, it appears after the first addToBackStack and hides again when
            // the stack empties.
            if (backStackEntryCount > 0 || mHomeAsUpEnabled) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result unchanged to the fragment currently in R.id.fragment_container, if
        // there is one.
        Fragment currentFragment = mFragmentManager.findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
