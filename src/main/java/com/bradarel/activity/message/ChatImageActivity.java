/*
 * Full-screen viewer for one image file. It decodes the file at the path passed in the intent into
 * a PhotoView, closes on a tap, and opens a share dialog on a long press. If the file does not
 * exist, the activity finishes at once.
 */
package com.bradarel.activity.message;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.log.Log;
import com.bradarel.utils.BitmapUtils;
import com.bradarel.utils.StatusBar;
import com.bradarel.widget.PhotoView;
import com.bradarel.widget.ShareToDialog;

import java.io.File;

public class ChatImageActivity extends ClouDocActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Intent extra keys: the file path to show and the name handed to the share dialog.
     */
    public static final String DATA_PATH = "data_path";
    public static final String DATA_NAME = "data_name";
    static final String TAG = ChatImageActivity.class.getName();
    private PhotoView photoView;
    private File mFile;
    private String mName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBar.edges(this);
        setContentView(R.layout.activity_image);
        photoView = findViewById(R.id.photoView);
        photoView.setOnClickListener(this);
        photoView.setOnLongClickListener(this);
        String path = getIntent().getStringExtra(ChatImageActivity.DATA_PATH);
        mName = getIntent().getStringExtra(ChatImageActivity.DATA_NAME);
        mFile = new File(path);
        // A missing file closes the screen before any bitmap is decoded.
        if (mFile.exists()) {
            Bitmap bitmap = BitmapUtils.toBitmap(mFile);
            photoView.setImageBitmap(bitmap);
        } else {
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.photoView) {
            finish();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The share-to setting is read again on each long press and passed to the dialog with the
        // file and its name. Returning true consumes the press, so the tap handler does not also
        // close the screen.
        boolean shareTo = UIHelper.isShareToOn(getApplicationContext());
        ShareToDialog dialog = new ShareToDialog(mFile, mName, this, shareTo);
        dialog.show();
        return true;
    }
}
