/*
 * Adds the wiring around the log screen in VpnLogActivity. onCreate gets the database helper and
 * both DAOs before the parent's onCreate runs, then inflates the layout. Inflating the layout
 * calls onViewChanged, which binds the views, hooks up the refresh button and calls initViews.
 * getAllLog runs the parent's version on a background executor. The four UI-update overrides post
 * the parent's versions to the main looper, so the log query can call them from its worker thread.
 * IntentBuilder_ builds and sends the Intent that opens this screen.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VpnLogActivity_
    extends VpnLogActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this activity and active only during onCreate, so the listener registered in init_
     * lands on it and not on some other screen's notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private DaoHelper daoHelper_;
    /**
     * Bound to the main looper no matter which thread creates the activity, so every posted
     * Runnable touches views on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, registerOnViewChangedListener inside init_ attaches this
        // activity to it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The DAOs are already assigned at this point, so the parent's onCreate can use them.
        super.onCreate(savedInstanceState);
        // Puts back whatever notifier was current before, so this activity's registration does not
        // leak into other screens.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Done after the parent's onCreate. The overridden setContentView then calls
        // onViewChanged, which binds the views.
        setContentView(R.layout.vpnlog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives back the helper reference init_ took.
        OpenHelperManager.releaseHelper();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Takes one reference on the shared helper. onDestroy releases it, so each create must be
        // paired with a destroy.
        daoHelper_ = OpenHelperManager.getHelper(this, DaoHelper.class);
        try {
            vpnDao = daoHelper_.getDao(VpnConfigInfo.class);
        } catch (SQLException e) {
            // If a DAO cannot be created, the failure is only logged and that field is left
            // unassigned. Code that uses vpnDao later cannot assume it is set.
            Log.e("VpnLogActivity_", "Could not create DAO vpnDao", e);
        }
        try {
            logDao = daoHelper_.getDao(LogModel.class);
        } catch (SQLException e) {
            Log.e("VpnLogActivity_", "Could not create DAO logDao", e);
        }
    }

    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies listeners after the view tree exists. Without
        // this, the view fields would never be bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Typical use: VpnLogActivity_.intent(ctx).flags(f).start().
     */
    public static VpnLogActivity_ .IntentBuilder_ intent(Context context) {
        return new VpnLogActivity_ .IntentBuilder_(context);
    }

    public static VpnLogActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new VpnLogActivity_ .IntentBuilder_(fragment);
    }

    public static VpnLogActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new VpnLogActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts assume the layout uses these widget types for the IDs. A different type throws
        // ClassCastException, and a missing ID leaves the field null.
        vpnLogView = ((ScrollView) hasViews.findViewById(R.id.vpnLogView));
        vpnLog = ((TextView) hasViews.findViewById(R.id.vpnLog));
        vpnLayOutView = ((LinearLayout) hasViews.findViewById(R.id.vpnLayOutView));
        View view_refresh = hasViews.findViewById(R.id.refresh);
        // The refresh button is optional in the layout. The click handler is attached only if a
        // view with that ID exists.
        if (view_refresh!= null) {
            view_refresh.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    VpnLogActivity_.this.refresh();
                }
            }
            );
        }
        // Runs last, after all view fields are assigned, so initViews can rely on them.
        initViews();
    }

    @Override
    public void endProgressBar() {
        // Posting instead of calling directly lets background code such as getAllLog update the
        // progress bar. The call returns before the UI changes.
        handler_.post(new Runnable() {

            public void run() {
                VpnLogActivity_ .super.endProgressBar();
            }
        }
        );
    }

    @Override
    public void startProgressBar() {
        handler_.post(new Runnable() {

            public void run() {
                VpnLogActivity_ .super.startProgressBar();
            }
        }
        );
    }

    @Override
    public void setHasData(final List<LogModel> logList) {
        handler_.post(new Runnable() {

            public void run() {
                // logList is captured as it is passed. The parent's method runs later on the main
                // thread.
                VpnLogActivity_ .super.setHasData(logList);
            }
        }
        );
    }

    @Override
    public void setNoData() {
        handler_.post(new Runnable() {

            public void run() {
                VpnLogActivity_ .super.setNoData();
            }
        }
        );
    }

    @Override
    public void getAllLog() {
        // The parent's getAllLog runs on a worker thread and returns right away. Its results reach
        // the screen through the posted setHasData or setNoData.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    VpnLogActivity_ .super.getAllLog();
                } catch (Throwable e) {
                    // Hands any failure to the process-wide uncaught exception handler, so errors
                    // in the query are not silently lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public View findViewById(int resId) {
        return super.findViewById(resId);
    }

    /**
     * Only one of fragment_ and fragmentSupport_ is set, depending on the constructor used.
     * startForResult relies on that to choose who receives the result.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, VpnLogActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            // The fragment must be attached to an activity. Otherwise getActivity() gives no
            // context for the Intent.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, VpnLogActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, VpnLogActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set before, so calling this twice keeps only the last
            // value.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Checks in this order: support fragment, then framework fragment, then activity. The
            // result goes back to whichever one started the request.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent_, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent_, requestCode);
                } else {
                    if (context_ instanceof Activity) {
                        ((Activity) context_).startActivityForResult(intent_, requestCode);
                    } else {
                        // A plain Context cannot receive a result, so the screen is started
                        // normally and requestCode is dropped.
                        context_.startActivity(intent_);
                    }
                }
            }
        }

    }

}
