/*
 * Shows the current cache size and offers three clearing actions, each behind a confirmation
 * dialog. Confirming the file action deletes the storage directory on a background thread, while
 * confirming the mime action clears the mime table through the SQLite DAO on the calling thread.
 */
package com.bradarel.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Cache;
import com.bradarel.dao.SQLite;
import com.bradarel.utils.FileUtils;
import com.bradarel.widget.dialog.MessageDialog;

public class ClearActivity extends AppCompatActivity implements View.OnClickListener {

    TextView tv_cache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear);
        findViewById(R.id.layout_back).setOnClickListener(this);
        findViewById(R.id.layout_clear_file).setOnClickListener(this);
        findViewById(R.id.layout_clear_mime).setOnClickListener(this);
        findViewById(R.id.layout_clear_log).setOnClickListener(this);
        tv_cache = findViewById(R.id.tv_cache);
        // The size is read once here, formatted by FileUtils.formatSize, and not refreshed later
        // except for being blanked after a file clear.
        long len = Cache.length();
        tv_cache.setText(FileUtils.formatSize(len));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            finish();
        } else if (id == R.id.layout_clear_file) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.setting_clear_cache_message);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    // The deletion runs on its own thread, which waits a second before deleting,
                    // so the label is blanked and the toast shown before the files are actually
                    // gone.
                    new Thread(new DeleteRunnable()).start();
                    tv_cache.setText(null);
                    Toast.makeText(ClearActivity.this, R.string.toast_clear_complete, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        } else if (id == R.id.layout_clear_mime) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.setting_clear_cache_message_2);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    // This clear runs on the UI thread inside the dialog callback, so the toast
                    // appears only after the DAO call returns.
                    SQLite.instance(getApplicationContext()).getMimeDao().clear();
                    Toast.makeText(ClearActivity.this, R.string.toast_clear_complete, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        } else if (id == R.id.layout_clear_log) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.setting_clear_cache_message_3);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {

                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        }
    }

    /**
     * As a static nested class it holds no reference to the activity, so the thread can outlive
     * the screen. Any exception, including an interrupted sleep or a failed delete, is only
     * printed.
     */
    private static class DeleteRunnable implements Runnable {

        DeleteRunnable() {

        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
                Cache.delete(Cache.getStorageDirectory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
