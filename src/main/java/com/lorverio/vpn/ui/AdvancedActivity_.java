/*
 * Sets up the annotated AdvancedActivity. It registers for view-change notification, opens the
 * ORMLite DaoHelper to fill vpnDao, sets the advanced layout, binds the three tab views, and then
 * calls initViews. The helper taken in init_ is released in onDestroy after the parent's own
 * cleanup. IntentBuilder_ builds an explicit Intent for this class from a Context or either
 * Fragment type.
 */
package com.lorverio.vpn.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import java.sql.SQLException;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdvancedActivity_
        extends AdvancedActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private DaoHelper daoHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only around init_ and super.onCreate, so the registration
        // in init_ goes to this instance's notifier; the old notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers the notification to onViewChanged, so binding and initViews
        // run inside this call.
        setContentView(R.layout.advanced);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives back the helper reference init_ took.
        OpenHelperManager.releaseHelper();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Takes a reference-counted helper through OpenHelperManager. The DAO is created before
        // any view binding, so vpnDao is assigned by the time initViews runs whenever creation
        // succeeds.
        daoHelper_ = OpenHelperManager.getHelper(this, DaoHelper.class);
        try {
            vpnDao = daoHelper_.getDao(VpnConfigInfo.class);
        } catch (SQLException e) {
            // On SQLException the error is only logged, and vpnDao stays null.
            Log.e("AdvancedActivity_", "Could not create DAO vpnDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so replacing the content repeats the binding and initViews,
        // including another round of tab setup.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AdvancedActivity_.IntentBuilder_ intent(Context context) {
        return new AdvancedActivity_.IntentBuilder_(context);
    }

    public static AdvancedActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AdvancedActivity_.IntentBuilder_(fragment);
    }

    public static AdvancedActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new AdvancedActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Uses the framework ids android.R.id.tabhost, tabs and tabcontent, which TabHost expects
        // for its parts.
        tabcontent = ((FrameLayout) hasViews.findViewById(android.R.id.tabcontent));
        tabhost = ((TabHost) hasViews.findViewById(android.R.id.tabhost));
        tabs = ((TabWidget) hasViews.findViewById(android.R.id.tabs));
        // Called after all three fields are set, since initViews uses tabhost right away.
        initViews();
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Explicit Intent for AdvancedActivity_; flags replaces any earlier flags through setFlags
     * rather than adding to them.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, AdvancedActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            // The fragment must be attached so that getActivity supplies the Context.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, AdvancedActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, AdvancedActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public AdvancedActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Returns the result to the support fragment first, then the platform fragment, then an
         * Activity context. A non-Activity context just starts the activity with no result.
         */
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent_, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent_, requestCode);
                } else {
                    if (context_ instanceof Activity) {
                        ((Activity) context_).startActivityForResult(intent_, requestCode);
                    } else {
                        context_.startActivity(intent_);
                    }
                }
            }
        }

    }

}
