/*
 * Edits a permission bit mask for a share link through four toggle rows: bit 4 for preview, 8 for
 * download, 16 for upload and 64 for edit. The incoming file rights mask decides which rows can be
 * toggled. The working mask from the intent is what each tap changes and what updateView renders
 * as selected icons. Leaving through the back icon or back key validates the mask and returns it
 * as RESULT_OK only if it differs from the starting value.
 */
package com.bradarel.activity.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;

/**
 * 权限共享连接。
 */
public class RightsShareLinkBrowserActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String DATA_RIGHTS = "data_rights";
    /** 文件权限。*/
    public static final String DATA_RIGHTS_FILES = "data_rights_files";
    public static final String DATA_TYPE = "data_type";
    public static final String DATA_DISABLE_MODIFY = "data_disable_modify";

    RelativeLayout layout_preview;
    RelativeLayout layout_download;
    RelativeLayout layout_upload;
    RelativeLayout layout_edit;

    TextView tv_edit;

    ImageView iv_preview;
    ImageView iv_download;
    ImageView iv_upload;
    ImageView iv_edit;

    int mFileType;
    int mFileRights;
    /**
     * Working mask changed by taps. mSourceRights keeps the starting value so onBack can tell
     * whether anything changed.
     */
    int mRights;
    int mSourceRights;
    boolean mDisableModify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_rights_share_link);
        findViewById(R.id.iv_back).setOnClickListener(this);
        layout_preview = findViewById(R.id.layout_preview);
        layout_download = findViewById(R.id.layout_download);
        layout_upload = findViewById(R.id.layout_upload);

        iv_preview = findViewById(R.id.iv_preview);
        iv_download = findViewById(R.id.iv_download);
        iv_upload = findViewById(R.id.iv_upload);

        layout_edit = findViewById(R.id.layout_edit);
        tv_edit = findViewById(R.id.tv_edit);
        iv_edit = findViewById(R.id.iv_edit);

        layout_preview.setOnClickListener(this);
        layout_download.setOnClickListener(this);
        layout_upload.setOnClickListener(this);
        layout_edit.setOnClickListener(this);

        Intent intent = getIntent();
        // Defaults are no file rights, which leaves every row disabled, type 3, and mask 6. Mask 6
        // is preview plus bit 2, and no row here toggles bit 2.
        mFileRights = intent.getIntExtra(DATA_RIGHTS_FILES, 0);
        mFileType = intent.getIntExtra(DATA_TYPE, 3);
        mRights = intent.getIntExtra(DATA_RIGHTS, 6);
        mSourceRights = mRights;
        mDisableModify = intent.getBooleanExtra(DATA_DISABLE_MODIFY, false);

        // updateView renders the mask just read, then enabledView disables rows and hides icons
        // that the file rights or type do not allow.
        updateView();
        enabledView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBack();
        } else if (id == R.id.layout_preview) {
            // Testing the bit before adding or subtracting makes each branch a toggle; for
            // example, 6 becomes 2 when preview is cleared and 6 again when it is set. A disabled
            // row does not deliver clicks, so its bit keeps the incoming value.
            if ((mRights & 4) == 4) {
                mRights -= 4;
            } else {
                mRights += 4;
            }
            updateView();
        } else if (id == R.id.layout_download) {
            if ((mRights & 8) == 8) {
                mRights -= 8;
            } else {
                mRights += 8;
            }
            updateView();
        } else if (id == R.id.layout_upload) {
            if ((mRights & 16) == 16) {
                mRights -= 16;
            } else {
                mRights += 16;
            }
            updateView();
        } else if (id == R.id.layout_edit) {
            if ((mRights & 64) == 64) {
                mRights -= 64;
            } else {
                mRights += 64;
            }
            updateView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through the same validation as the back icon and is consumed, so the
        // default handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBack() {
        // Only the exact values 0 and 2 are rejected. For example, starting from 6 and clearing
        // preview gives 2, which blocks leaving.
        if (mRights == 0 || mRights == 2) {
            // 未选择任何可切换的权限时提示，不退出。
            Toast.makeText(getApplicationContext(), R.string.rights_message, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mSourceRights != mRights) {
            // The launching intent is reused, so every extra it carried is sent back along with
            // the updated DATA_RIGHTS.
            Intent intent = getIntent();
            intent.putExtra(DATA_RIGHTS, mRights);
            // This is sent only when the mask changed, otherwise the caller
            // receives a canceled result.
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * 更新视图。
     */
    private void updateView() {
        // All icons are reset first, so a cleared bit also clears its icon.
        iv_preview.setSelected(false);
        iv_download.setSelected(false);
        iv_upload.setSelected(false);
        iv_edit.setSelected(false);

        if ((mRights & 4) == 4) {
            iv_preview.setSelected(true);
        }
        if ((mRights & 8) == 8) {
            iv_download.setSelected(true);
        }
        if ((mRights & 16) == 16) {
            iv_upload.setSelected(true);
        }
        if ((mRights & 64) == 64) {
            iv_edit.setSelected(true);
        }
    }

    /**
     * 根据权限和类型使能视图。
     */
    private void enabledView() {
        layout_preview.setEnabled(false);
        layout_download.setEnabled(false);
        layout_upload.setEnabled(false);
        layout_edit.setEnabled(false);

        iv_preview.setVisibility(View.GONE);
        iv_download.setVisibility(View.GONE);
        iv_upload.setVisibility(View.GONE);
        iv_edit.setVisibility(View.GONE);

        if ((mFileRights & 4) == 4) {
            layout_preview.setEnabled(true);
            iv_preview.setVisibility(View.VISIBLE);
        }
        if ((mFileRights & 8) == 8) {
            layout_download.setEnabled(true);
            iv_download.setVisibility(View.VISIBLE);
        }
        // Upload is offered only when the file rights allow it and the type is a folder.
        if ((mFileRights & 16) == 16 && mFileType == Constant.Doc.DOC_TYPE_FOLDER) {
            layout_upload.setEnabled(true);
            iv_upload.setVisibility(View.VISIBLE);
        }
        if ((mFileRights & 64) == 64) {
            // When modifying is disabled, the edit row is neither clickable nor showing its icon,
            // though the edit bit in the working mask stays as received.
            layout_edit.setEnabled(!mDisableModify);
            iv_edit.setVisibility(mDisableModify ? View.GONE : View.VISIBLE);
        }
    }
}
