/*
 * Extends SmsActivity to open its database access, bind its views and click handlers, and build
 * intents that launch it. onCreate first runs init_, which registers this activity for view-change
 * callbacks and fetches a shared ORMLite helper and two DAOs. Once the layout is set,
 * setContentView fires the notifier, and onViewChanged binds the captcha widgets, attaches click
 * listeners and calls initViews. msgHandle is re-posted onto the main thread. onDestroy releases
 * the helper reference that init_ took.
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
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import java.sql.SQLException;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SmsActivity_
    extends SmsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered during init_; each setContentView overload fires it so
     * onViewChanged runs after a layout is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so work posted by msgHandle runs on the UI thread whichever thread
     * called it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private DaoHelper daoHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so registerOnViewChangedListener inside
        // init_ attaches to it; the previous notifier is put back right after super.onCreate so
        // other instances are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Must come after init_ so the listener is already registered; this call triggers
        // onViewChanged.
        setContentView(R.layout.sms);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives back the helper reference init_ took.
        OpenHelperManager.releaseHelper();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getHelper is reference-counted, which is why onDestroy calls releaseHelper exactly once
        // per activity.
        daoHelper_ = OpenHelperManager.getHelper(this, DaoHelper.class);
        // On SQLException the failure is only logged, so the DAO field keeps whatever value it
        // already had and later use must expect that.
        try {
            this.systemConfigStatusDao = daoHelper_.getDao(SystemConfigModel.class);
        } catch (SQLException e) {
            Log.e("SmsActivity_", "Could not create DAO systemConfigStatusDao", e);
        }
        try {
            this.vpnDao = daoHelper_.getDao(VpnConfigInfo.class);
        } catch (SQLException e) {
            Log.e("SmsActivity_", "Could not create DAO vpnDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static SmsActivity_ .IntentBuilder_ intent(Context context) {
        return new SmsActivity_ .IntentBuilder_(context);
    }

    public static SmsActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new SmsActivity_ .IntentBuilder_(fragment);
    }

    public static SmsActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SmsActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById returns null when the layout lacks the id, so these fields can end up null.
        btnGetCaptcha = ((Button) hasViews.findViewById(R.id.btnGetCaptcha));
        editTextCaptcha = ((EditText) hasViews.findViewById(R.id.editTextCaptcha));
        {
            View view = hasViews.findViewById(R.id.submitCaptcha);
            // A layout without this view simply gets no click handler instead of failing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SmsActivity_.this.submitCaptcha();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btnGetCaptcha);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SmsActivity_.this.btnGetCaptcha();
                    }

                }
                );
            }
        }
        // Runs only after every field and listener above is in place, so initViews can rely on
        // them.
        initViews();
    }

    /**
     * Returns at once; the superclass handling runs later on the main thread, so callers on
     * background threads must not expect it to have finished.
     */
    @Override
    public void msgHandle(final short type, final String result, final String msg) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SmsActivity_.super.msgHandle(type, result, msg);
            }

        }
        );
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Collects the launch context and an explicit Intent for SmsActivity_; the constructor used
     * decides which component startForResult goes through.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SmsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, SmsActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, SmsActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public SmsActivity_ .IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Tries the support fragment first, then the framework fragment, then an Activity context.
         * If none of these applies, a plain start is used and no result comes back.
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
