/*
 * Wraps text to the view's current width by inserting line breaks itself. setText strips carriage
 * returns and keeps each line that fits. Each wider line is broken greedily, character by
 * character, measuring with the view's own Paint, and the rebuilt string is passed to
 * TextView.setText.
 */
package com.lorverio.vpn.customizeview;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class JustifiedTextView extends TextView {

	/**
	 * Set by onMeasure from the width spec; setText measures against getWidth() instead.
	 */
	private int mWidth = 0;

    public JustifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    }

    /**
     * Breaks every line that is wider than the view into several lines, character by character.
     */
    public void setText(CharSequence text, BufferType type) {
        String content = text.toString();
        Paint paint = getPaint();
        float viewWidth = getWidth();
        StringBuilder builder = new StringBuilder();
        // split drops trailing empty strings, so "a\n\n" yields only ["a"].
        String[] lines = content.replaceAll("\r", "").split("\n");
        int lineCount = lines.length;
        for (int lineIndex = 0; ; lineIndex++) {
            if (lineIndex >= lineCount) {
                // Every line got a trailing "\n"; the last one is removed unless the input itself
                // ended with a newline, so "ab" stays "ab" and empty input yields "".
                if (!content.endsWith("\n"))
                    builder.deleteCharAt(builder.length() - 1);
                super.setText(builder.toString(), type);
                return;
            }
            String line = lines[lineIndex];
            if (paint.measureText(line) <= viewWidth) {
                builder.append(line);
            } else {
                float lineWidth = 0;
                for (int index = 0; index != line.length(); index++) {
                    char ch = line.charAt(index);
                    float charWidth = paint.measureText(String.valueOf(ch));
                    lineWidth += charWidth;
                    // a character that alone is wider than the view still takes a line of its own
                    if (lineWidth <= viewWidth || lineWidth == charWidth) {
                        builder.append(ch);
                    } else {
                        builder.append("\n");
                        // Steps back so the overflowing character is measured again as the first
                        // character of the new line. Example: with width 100 and each character 30
                        // wide, "abcd" becomes "abc\nd".
                        index--;
                        lineWidth = 0;
                    }
                }
            }
            builder.append("\n");
        }
    }

}
