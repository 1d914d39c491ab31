/*
 * Lets the user edit a share link's rights as a bit mask, with one row per right. onCreate reads
 * the link's current rights and the file's own rights from the intent. enabled decides once which
 * rows the file allows, and init repaints the selected state after every tap. Taps flip bits that
 * depend on one another, and going back returns the new mask through setResult only when it
 * changed.
 */
package com.bradarel.activity.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.log.Log;

/**
 * Setting rights of sharing link.
 * <p>
 */
public class RightsOfShareLinkBrowserActivity extends ClouDocActivity implements View.OnClickListener {

    final static String TAG = RightsOfShareLinkBrowserActivity.class.getCanonicalName();

    RelativeLayout layout_preview, layout_download, layout_upload, layout_edit;
    ImageView iv_preview, iv_download, iv_upload, iv_edit;
    /**
     * mSourceRights keeps the starting mask so onBack can tell whether anything changed;
     * mFileRights limits which rows are usable.
     */
    int mSourceRights, mFileRights, mRights;
    int mFType;

    public final static String DATA_TYPE = "data_type";
    public final static String DATA_RIGHTS = "data_rights";
    public final static String DATA_RIGHTS_FILES = "data_rights_files";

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
        iv_edit = findViewById(R.id.iv_edit);

        layout_preview.setOnClickListener(this);
        layout_download.setOnClickListener(this);
        layout_upload.setOnClickListener(this);
        layout_edit.setOnClickListener(this);

        mFileRights = getIntent().getIntExtra(DATA_RIGHTS_FILES, 0);
        mRights = getIntent().getIntExtra(DATA_RIGHTS, 6);
        mFType = getIntent().getIntExtra(DATA_TYPE, 3);

        mSourceRights = mRights;

        init();
        enabled();

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    // rights bits: 4 preview, 8 download, 16 upload, 64 edit.
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBack();
        } else if (id == R.id.layout_preview) {
            // Clearing preview also clears download and edit. Each bit is tested before it is
            // added or subtracted, so the arithmetic works as a plain set or clear and never
            // carries into another bit, e.g. 78 (2+4+8+64) becomes 70, then 6, then 2.
            if ((mRights & 4) == 4) {
                if ((mRights & 8) == 8) {
                    mRights -= 8;
                }
                if ((mRights & 64) == 64) {
                    mRights -= 64;
                }
                mRights -= 4;
            } else {
                mRights += 4;
            }
            init();
        } else if (id == R.id.layout_download) {
            if ((mRights & 8) == 8) {
                if ((mRights & 64) == 64) {
                    mRights -= 64;
                }
                mRights -= 8;
            } else {
                // Turning download on also turns preview on if it was off.
                if ((mRights & 4) != 4) {
                    mRights += 4;
                }
                mRights += 8;
            }
            init();
        } else if (id == R.id.layout_upload) {
            // Clearing upload also clears edit; turning upload on leaves the other bits alone.
            if ((mRights & 16) == 16) {
                if ((mRights & 64) == 64) {
                    mRights -= 64;
                }
                mRights -= 16;
            } else {
                mRights += 16;
            }
            init();
        } else if (id == R.id.layout_edit) {
            if ((mRights & 64) == 64) {
                mRights -= 64;
            } else {
                // Turning edit on also turns preview on, but not download or upload.
                if ((mRights & 4) != 4) {
                    mRights += 4;
                }
                mRights += 64;
            }
            init();
        }
    }

    /**
     * Keyboard back event.
     *
     * @return If it is a back event,then return true,otherwise return super#onKeyDown()
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ill rights return prompt.
     */
    private void onBack() {
        // A mask of exactly 2 has none of the four row bits left, e.g. after clearing preview from
        // the default 6; back is refused with a message until a right is chosen again.
        if (mRights == 2) {
            Toast.makeText(this, R.string.rights_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // Result code 1 goes out only when the mask changed, carrying the launch intent with
        // DATA_RIGHTS replaced; an unchanged mask finishes with no result, which Android reports
        // as RESULT_CANCELED.
        if (mSourceRights != mRights) {
            Intent intent = getIntent();
            intent.putExtra(RightsOfShareLinkBrowserActivity.DATA_RIGHTS, mRights);
            setResult(1, intent);
        }
        finish();
    }

    /**
     * Clears all four marks first so that a removed bit shows as unselected, then selects each bit
     * set in mRights.
     */
    private void init() {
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
     * Setting rights enabled.
     */
    private void enabled() {
        // Every row starts disabled and hidden, so only rights the file grants become usable;
        // disabled rows ignore taps.
        layout_preview.setEnabled(false);
        layout_download.setEnabled(false);
        layout_upload.setEnabled(false);
        layout_edit.setEnabled(false);

        iv_preview.setVisibility(View.GONE);
        iv_download.setVisibility(View.GONE);
        iv_upload.setVisibility(View.GONE);
        iv_edit.setVisibility(View.GONE);

        // apply the secret filter to the file rights.
        mFileRights = UIHelper.secretFilter(mFileRights);

        // Exact equality: 2048 combined with any other bit falls through to the per-bit checks
        // below. This branch enables every row, with upload still limited to folders.
        if (mFileRights == 2048) {
            layout_preview.setEnabled(true);
            iv_preview.setVisibility(View.VISIBLE);

            layout_download.setEnabled(true);
            iv_download.setVisibility(View.VISIBLE);

            if (mFType == Constant.Doc.DOC_TYPE_FOLDER) {
                layout_upload.setEnabled(true);
                iv_upload.setVisibility(View.VISIBLE);
            }


            layout_edit.setEnabled(true);
            iv_edit.setVisibility(View.VISIBLE);
            return;
        }

        // enabled remote rights.
        if ((mFileRights & 4) == 4) {
            layout_preview.setEnabled(true);
            iv_preview.setVisibility(View.VISIBLE);
        }
        if ((mFileRights & 8) == 8) {
            layout_download.setEnabled(true);
            iv_download.setVisibility(View.VISIBLE);
        }
        if ((mFileRights & 16) == 16) {
            // Upload is offered only for folders, even when the file rights include bit 16.
            if (mFType == Constant.Doc.DOC_TYPE_FOLDER) {
                layout_upload.setEnabled(true);
                iv_upload.setVisibility(View.VISIBLE);
            }
        }
        if ((mFileRights & 64) == 64) {
            layout_edit.setEnabled(true);
            iv_edit.setVisibility(View.VISIBLE);
        }
    }
}
