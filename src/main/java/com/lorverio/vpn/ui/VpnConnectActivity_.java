/*
 * Completes VpnConnectActivity by supplying its DAOs, its layout and a main-thread version of
 * vpnHandle, plus an IntentBuilder_ for launching it. onCreate swaps in this activity's
 * OnViewChangedNotifier while init_ opens both DAOs through DaoHelper and registers the activity,
 * then restores the previous notifier. Setting the layout afterwards notifies the listener, and
 * onViewChanged calls initViews, which shows the progress dialog and registers the observer.
 * Observer notices reach vpnHandle here, which posts them to the main looper before the superclass
 * handles them. onDestroy gives the helper reference back after the superclass unregisters the
 * observer.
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

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import java.sql.SQLException;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VpnConnectActivity_
    extends VpnConnectActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier. Listeners registered while it is current are told when a layout is
     * set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Tied to the main looper, so posted work runs on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private DaoHelper daoHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current first attaches the registration done in init_ to it. The
        // old notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate; this call triggers onViewChanged and so initViews.
        setContentView(com.lorverio.vpn.R.layout.vpn_connect);
    }

    @Override
    public void onDestroy() {
        // The superclass runs first and unregisters the observer while the helper reference is
        // still held.
        super.onDestroy();
        // Gives back the helper reference init_ took.
        OpenHelperManager.releaseHelper();
    }

    private void init_(Bundle savedInstanceState) {
        // One helper reference per activity, matched by releaseHelper in onDestroy. Both DAOs come
        // from this helper.
        daoHelper_ = OpenHelperManager.getHelper(this, DaoHelper.class);
        try {
            // Each DAO is attempted on its own, so a failure for one still lets the other be
            // created. A failure is only logged.
            systemConfigStatusDao = daoHelper_.getDao(SystemConfigModel.class);
        } catch (SQLException e) {
            Log.e("VpnConnectActivity_", "Could not create DAO systemConfigStatusDao", e);
        }
        try {
            vpnDao = daoHelper_.getDao(VpnConfigInfo.class);
        } catch (SQLException e) {
            Log.e("VpnConnectActivity_", "Could not create DAO vpnDao", e);
        }
        // Registered last. The order does not matter, because notification waits until
        // setContentView.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Any layout change re-runs onViewChanged and therefore initViews, which would show the
        // dialog and add the observer again.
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

    public static VpnConnectActivity_ .IntentBuilder_ intent(Context context) {
        return new VpnConnectActivity_ .IntentBuilder_(context);
    }

    public static VpnConnectActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new VpnConnectActivity_ .IntentBuilder_(fragment);
    }

    public static VpnConnectActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new VpnConnectActivity_ .IntentBuilder_(supportFragment);
    }

    public void onViewChanged(HasViews hasViews) {
        // No views are looked up here; setting the layout only serves as the signal to run
        // initViews.
        initViews();
    }

    @Override
    public void vpnHandle(final BYODVPNConnectionConfig connectionConfig) {
        // The observer can call in from any thread; posting moves the handling to the UI thread
        // for its toasts, dialog and activity starts. The connectionConfig object is read when the
        // post runs, not when it was created, so changes made to it in between are seen.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                VpnConnectActivity_.super.vpnHandle(connectionConfig);
            }

        }
        );
    }

    @Override
    public View findViewById(int id) {
        // Plain delegation required by HasViews.
        return super.findViewById(id);
    }

    /**
     * Builds an intent for VpnConnectActivity_ and keeps the fragment or context it came from, for
     * use by startForResult.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super();
            context_ = context;
            intent_ = new Intent(context, VpnConnectActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super();
            fragment_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, VpnConnectActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super();
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, VpnConnectActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public VpnConnectActivity_ .IntentBuilder_ flags(int flags) {
            // Replaces the intent's flags instead of adding to them, and returns the builder for
            // chaining.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            // Starts from the stored context even when the builder was made from a fragment, so no
            // result comes back.
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Order of preference is the support fragment, then the framework fragment, then an
            // Activity context. A plain Context falls back to startActivity, and the request code
            // is lost.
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
