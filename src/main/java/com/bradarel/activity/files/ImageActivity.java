/*
 * Shows one document image full screen from a locally stored copy, found from the code, file id
 * and version extras, and closes itself when that copy is missing. A tap on the image or the back
 * key closes the screen with no exit animation. A long press opens a share dialog for the same
 * file and display name, so mFile and mName, set once in onCreate, serve both later handlers.
 */
package com.bradarel.activity.files;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.log.Log;
import com.bradarel.utils.BitmapUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.widget.PhotoView;
import com.bradarel.widget.ShareToDialog;

import java.io.File;

public class ImageActivity extends ClouDocActivity implements View.OnClickListener, View.OnLongClickListener {
    static final String TAG = ImageActivity.class.getName();
    /**
     * Intent extra keys read in onCreate; callers must put their values under these exact keys.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_NAME = "data_name";
    public static final String DATA_VERSION = "data_version";

    private File mFile;
    private String mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        PhotoView view = (PhotoView) findViewById(R.id.photoView);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        String code = getIntent().getStringExtra(DATA_CODE);
        // A missing file id extra becomes 0 here and is passed on to DocFile as is.
        long fileId = getIntent().getLongExtra(DATA_FILE_ID, 0);
        String version = getIntent().getStringExtra(DATA_VERSION);
        mName = getIntent().getStringExtra(DATA_NAME);
        // Kept in a field because the long-press share dialog reuses it after onCreate.
        mFile = FileUtils.DocFile(fileId, version, code);
        if (mFile.exists()) {
            Bitmap src = BitmapUtils.toBitmap(mFile, getApplicationContext());
            view.setImageBitmap(src);
        } else {
            // With no local copy there is nothing to show, so the screen closes at once instead of
            // staying empty.
            finish();
        }

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Passing 0 for both animations closes the screen with no transition, the same as the
            // tap handler.
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        }
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.photoView) {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    public boolean onLongClick(View v) {
        boolean shareTo = UIHelper.isShareToOn(getApplicationContext());
        new ShareToDialog(mFile, mName, this, shareTo).show();
        // Returning true consumes the long press, so the click handler does not also run and close
        // the screen.
        return true;
    }
}
