/*
 * Dialog that, when given a layout, sizes that layout's 1-pixel-high widthText view to two thirds
 * of the display width. The other constructors only pass the context and theme on.
 */
package com.lorverio.vpn.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorverio.vpn.R;

public class BYODDialog extends Dialog {

    public BYODDialog(Context context) {
        super(context);
    }

    public BYODDialog(Context context, int theme) {
        super(context, theme);
    }

    public BYODDialog(Activity context, int themeResId, View layout) {
        this(context, themeResId);
        int width = context.getWindowManager().getDefaultDisplay().getWidth();
        TextView widthText = (TextView)layout.findViewById(R.id.widthText);
        // Integer division: a 1080-pixel display gives 1080 - 360 = 720, and 1000 gives 1000 - 333
        // = 667. The layout must contain a widthText view.
        widthText.setLayoutParams(new LinearLayout.LayoutParams(width-width/3, 1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
