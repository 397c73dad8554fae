/*
 * AndroidAnnotations subclass that wires MainActivity's fields and behaviour. Before the
 * superclass onCreate it makes its own view-change notifier current and opens ORMLite DAOs through
 * a DaoHelper. After that call it sets the main layout, which fires onViewChanged to bind views,
 * attach click handlers and call initViews. Several UI methods are re-posted to the main thread
 * and disconnect goes to a background executor, so callers may use them from any thread.
 * IntentBuilder_ builds the explicit intent that launches this class from a context or either kind
 * of fragment.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import java.sql.SQLException;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * AndroidAnnotations subclass of MainActivity: binds views, click handlers, DAOs and threading.
 */
public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects listeners registered while it is the current notifier; every setContentView
     * override fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread calls the
     * wrappers.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private DaoHelper daoHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current means the registration in init_ lands here; the previous
        // one is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This call fires onViewChanged, which binds the view fields and then calls initViews.
        setContentView(R.layout.main);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives back the helper reference init_ took.
        OpenHelperManager.releaseHelper();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The helper comes from ORMLite's reference-counted manager, paired with the release in
        // onDestroy.
        daoHelper_ = OpenHelperManager.getHelper(this, DaoHelper.class);
        // Each DAO is created on its own: a SQLException is logged and leaves that field
        // unassigned while the others are still tried.
        try {
            this.vpnDao = daoHelper_.getDao(VpnConfigInfo.class);
        } catch (SQLException e) {
            Log.e("MainActivity_", "Could not create DAO vpnDao", e);
        }
        try {
            this.logDao = daoHelper_.getDao(LogModel.class);
        } catch (SQLException e) {
            Log.e("MainActivity_", "Could not create DAO logDao", e);
        }
        try {
            this.systemConfigStatusDao = daoHelper_.getDao(SystemConfigModel.class);
        } catch (SQLException e) {
            Log.e("MainActivity_", "Could not create DAO systemConfigStatusDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the content is set lets onViewChanged find the new views; any later
        // layout change rebinds every field and listener and runs initViews again.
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

    /**
     * Usage: MainActivity_.intent(context).flags(f).start() launches this screen.
     */
    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MainActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById gives null for ids missing from the current layout; fields take that value
        // as is, while listeners below are attached only to views that exist.
        loginName = ((EditText) hasViews.findViewById(R.id.loginName));
        moreInfomation = ((TextView) hasViews.findViewById(R.id.moreInfomation));
        loginPort = ((EditText) hasViews.findViewById(R.id.loginPort));
        autoLoginCheckBox = ((CheckBox) hasViews.findViewById(R.id.autoLoginCheckBox));
        rememberCheckBox = ((CheckBox) hasViews.findViewById(R.id.rememberCheckBox));
        loginServer = ((EditText) hasViews.findViewById(R.id.loginServer));
        loginList = ((Spinner) hasViews.findViewById(R.id.loginList));
        loginPassword = ((EditText) hasViews.findViewById(R.id.loginPassword));
        cerText = ((TextView) hasViews.findViewById(R.id.cerText));
        logintypeList = ((Spinner) hasViews.findViewById(R.id.logintypeList));
        gmSupportList = ((Spinner) hasViews.findViewById(R.id.gmSupportList));
        loginPassLayout = ((RelativeLayout) hasViews.findViewById(R.id.loginPassLayout));
        GmCertPwdLayout = ((RelativeLayout) hasViews.findViewById(R.id.GmCertPwdLayout));
        cerLayout = ((RelativeLayout) hasViews.findViewById(R.id.cerLayout));
        loginNameLayout = ((RelativeLayout) hasViews.findViewById(R.id.loginNameLayout));
        select_keystore_button = ((TextView) hasViews.findViewById(R.id.select_keystore_button));
        GmCertPwd = ((EditText) hasViews.findViewById(R.id.GmCertPwd));
        View view_forgetPwdUrl = hasViews.findViewById(R.id.forgetPwdUrl);
        if (view_forgetPwdUrl!= null) {
            view_forgetPwdUrl.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    forgetPwdUrl();
                }

            });
        }
        View view_select_keystore_button = hasViews.findViewById(R.id.select_keystore_button);
        if (view_select_keystore_button!= null) {
            view_select_keystore_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    select_keystore_button();
                }

            });
        }
        View view_rememberCheckBox = hasViews.findViewById(R.id.rememberCheckBox);
        if (view_rememberCheckBox!= null) {
            view_rememberCheckBox.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    rememberCheckBox();
                }

            });
        }
        View view_autoLoginCheckBox = hasViews.findViewById(R.id.autoLoginCheckBox);
        if (view_autoLoginCheckBox!= null) {
            view_autoLoginCheckBox.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    autoLoginCheckBox();
                }

            });
        }
        View view_moreInfomation = hasViews.findViewById(R.id.moreInfomation);
        if (view_moreInfomation!= null) {
            view_moreInfomation.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    moreInfomation();
                }

            });
        }
        View view_loginBtn = hasViews.findViewById(R.id.loginBtn);
        if (view_loginBtn!= null) {
            view_loginBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    loginBtn();
                }

            });
        }
        // initViews runs last, after every field and click handler is bound.
        initViews();
    }

    @Override
    public void showTag(final String tags) {
        // Posted rather than called inline, so the superclass method runs on the main thread, and
        // later even when the caller is already on it.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.showTag(tags);
            }

        }
        );
    }

    @Override
    public void pwdComplexityTag(final String tags) {
        // Same main-thread posting as showTag.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.pwdComplexityTag(tags);
            }

        }
        );
    }

    @Override
    public void secondAuthDialog() {
        // Same main-thread posting as showTag.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.secondAuthDialog();
            }

        }
        );
    }

    @Override
    public void disconnect() {
        // Runs the superclass disconnect off the UI thread and returns to the caller at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MainActivity_.super.disconnect();
                } catch (Throwable e) {
                    // Forwards any throwable to the default uncaught-exception handler so a
                    // failure in the background task reaches the app-wide handler instead of
                    // staying inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public View findViewById(int id) {
        // Plain delegation; onViewChanged reaches the layout's views through it via HasViews.
        return super.findViewById(id);
    }

    /**
     * The intent always names MainActivity_ explicitly; which fragment field is set decides who
     * starts it for a result.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, MainActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            // Uses the fragment's host activity as context, so the fragment must be attached when
            // the builder is made.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, MainActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, MainActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * setFlags replaces any flags already on the intent rather than adding to them.
         */
        public MainActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        /**
         * Plain start through the stored context, with no result expected.
         */
        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // Picks the starter in order: support fragment, platform fragment, then an Activity
            // context; a non-Activity context falls back to startActivity, so requestCode is
            // dropped and no result comes back.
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
