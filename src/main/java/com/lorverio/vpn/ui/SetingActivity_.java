/*
 * Concrete activity that injects the ORMLite DAOs, binds the three switch views and four click
 * targets, and then runs initViews from SetingActivity. In onCreate, init_ registers this object
 * with a temporarily installed OnViewChangedNotifier and opens the DaoHelper before the layout is
 * set. That way the notification sent by setContentView reaches onViewChanged only after the DAOs
 * exist, and initViews needs configDao, so this order is required. IntentBuilder_ builds and
 * starts intents for this class from a context or from either kind of fragment.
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
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import java.sql.SQLException;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SetingActivity_
    extends SetingActivity
    implements HasViews, OnViewChangedListener
{

    private DaoHelper daoHelper_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity's own notifier is current only around init_ and super.onCreate, so the
        // static registerOnViewChangedListener call in init_ lands on it. The previous notifier is
        // then put back for any other object being set up.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged through the override below, and that is what
        // binds the views and calls initViews.
        setContentView(R.layout.seting);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives back the helper reference init_ took.
        OpenHelperManager.releaseHelper();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // A getDao failure is only logged and leaves that field null; the other DAO is still
        // created.
        daoHelper_ = OpenHelperManager.getHelper(this, DaoHelper.class);
        try {
            vpnDao = daoHelper_.getDao(VpnConfigInfo.class);
        } catch (SQLException e) {
            Log.e("SetingActivity_", "Could not create DAO vpnDao", e);
        }
        try {
            configDao = daoHelper_.getDao(SystemConfigModel.class);
        } catch (SQLException e) {
            Log.e("SetingActivity_", "Could not create DAO configDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three setContentView overloads notify the listener, so views are rebound however the
        // content is set.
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

    /**
     * Fills the view fields and attaches click handlers; the three switch ImageViews are their own
     * click targets. A view missing from the layout simply gets no listener. initViews runs last
     * because it needs the switch fields already set.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        switchStatesBarView = ((ImageView) hasViews.findViewById(R.id.settingStatesBar));
        switchReconnectView = ((ImageView) hasViews.findViewById(R.id.settingAutoReconnect));
        switchWakeLockView = ((ImageView) hasViews.findViewById(R.id.settingWakeLock));
        {
            View view = hasViews.findViewById(R.id.exit);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SetingActivity_.this.exit();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.settingAutoReconnect);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SetingActivity_.this.settingAutoReconnect();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.settingStatesBar);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SetingActivity_.this.settingStatesBar();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.settingWakeLock);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SetingActivity_.this.settingWakeLock();
                    }

                }
                );
            }
        }
        initViews();
    }

    /**
     * Posts to the main-looper handler, so the Toast in the parent's showTag runs on the UI thread
     * whatever thread calls this.
     */
    @Override
    public void showTag(final String msg) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                SetingActivity_.super.showTag(msg);
            }
        }
        );
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, SetingActivity_.class);
        }

        /**
         * The context comes from the fragment's activity, so the fragment must be attached when
         * the builder is made.
         */
        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, SetingActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, SetingActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Picks the most specific starter available: a support fragment first, then a platform
         * fragment, then an Activity context. A plain Context cannot receive a result, so it falls
         * back to startActivity and requestCode is unused.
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
