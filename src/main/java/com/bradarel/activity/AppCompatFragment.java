/*
 * Base fragment that keeps the host Activity from onAttach and sends startActivityForResult
 * through it, so results reach the activity's onActivityResult rather than the fragment's.
 * Subclasses must handle broadcasts passed on by the activity through onReceive, and may claim key
 * presses through onKeyDown, which declines by default.
 */
package com.bradarel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public abstract class AppCompatFragment extends Fragment {
    /**
     * Set in onAttach and null before that, so startActivityForResult needs an attached fragment.
     */
    protected Activity mActivity;

    @Override public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override public void startActivityForResult(Intent intent, int requestCode) {
        this.mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * 接收到AppCompatActivity传递过来的BrocastReceiver
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     * @param action action The {@link Intent#getAction} of the Intent being received.
     */
    public abstract void onReceive(Context context, Intent intent, String action);

    /**
     * 接收AppCompatActivity传递过来的回调按键事件
     * @param keyCode The value in event.getKeyCode().
     * @param event Description of the key event.
     * @return If you handled the event, return true. If you want to allow the event to be handled by the next receiver,
     * return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
