/*
 * Builds the non-cancelable privacy dialog from its layout, fills in the text, wires the agree
 * handler and the optional cancel handler, and sizes the window to 70 percent of the screen; the
 * caller must show the returned dialog.
 */
package com.lorverio.vpn.util;

import android.app.Activity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.BYODDialog;

public class  CustomizeDialog {

	public static BYODDialog privacyDialog(Activity activity,
			final String content, OnClickListener agreeListener,
			OnClickListener cancelListener) {

		LayoutInflater inflater = activity.getLayoutInflater();

		final View contentview = inflater.inflate(R.layout.privacydialog,
				null);

		TextView btnAgree = (TextView) contentview.findViewById(R.id.privacy_btn_agree);
		final TextView contentText = (TextView) contentview
				.findViewById(R.id.privacy_content);
		// The text is set through post, so it is applied when the view's message queue runs the
		// task rather than during inflation.
		contentText.post(new Runnable() {

			@Override
			public void run() {
				contentText.setText(content);

			}
		});

		btnAgree.setOnClickListener(agreeListener);
		// The decline button shows only when there is a cancel handler to run.
		if (cancelListener != null) {
			TextView btnCancel = (TextView) contentview.findViewById(R.id.btnCancel);
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(cancelListener);
		}

		BYODDialog customizeDialog = new BYODDialog(
				activity, R.style.translucentDialog);
		customizeDialog.setContentView(contentview);
		Display display = activity.getWindowManager().getDefaultDisplay();
		/* 取得Dialog的Window对象 */
		Window dialogWindow = customizeDialog.getWindow();
		/* 取得Window对象的属性矩阵 */
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Both sides are 7/10 of the display, rounded down by integer division: a 1080 by 1920
		// screen gives a window 756 wide and 1344 high.
		int height = (display.getHeight() * 7) / 10;
		int width = (display.getWidth() * 7) / 10;
		lp.height = height;// 高度
		lp.width = width;// 宽度
		dialogWindow.setAttributes(lp);
		// Back presses do not close the dialog.
		customizeDialog.setCancelable(false);

		return customizeDialog;
	}
	
}
