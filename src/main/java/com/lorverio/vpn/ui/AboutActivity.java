/*
 * Shows the app's version name and code, opens the privacy screen, and opens the website addresses
 * shown in two text views in whatever app handles ACTION_VIEW. The annotated fields and click
 * methods are bound by the AboutActivity_ subclass, which calls initViews once content is set.
 * privacyLayout is looked up and wired here directly instead.
 */
package com.lorverio.vpn.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorverio.vpn.R;
import com.lorverio.vpn.util.WisdombudUtil_App;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.about)
public class AboutActivity extends BaseActivity {
    @ViewById
    protected TextView aboutVerion, aboutVerionCode;
    @ViewById
    protected TextView websiteValue, WebsiteForEnglish;

    @ViewById
    protected RelativeLayout WebsiteForEnglishLayout;

    /**
     * Not annotated, so it stays null until initViews finds it by id.
     */
    protected RelativeLayout privacyLayout = null;



    @AfterViews
    protected void initViews() {
        aboutVerion.setText(getString(R.string.version)
                + WisdombudUtil_App.getVersionNumber());

        aboutVerionCode.setText(getString(R.string.versionCode) + WisdombudUtil_App.getVersionCodeNumber());

        privacyLayout = (RelativeLayout) findViewById(R.id.privacyLayout);
        privacyLayout.setOnClickListener(privacyListener);
    }

    /**
     * A field initializer, so the listener exists before initViews attaches it.
     */
    View.OnClickListener privacyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AboutActivity.this, PrivacyActicity.class);
            startActivity(intent);
        }
    };

    @Click
    protected void websiteValue() {
        // The displayed text itself is parsed as the URI, so it must be a full address with a
        // scheme; startActivity throws ActivityNotFoundException if no app can handle it.
        Uri uri = Uri.parse(websiteValue.getText().toString());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Tapping the row or the text opens the same address.
     */
    @Click
    protected void websiteRelativeLayout() {
        Uri uri = Uri.parse(websiteValue.getText().toString());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Click
    protected void WebsiteForEnglish() {
        Uri uri = Uri.parse(WebsiteForEnglish.getText().toString());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Click
    protected void WebsiteForEnglishLayout() {
        Uri uri = Uri.parse(WebsiteForEnglish.getText().toString());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

}
