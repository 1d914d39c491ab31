/*
 * ImageView that carries two caller-set values, an int and an Object, through the overloaded which
 * and value accessors; nothing here uses them for drawing.
 */
package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class StorageImageView extends AppCompatImageView {

    private Object mValue;
    private int mWhich;

    public StorageImageView(Context context) {
        this(context, null);
    }

    public StorageImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StorageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void which(int which) {
        mWhich = which;
    }

    public int which() {
        return mWhich;
    }

    public void value(Object value) {
        mValue = value;
    }

    public Object value() {
        return mValue;
    }
}
