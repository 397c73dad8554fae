/*
 * Adds the status screen's layout, database access and click handling to StatusActivity, and moves
 * two of its methods onto other threads. During onCreate this activity's own OnViewChangedNotifier
 * is swapped in, so init_ registers the activity with it and opens a VpnConfigInfo DAO through the
 * shared DaoHelper; the previous notifier is then put back. Setting the layout afterwards fires
 * the notifier, so onViewChanged looks up the views, attaches two click handlers and calls
 * initViews last, when both the DAO and the views are in place. setScrollViewBackground is posted
 * to the main thread, disConnect runs on a background executor, and IntentBuilder_ builds and
 * launches intents for this screen.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import java.sql.SQLException;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StatusActivity_
    extends StatusActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier. Listeners registered while it is the current notifier are told
     * whenever a layout is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Tied to the main looper, so anything posted through it runs on the UI thread, whichever
     * thread posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    /**
     * Taken from OpenHelperManager in init_ and given back in onDestroy, so each get is matched by
     * one release.
     */
    private DaoHelper daoHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping first makes the static registration inside init_ land on this activity's
        // notifier. Restoring it afterwards leaves whatever notifier was current before unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the superclass's onCreate runs before
        // any view is bound. This call is what triggers onViewChanged.
        setContentView(com.lorverio.vpn.R.layout.status);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives back the helper reference init_ took.
        OpenHelperManager.releaseHelper();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each getHelper call must be matched by one releaseHelper, which onDestroy supplies.
        daoHelper_ = OpenHelperManager.getHelper(this, DaoHelper.class);
        try {
            vpnDao = daoHelper_.getDao(VpnConfigInfo.class);
        } catch (SQLException e) {
            // On failure only a log entry is written; the activity goes on and vpnDao keeps its
            // prior value, which later code has to cope with.
            Log.e("StatusActivity_", "Could not create DAO vpnDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // A layout change through any of the three overloads re-runs onViewChanged, so views are
        // bound again and initViews is called again.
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

    public static StatusActivity_.IntentBuilder_ intent(Context context) {
        return new StatusActivity_.IntentBuilder_(context);
    }

    public static StatusActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new StatusActivity_.IntentBuilder_(fragment);
    }

    public static StatusActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new StatusActivity_.IntentBuilder_(supportFragment);
    }

    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null for an id the current layout lacks, and casting null succeeds,
        // so such a field simply stays null.
        this.statusPort = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.statusPort));
        this.sendNumber = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.sendNumber));
        this.statusConnectTime = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.statusConnectTime));
        this.statusServer = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.statusServer));
        this.route = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.route));
        this.statusUserName = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.statusUserName));
        this.dnsIpv4 = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.dnsIpv4));
        this.svrPrivIpv4 = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.svrPrivIpv4));
        this.netmaskIpv4 = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.netmaskIpv4));
        this.receiveNumber = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.receiveNumber));
        this.statusScrollView = ((ScrollView) hasViews.findViewById(com.lorverio.vpn.R.id.statusScrollView));
        this.cltPrivIpv4 = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.cltPrivIpv4));
        this.statusValue = ((LinearLayout) hasViews.findViewById(com.lorverio.vpn.R.id.statusValue));
        this.unConnect = ((Button) hasViews.findViewById(com.lorverio.vpn.R.id.unConnect));
        this.urlRedirect = ((TextView) hasViews.findViewById(com.lorverio.vpn.R.id.urlRedirect));
        this.url_redirect_layout = ((RelativeLayout) hasViews.findViewById(com.lorverio.vpn.R.id.url_redirect_layout));
        {
            View view = hasViews.findViewById(com.lorverio.vpn.R.id.unConnect);
            // A click handler is attached only when the view exists in the layout.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(final View view) {
                        StatusActivity_.this.unConnect();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(com.lorverio.vpn.R.id.url_redirect_layout);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(final View view) {
                        StatusActivity_.this.url_redirect_click();
                    }

                }
                );
            }
        }
        // Called last, so every field above is already bound when initViews runs.
        initViews();
    }

    @Override
    public void setScrollViewBackground(final BYODVPNConnectionConfig connConfig) {
        // Posting rather than calling directly defers the work even when already on the UI thread;
        // it runs after the current message finishes.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                StatusActivity_.super.setScrollViewBackground(connConfig);
            }

        }
        );
    }

    @Override
    public void disConnect() {
        // Runs the superclass disconnect off the UI thread. This call returns at once, before the
        // disconnect has finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    StatusActivity_.super.disConnect();
                } catch (Throwable e) {
                    // Any throwable is handed to the default uncaught exception handler, so it is
                    // reported as coming from this worker thread instead of being lost inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public View findViewById(int id) {
        // Plain delegation; it satisfies HasViews, through which onViewChanged does its lookups.
        return super.findViewById(id);
    }

    /**
     * Builds an intent aimed at StatusActivity_ and remembers its origin (context, fragment or
     * support fragment) so that startForResult can pick the right caller.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super();
            context_ = context;
            intent_ = new Intent(context, StatusActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super();
            fragment_ = fragment;
            // The context is the fragment's activity, so the fragment should be attached when this
            // builder is made.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, StatusActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super();
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, StatusActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public StatusActivity_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags already on the intent instead of adding to them. The
            // builder is returned for chaining.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * The support fragment is preferred, then the framework fragment, then an Activity
         * context, so the result returns to whoever asked. A plain Context cannot receive results,
         * so in that case the request code is dropped and the activity is just started.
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
