/*
 * Lets the user pick a font scale from five preset steps on a tick-mark seek bar and previews it
 * on a fixed list of sample folder and file rows. Each tick applies the chosen scale to the
 * activity's resource configuration and rebuilds the preview, keeping the choice in mScale.
 * Leaving the screen compares mScale with the stored preference; if they differ, it asks for
 * confirmation before handing the new scale to an application restart, and otherwise the screen
 * simply closes.
 */
package com.bradarel.activity.setting;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.widget.RangeSeekBar;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.ArrayList;

public class FontSizeActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout layout_font_size_items;
    RangeSeekBar mSeek;
    /**
     * Scale currently previewed; it starts as the stored preference and follows every tick, but
     * this class never writes it to preferences.
     */
    float mScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_size);

        findViewById(R.id.iv_back).setOnClickListener(this);
        layout_font_size_items = findViewById(R.id.layout_font_size_items);
        mSeek = findViewById(R.id.seek);
        mSeek.setOnTickMarkListener(new OnTickMarkListener());
        float scale = Preferences.Basic.getFontSize(getApplicationContext());
        // Maps the stored scale to a seek bar position by exact float comparison with the five
        // preset sizes. A value matching none of them leaves the seek bar at its own default
        // index, while the preview still uses that value.
        if (scale == Constant.Font.SIZE[0]) {
            mSeek.setIndex(0);
        } else if (scale == Constant.Font.SIZE[1]) {
            mSeek.setIndex(1);
        } else if (scale == Constant.Font.SIZE[2]) {
            mSeek.setIndex(2);
        } else if (scale == Constant.Font.SIZE[3]) {
            mSeek.setIndex(3);
        } else if (scale == Constant.Font.SIZE[4]) {
            mSeek.setIndex(4);
        }
        init(scale);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default handling does not finish the
        // activity before the unsaved-change check in onBack runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBack() {
        float scale = Preferences.Basic.getFontSize(getApplicationContext());
        // Declining the dialog keeps the screen open with the previewed scale still applied.
        if (mScale != scale) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.setting_config_msg);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    // Only the restart call receives the new scale; nothing here stores it.
                    ActivityUtils.restartApplicationFromFont(mScale, getApplicationContext());
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    private void setFontScale(float scale) {
        Resources r = getResources();
        Configuration c = r.getConfiguration();
        // Changing fontScale on the activity's resources makes views inflated afterwards size
        // their scaled text by it, which is why init applies it before inflating the sample rows.
        c.fontScale = scale;
        r.updateConfiguration(c, r.getDisplayMetrics());
    }

    private void init(float scale) {
        mScale = scale;
        setFontScale(scale);
        ArrayList<Item> items = makeItemList();
        // Old preview rows are removed first, so repeated ticks replace the list instead of
        // appending five more rows each time.
        layout_font_size_items.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Item item : items) {
            View view = inflater.inflate(R.layout.layout_font_size_item, layout_font_size_items, false);
            ((ImageView) view.findViewById(R.id.iv_font_size_icon)).setImageResource(item.icon);
            ((TextView) view.findViewById(R.id.font_size_name)).setText(item.name);
            ((TextView) view.findViewById(R.id.font_size_time)).setText(item.time);
            ((TextView) view.findViewById(R.id.font_size_username)).setText(item.user);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout_font_size_items.addView(view, p);
        }
    }

    /**
     * Builds the same five sample rows on every call: a folder whose second line shows only the
     * time, then pdf, doc, xls and ppt files whose second line joins time and length with " | ".
     */
    private ArrayList<Item> makeItemList() {
        ArrayList<Item> items = new ArrayList<>();
        Item folder = new Item();
        folder.icon = R.drawable.icon_folder_normal;
        folder.isFile = false;
        folder.name = getString(R.string.font_size_name_folder);
        folder.time = getString(R.string.font_size_time);
        folder.user = getString(R.string.font_size_user);
        items.add(folder);

        Item pdf = new Item();
        pdf.icon = R.drawable.icon_file_pdf;
        pdf.isFile = true;
        pdf.name = getString(R.string.font_size_name_pdf);
        pdf.time = getString(R.string.font_size_time) + " | " + getString(R.string.font_size_length);
        pdf.user = getString(R.string.font_size_user);
        items.add(pdf);

        Item doc = new Item();
        doc.icon = R.drawable.icon_file_doc;
        doc.isFile = true;
        doc.name = getString(R.string.font_size_name_doc);
        doc.time = getString(R.string.font_size_time) + " | " + getString(R.string.font_size_length);
        doc.user = getString(R.string.font_size_user);
        items.add(doc);

        Item xls = new Item();
        xls.icon = R.drawable.icon_file_xls;
        xls.isFile = true;
        xls.name = getString(R.string.font_size_name_xls);
        xls.time = getString(R.string.font_size_time) + " | " + getString(R.string.font_size_length);
        xls.user = getString(R.string.font_size_user);
        items.add(xls);

        Item ppt = new Item();
        ppt.icon = R.drawable.icon_file_ppt;
        ppt.isFile = true;
        ppt.name = getString(R.string.font_size_name_ppt);
        ppt.time = getString(R.string.font_size_time) + " | " + getString(R.string.font_size_length);
        ppt.user = getString(R.string.font_size_user);
        items.add(ppt);
        return items;
    }

    private static class Item {

        int icon;
        boolean isFile;
        String name;
        String time;
        String user;
    }

    private class OnTickMarkListener implements RangeSeekBar.OnTickMarkListener {

        @Override
        public void onTickMark(int index) {
            // The tick index maps straight onto Constant.Font.SIZE. For example, index 2 calls
            // init(SIZE[2]), which updates mScale, applies that scale and rebuilds the preview.
            // Indexes outside 0 to 4 are ignored.
            switch (index) {
                case 0:
                    init(Constant.Font.SIZE[0]);
                    break;
                case 1:
                    init(Constant.Font.SIZE[1]);
                    break;
                case 2:
                    init(Constant.Font.SIZE[2]);
                    break;
                case 3:
                    init(Constant.Font.SIZE[3]);
                    break;
                case 4:
                    init(Constant.Font.SIZE[4]);
                    break;
            }
        }
    }
}
