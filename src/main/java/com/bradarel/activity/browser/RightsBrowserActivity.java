package com.bradarel.activity.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.dialog.CalendarDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * The rights of one grantee on a document: a group of rights (none, preview, read, write, full)
 * or single rights, the restriction of a folder grant and its expiry date. Opened by the
 * authorization screens with data_rights (the mask), data_restriction, data_expired (time in ms,
 * 0 = never), data_expired_enabled (expiry editable, default on) and data_enabled (false = only
 * shown). Back returns the incoming intent with the three values replaced, when one changed.
 */
public class RightsBrowserActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String DATA_CODE = "data_code";
    public static final String DATA_FILE_NAME = "data_fileName";
    public static final String DATA_RIGHTS = "data_rights";
    public static final String DATA_RESTRICTION = "data_restriction";
    public static final String DATA_EXPIRED = "data_expired";
    public static final String DATA_EXPIRED_ENABLED = "data_expired_enabled";
    public static final String DATA_ENABLED = "data_enabled";

    /** The single rights offered, with their names. */
    private static final int[][] SINGLE = {
            {Constant.Doc.Right._DISPLAY, R.string.rights_display},
            {Constant.Doc.Right._PREVIEW, R.string.rights_preview},
            {Constant.Doc.Right._DOWNLOAD, R.string.rights_read},
            {Constant.Doc.Right._PRINT, R.string.rights_print},
            {Constant.Doc.Right._UPLOAD, R.string.rights_upload},
            {Constant.Doc.Right._MODIFY, R.string.rights_modify},
            {Constant.Doc.Right._MOVE, R.string.rights_move},
            {Constant.Doc.Right._DELETE, R.string.rights_delete},
            {Constant.Doc.Right._EXTERNAL, R.string.rights_external},
            {Constant.Doc.Right._GRANT, R.string.rights_grant},
    };

    String mCode;
    int mRights;
    int mRestriction;
    long mExpired;
    boolean mEnabled;
    boolean mExpiredEnabled;
    int mSourceRights;
    int mSourceRestriction;
    long mSourceExpired;

    View[] groupViews;
    int[] groupRights;
    View[] singleViews;
    TextView tv_expired;
    Switch switch_restriction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_rights);
        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mRights = intent.getIntExtra(DATA_RIGHTS, Constant.Doc.Right._DENY);
        mRestriction = intent.getIntExtra(DATA_RESTRICTION, Constant.Doc.Right.RIGHT_UN_RESTRICT);
        mExpired = intent.getLongExtra(DATA_EXPIRED, 0L);
        mEnabled = intent.getBooleanExtra(DATA_ENABLED, true);
        mExpiredEnabled = intent.getBooleanExtra(DATA_EXPIRED_ENABLED, true);
        mSourceRights = mRights;
        mSourceRestriction = mRestriction;
        mSourceExpired = mExpired;

        findViewById(R.id.iv_back).setOnClickListener(this);
        String name = intent.getStringExtra(DATA_FILE_NAME);
        if (name != null) ((TextView) findViewById(R.id.tv_title)).setText(name);

        groupViews = new View[]{findViewById(R.id.layout_rights_gone), findViewById(R.id.layout_rights_preview),
                findViewById(R.id.layout_rights_read), findViewById(R.id.layout_rights_write),
                findViewById(R.id.layout_rights_all)};
        groupRights = new int[]{Constant.Doc.Right._DENY, ActivityUtils.getPreviewGroupRights(),
                ActivityUtils.getDownloadGroupRights(mCode, getApplicationContext()),
                ActivityUtils.getWriteGroupRights(mCode, getApplicationContext()),
                ActivityUtils.getShareGroupRights(mCode, getApplicationContext())};
        for (View v : groupViews) {
            v.setOnClickListener(this);
            v.setEnabled(mEnabled);
        }

        LinearLayout layout_single = findViewById(R.id.layout_rights_single);
        singleViews = new View[SINGLE.length];
        for (int i = 0; i < SINGLE.length; i++) {
            TextView row = new TextView(this);
            row.setText(SINGLE[i][1]);
            row.setTag(i);
            row.setPadding(24, 24, 24, 24);
            row.setBackgroundResource(R.drawable.selector_rights_item);
            row.setEnabled(mEnabled);
            row.setOnClickListener(this);
            layout_single.addView(row);
            singleViews[i] = row;
        }

        switch_restriction = findViewById(R.id.switch_rights_restriction);
        switch_restriction.setChecked(mRestriction == Constant.Doc.Right.RIGHT_RESTRICT);
        switch_restriction.setEnabled(mEnabled);
        // Only a folder grant (or one that came with a restriction) has a restriction to set.
        boolean folder = intent.getIntExtra("data_type", 0) == Constant.Doc.DOC_TYPE_FOLDER || intent.getIntExtra("data_fileType", 0) == Constant.Doc.DOC_TYPE_FOLDER
                || intent.hasExtra(DATA_RESTRICTION);
        findViewById(R.id.layout_rights_restriction).setVisibility(folder ? View.VISIBLE : View.GONE);
        switch_restriction.setOnCheckedChangeListener((CompoundButton b, boolean checked) ->
                mRestriction = checked ? Constant.Doc.Right.RIGHT_RESTRICT : Constant.Doc.Right.RIGHT_UN_RESTRICT);

        tv_expired = findViewById(R.id.tv_rights_expired);
        View layout_expired = findViewById(R.id.layout_rights_expired);
        layout_expired.setVisibility(mExpiredEnabled ? View.VISIBLE : View.GONE);
        layout_expired.setEnabled(mEnabled);
        layout_expired.setOnClickListener(this);
        View clear = findViewById(R.id.tv_rights_expired_clear);
        clear.setEnabled(mEnabled);
        clear.setOnClickListener(this);

        updateView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBack();
            return;
        }
        if (!mEnabled) return;
        for (int i = 0; i < groupViews.length; i++) {
            if (view == groupViews[i]) {
                mRights = groupRights[i];
                updateView();
                return;
            }
        }
        if (view.getTag() instanceof Integer) {
            int bit = SINGLE[(Integer) view.getTag()][0];
            mRights ^= bit;
            // a single right given lifts the denial
            if ((mRights & bit) != 0) mRights &= ~Constant.Doc.Right._DENY;
            updateView();
        } else if (id == R.id.layout_rights_expired) {
            Calendar calendar = Calendar.getInstance();
            if (mExpired > 0) calendar.setTimeInMillis(mExpired);
            CalendarDialog dialog = new CalendarDialog(this);
            dialog.setOnDateSetListener((year, monthOfYear, dayOfMonth) -> {
                mExpired = TimeUtils.parseTime(year, monthOfYear, dayOfMonth);
                updateView();
            });
            dialog.setCalendar(calendar);
            dialog.setMinCalendar(Calendar.getInstance());
            dialog.show();
        } else if (id == R.id.tv_rights_expired_clear) {
            mExpired = 0;
            updateView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBack() {
        if (mEnabled && mRights == 0) {
            // neither a right nor a denial chosen: leaving waits for one
            Toast.makeText(getApplicationContext(), R.string.rights_message, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mEnabled && (mRights != mSourceRights || mRestriction != mSourceRestriction || mExpired != mSourceExpired)) {
            Intent intent = getIntent();
            intent.putExtra(DATA_RIGHTS, mRights);
            intent.putExtra(DATA_RESTRICTION, mRestriction);
            intent.putExtra(DATA_EXPIRED, mExpired);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void updateView() {
        for (int i = 0; i < groupViews.length; i++) {
            groupViews[i].setSelected(mRights == groupRights[i]);
        }
        for (int i = 0; i < SINGLE.length; i++) {
            singleViews[i].setSelected((mRights & SINGLE[i][0]) != 0);
        }
        tv_expired.setText(mExpired > 0 ? TimeUtils.formatYearDay(new Date(mExpired)) : getString(R.string.rights_expired_never));
    }
}
