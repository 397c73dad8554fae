/*
 * Wires VpnListActivity's annotated members at runtime and sends its UI-thread methods through the
 * main looper. onCreate installs this activity's view-change notifier while init_ registers the
 * listener and opens the DAO, then restores the previous notifier before setContentView. Each
 * setContentView overload then fires onViewChanged, which binds vpnList and runs initViews. The
 * three overridden UI methods post the base implementation to a main-looper Handler, so observer
 * callbacks from core threads touch views on the main thread. IntentBuilder_ builds the explicit
 * intent that starts this subclass.
 */
package com.lorverio.vpn.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import java.sql.SQLException;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that wires the annotated fields of VpnListActivity and posts its @UiThread methods.
 * This is the class to start.
 */
public final class VpnListActivity_
    extends VpnListActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Taken from OpenHelperManager in init_ and held until onDestroy releases it.
     */
    private DaoHelper daoHelper_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so a post from any thread runs on the UI thread, after the
     * messages already queued there.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap covers init_ and super.onCreate, so only listeners registered during those two
        // calls go to this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs first, so vpnDao is already assigned while the base onCreate runs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, which leads to onViewChanged and initViews;
        // vpnList is assigned only from this point on.
        setContentView(R.layout.vpnlist);
    }

    @Override
    public void onDestroy() {
        // The base onDestroy removes the observer before the helper is released below.
        super.onDestroy();
        // Gives back the helper reference init_ took.
        OpenHelperManager.releaseHelper();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        daoHelper_ = OpenHelperManager.getHelper(this, DaoHelper.class);
        try {
            vpnDao = daoHelper_.getDao(VpnConfigInfo.class);
        } catch (SQLException e) {
            // A failed DAO lookup is only logged, and vpnDao then stays null.
            Log.e("VpnListActivity_", "Could not create DAO vpnDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the base call, so the views exist when onViewChanged looks
        // them up.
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

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // vpnList must be bound before initViews, which sets its adapter.
        vpnList = ((ExpandableListView) hasViews.findViewById(R.id.vpnList));
        initViews();
    }

    @Override
    public void showVpnConfigInfoList() {
        // The refresh is posted even for a main-thread caller, so it runs after the current
        // message, e.g. after onResume has returned.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                VpnListActivity_.super.showVpnConfigInfoList();
            }
        }
        );
    }

    @Override
    protected void pwdChangeResult(final String message) {
        // message is final so the posted Runnable can pass it on to the base method.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                VpnListActivity_.super.pwdChangeResult(message);
            }
        }
        );
    }

    @Override
    public void showTag(final String msg) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                VpnListActivity_.super.showTag(msg);
            }
        }
        );
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Builds an explicit intent for VpnListActivity_ from a context or from a fragment's activity;
     * startForResult prefers the support fragment, then the platform fragment, then an Activity
     * context.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, VpnListActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            // getActivity is read once, at construction, so the fragment must already be attached.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, VpnListActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, VpnListActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags set before instead of adding to them.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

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
                        // A context that isn't an Activity can't receive a result, so the intent
                        // is started plainly and requestCode is dropped.
                        context_.startActivity(intent_);
                    }
                }
            }
        }

    }

}
