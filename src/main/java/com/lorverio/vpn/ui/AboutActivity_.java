/*
 * Binds the layout views and click handlers that AboutActivity declares, then starts its setup.
 * onCreate swaps in its own OnViewChangedNotifier so init_ registers this instance, restores the
 * prior notifier, then sets the layout. Each setContentView overload fires onViewChanged, which
 * fills the fields, attaches click listeners and calls initViews. IntentBuilder_ builds an
 * explicit Intent for this class from a Context or either Fragment type, and starts it.
 */
package com.lorverio.vpn.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorverio.vpn.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutActivity_
        extends AboutActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is static and swapped only around init_ and super.onCreate. That way the
        // registration lands on this instance's notifier, and the previous one is restored for
        // whatever runs next.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the swap is undone, but the notify in the override still reaches this
        // activity's registered listener; field binding and initViews both happen inside this
        // call.
        setContentView(R.layout.about);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so initViews runs again whenever the content is replaced.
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

    public static AboutActivity_.IntentBuilder_ intent(Context context) {
        return new AboutActivity_.IntentBuilder_(context);
    }

    public static AboutActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AboutActivity_.IntentBuilder_(fragment);
    }

    public static AboutActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new AboutActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Casts are not checked against the layout: a view of another type throws
        // ClassCastException, and a missing id leaves the field null.
        aboutVerion = ((TextView) hasViews.findViewById(R.id.aboutVerion));
        aboutVerionCode = ((TextView) hasViews.findViewById(R.id.aboutVerionCode));
        websiteValue = ((TextView) hasViews.findViewById(R.id.websiteValue));
        WebsiteForEnglish = ((TextView) hasViews.findViewById(R.id.WebsiteForEnglish));
        WebsiteForEnglishLayout = ((RelativeLayout) hasViews.findViewById(R.id.WebsiteForEnglishLayout));
        {
            // A listener is set only when the id exists in the layout; otherwise the click method
            // is never bound.
            View view = hasViews.findViewById(R.id.websiteValue);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(final View view) {
                        AboutActivity_.this.websiteValue();
                    }

                }
                );
            }
        }
        {
            // websiteRelativeLayout has no field, only this click binding.
            View view = hasViews.findViewById(R.id.websiteRelativeLayout);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(final View view) {
                        AboutActivity_.this.websiteRelativeLayout();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.WebsiteForEnglish);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(final View view) {
                        AboutActivity_.this.WebsiteForEnglish();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.WebsiteForEnglishLayout);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(final View view) {
                        AboutActivity_.this.WebsiteForEnglishLayout();
                    }

                }
                );
            }
        }
        // Runs last, so initViews sees every field already bound.
        initViews();
    }

    @Override
    public View findViewById(int id) {
        // Passes straight through; the Activity method satisfies HasViews.
        return super.findViewById(id);
    }

    /**
     * Holds an explicit Intent targeting AboutActivity_; flags replaces any earlier flags through
     * setFlags rather than adding to them.
     */
    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, AboutActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            // Takes the host activity as the Context, so the fragment must be attached.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, AboutActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, AboutActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public AboutActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Prefers the support fragment, then the platform fragment, then an Activity context, so
         * the result returns to the caller; a plain Context starts the activity with no result.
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
