/*
 * TextView that inserts its own line breaks. split registers a one-shot pre-draw listener. Once
 * the view is measured, the listener rebuilds the text character by character, breaking wherever
 * the measured width would exceed the content width, and sets the result. Existing newlines are
 * kept and carriage returns are dropped.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

public class TextView extends AppCompatTextView {
    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void split(CharSequence charSequence) {
        ViewTreeObserver observer = getViewTreeObserver();
        OnPreDrawListener drawListener = new OnPreDrawListener(charSequence);
        // The work waits for pre-draw because the measured width is still 0 before layout.
        observer.addOnPreDrawListener(drawListener);
    }

    private class OnPreDrawListener implements android.view.ViewTreeObserver.OnPreDrawListener {

        CharSequence text;

        OnPreDrawListener(CharSequence charSequence) {
            text = charSequence;
        }

        @Override
        public boolean onPreDraw() {
            ViewTreeObserver observer = getViewTreeObserver();
            // Removed first so the redraw caused by setText below does not split the text again.
            observer.removeOnPreDrawListener(this);

            CharSequence value = split(String.valueOf(text));
            setText(value);

            // Returning false cancels this frame; the split text is drawn on the next pass.
            return false;
        }

        private CharSequence split(String text) {

            Paint paint = getPaint();
            float measuredWidth = getMeasuredWidth();
            float paddingStart = getPaddingStart();
            float paddingEnd = getPaddingEnd();
            float displayWidth = measuredWidth - paddingStart - paddingEnd;

            // An empty line, or a view with no content width, is returned unchanged.
            if (text.isEmpty() || displayWidth == 0) {
                return text;
            }
            StringBuilder stringBuilder = new StringBuilder();
            String[] texts = text.replaceAll("\r", "").split("\n");
            for (int index = 0; index < texts.length; index++) {
                String string = texts[index];
                // 保留原有的换行
                if (index > 0) {
                    stringBuilder.append("\n");
                }
                // 文本可以完整显示
                if (paint.measureText(string) <= displayWidth) {
                    stringBuilder.append(string);
                }
                else {
                    char[] chars = string.toCharArray();
                    float width = 0f;
                    // Each character is measured on its own: with a width of 100 and characters 30
                    // wide, the fourth brings the total to 120, so a newline goes before it and
                    // the running width restarts at 30.
                    for (char c : chars) {
                        float current = paint.measureText(String.valueOf(c));
                        width += current;
                        if (width > displayWidth) {
                            stringBuilder.append("\n");
                            width = current;
                        }
                        stringBuilder.append(c);
                    }
                }
            }
            return stringBuilder;
        }
    }
}
