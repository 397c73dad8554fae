/*
 * Walks from the main screen's more-information button to the tab screen and checks the about tab:
 * version name and code from the package, and two website links handed to the browser. The privacy
 * page must show the English asset, and after the locale switches to Chinese, the Chinese one.
 */
package com.lorverio.vpn.ui;

import static com.lorverio.vpn.Devices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;

import com.lorverio.vpn.R;
import com.lorverio.vpn.util.WisdombudUtil_App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class AboutTabTest {

	/**
	 * Drops carriage returns and line feeds so the asset text and the shown text compare equal
	 * however their lines are broken.
	 */
	private static String lines(String text) {
		return text.replaceAll("[\r\n]", "");
	}

	@Test
	public void moreInformationOpensTheTabsWhereAboutShowsTheVersionAndThePrivacyText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.launch(MainActivity_.class);
		// The privacy dialog shown at launch has to be accepted before the main screen takes taps.
		Phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.privacy_btn_agree));
		Phone.tap(R.id.moreInfomation);
		assertTrue(Phone.top() instanceof AdvancedActivity_);
		assertEquals(View.VISIBLE, Phone.tab(app.getString(R.string.status)).findViewById(R.id.connectDesc).getVisibility());

		Activity about = Phone.tab(app.getString(R.string.about));
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		assertEquals(app.getString(R.string.version) + info.versionName, text(about, R.id.aboutVerion));
		assertEquals(app.getString(R.string.versionCode) + info.versionCode, text(about, R.id.aboutVerionCode));

		// The website text and the English website row open their addresses in the browser.
		int opened = Phone.otherApps.size();
		Phone.tap(R.id.websiteValue);
		Phone.tap(R.id.WebsiteForEnglishLayout);
		// Each tap hands one intent to another app, so the list grows by exactly two, in tap
		// order.
		assertEquals(opened + 2, Phone.otherApps.size());
		assertEquals(app.getString(R.string.webSiteCN), Phone.otherApps.get(opened).getDataString());
		assertEquals(app.getString(R.string.webSiteEN), Phone.otherApps.get(opened + 1).getDataString());

		// The privacy row shows the policy in the system's language.
		Phone.tap(R.id.privacyLayout);
		assertTrue(Phone.top() instanceof PrivacyActicity);
		assertEquals(lines(WisdombudUtil_App.getStringFromAssetFile(app, "privacy_en")),
				lines(text(Phone.top(), R.id.privacy_textView)));
		Phone.top().finish();
		// Finishing the privacy page and running queued work returns to the tab screen, so the
		// next tap finds the privacy row again.
		Phone.run(100);
		RuntimeEnvironment.setQualifiers("zh-rCN");
		Phone.tap(R.id.privacyLayout);
		assertEquals(lines(WisdombudUtil_App.getStringFromAssetFile(app, "privacy_zh")),
				lines(text(Phone.top(), R.id.privacy_textView)));
	}
}
