package com.bradarel.activity.base;

import android.content.Context;
import android.content.Intent;

import com.bradarel.activity.AppCompatFragment;

/**
 * The middle generation's base fragment: activity.AppCompatFragment, whose hosts hand a broadcast on
 * either with its action or without it; a fragment overrides the form it takes.
 */
public abstract class ClouDocFragment extends AppCompatFragment {

    @Override public void onReceive(Context context, Intent intent, String action) {
    }

    public void onReceive(Context context, Intent intent) {
        this.onReceive(context, intent, intent.getAction());
    }
}
