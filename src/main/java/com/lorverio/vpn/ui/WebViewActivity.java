/*
 * Shows resourceList.html from the app's private files directory in a WebView with JavaScript
 * enabled. The page itself never navigates. Each link tapped is handed to an outside app through a
 * browsable VIEW intent, and connections with SSL errors are cancelled. Pressing back closes the
 * screen.
 */
package com.lorverio.vpn.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorverio.vpn.R;

public class WebViewActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);

		webView = (WebView) findViewById(R.id.local_webview);

		openJavaScript();

		// The page is read from getFilesDir(), so it must be written there first. It is not an
		// asset bundled in the package.
		webView.loadUrl("file://" + getFilesDir().getAbsolutePath() + "/resourceList.html");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// cancel() aborts the load on any certificate error, and no prompt is shown.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Clearing the component and selector means only intent filters decide which app
				// opens the link.
				intent.setComponent(null);
				intent.setSelector(null);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// If no app can open the link, the error is only printed, and the current page
					// stays.
					e.printStackTrace();
				}
				// Returning true stops the WebView from loading the URL itself, even when starting
				// the activity failed.
				return true;
			}
		});
	}

	private void openJavaScript() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event finishes the screen. Key repeats are skipped. The event still
		// goes on to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
