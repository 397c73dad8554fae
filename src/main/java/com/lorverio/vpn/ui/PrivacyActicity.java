/*
 * Shows the privacy text in a justified text view: onCreate loads the Chinese or English asset by
 * system language, and the text is applied when window focus changes.
 */
package com.lorverio.vpn.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lorverio.vpn.R;
import com.lorverio.vpn.customizeview.JustifiedTextView;
import com.lorverio.vpn.util.WisdombudUtil_App;

public class PrivacyActicity extends Activity {
	private String privacyContents = null;
	private JustifiedTextView privacyTextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacylayout);
		privacyTextView = (JustifiedTextView) findViewById(R.id.privacy_textView);
		if (WisdombudUtil_App.SystemIsChineseLanguage(this)) {
			privacyContents = WisdombudUtil_App.getStringFromAssetFile(this, "privacy_zh");
		} else {
			privacyContents = WisdombudUtil_App.getStringFromAssetFile(this, "privacy_en");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus gain and loss, so colour and text are set again each time; the view
		// shows nothing until the first focus change.
		super.onWindowFocusChanged(hasFocus);
		privacyTextView.setTextColor(getColor(com.lorverio.vpn.R.color.black));
		privacyTextView.setText(privacyContents);
	}
}
