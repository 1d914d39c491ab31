/*
 * Lets the user turn syncing on or off for four file categories (doc, design, image, media) and
 * set a size range in KB for each, with everything stored through Preferences.Sync. onCreate binds
 * the views and then calls initialize, which loads each saved switch state and limit into the UI
 * and only then attaches the listeners. A switch change saves that category's flag and enables or
 * disables its limit row. Tapping an enabled row opens a SyncLimitDialog, and the range it returns
 * is either stored or cleared. All four categories follow the same code path and differ only in
 * their preference keys and views.
 */
package com.bradarel.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.services.worker.UploadScanningWorker;
import com.bradarel.widget.dialog.SyncLimitDialog;

public class SyncSettingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * There are four views per category, one set each for doc, design, image and media, and the
	 * shared name suffix ties a switch to its limit row, limit label and type label.
	 */
	private SwitchCompat switch_sync_doc, switch_sync_design, switch_sync_image, switch_sync_media;
	private RelativeLayout layout_sync_doc_limit, layout_sync_design_limit, layout_sync_image_limit, layout_sync_media_limit;
	private TextView tv_sync_doc_limit, tv_sync_design_limit, tv_sync_image_limit, tv_sync_media_limit;
	private TextView tv_sync_doc_type, tv_sync_design_type, tv_sync_image_type, tv_sync_media_type;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_setting);
		findViewById(R.id.iv_back).setOnClickListener(this);
		
		switch_sync_doc          = findViewById(R.id.switch_sync_doc);
		layout_sync_doc_limit    = findViewById(R.id.layout_sync_doc_limit);
		tv_sync_doc_limit        = findViewById(R.id.tv_sync_doc_limit);
		tv_sync_doc_type         = findViewById(R.id.tv_sync_doc_type);
		
		switch_sync_design       = findViewById(R.id.switch_sync_design);
		layout_sync_design_limit = findViewById(R.id.layout_sync_design_limit);
		tv_sync_design_limit     = findViewById(R.id.tv_sync_design_limit);
		tv_sync_design_type      = findViewById(R.id.tv_sync_design_type);
		
		switch_sync_image        = findViewById(R.id.switch_sync_image);
		layout_sync_image_limit  = findViewById(R.id.layout_sync_image_limit);
		tv_sync_image_limit      = findViewById(R.id.tv_sync_image_limit);
		tv_sync_image_type       = findViewById(R.id.tv_sync_image_type);
		
		switch_sync_media        = findViewById(R.id.switch_sync_media);
		layout_sync_media_limit  = findViewById(R.id.layout_sync_media_limit);
		tv_sync_media_limit      = findViewById(R.id.tv_sync_media_limit);
		tv_sync_media_type       = findViewById(R.id.tv_sync_media_type);
		
		// initialize must run after every findViewById above, because it uses all sixteen of these
		// fields.
		initialize();
	}
	
	@Override public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.iv_back) {
			finish();
		} else if (id == R.id.layout_sync_doc_limit) {
			// A null result means no limit is stored; otherwise index 0 is the minimum and index 1
			// the maximum, and the pair is given to the dialog as its starting hint.
			int[] limit = Preferences.Sync.getSettingSyncLimit("doc_limit", getApplicationContext());
			SyncLimitDialog dialog = new SyncLimitDialog(this);
			if (limit != null) {
				dialog.hint(limit[0], limit[1]);
			}
			dialog.setOnInputListener((min, max) -> {
				// Entering 0 for both bounds removes the limit: the key is cleared and the label
				// falls back to the max-limit text, which is what initialize shows when nothing is
				// stored. Any other pair, such as 50 and 4096, is saved and shown as "(50 - 4096
				// KB)".
				if (min == 0 && max == 0) {
					Preferences.Sync.clearSettingSyncLimit("doc_limit", getApplicationContext());
					tv_sync_doc_limit.setText(R.string.setting_sync_limit_max);
				} else {
					Preferences.Sync.setSettingSyncLimit("doc_limit", min, max, getApplicationContext());
					tv_sync_doc_limit.setText(toLimitText(min, max));
				}
			});
			dialog.show();
		} else if (id == R.id.layout_sync_design_limit) {
			// Same flow as the doc row, using the design_limit key and the design label.
			int[] limit = Preferences.Sync.getSettingSyncLimit("design_limit", getApplicationContext());
			SyncLimitDialog dialog = new SyncLimitDialog(this);
			if (limit != null) {
				dialog.hint(limit[0], limit[1]);
			}
			dialog.setOnInputListener((min, max) -> {
				if (min == 0 && max == 0) {
					Preferences.Sync.clearSettingSyncLimit("design_limit", getApplicationContext());
					tv_sync_design_limit.setText(R.string.setting_sync_limit_max);
				} else {
					Preferences.Sync.setSettingSyncLimit("design_limit", min, max, getApplicationContext());
					tv_sync_design_limit.setText(toLimitText(min, max));
				}
			});
			dialog.show();
		} else if (id == R.id.layout_sync_image_limit) {
			// Same flow as the doc row, using the image_limit key and the image label.
			int[] limit = Preferences.Sync.getSettingSyncLimit("image_limit", getApplicationContext());
			SyncLimitDialog dialog = new SyncLimitDialog(this);
			if (limit != null) {
				dialog.hint(limit[0], limit[1]);
			}
			dialog.setOnInputListener((min, max) -> {
				if (min == 0 && max == 0) {
					Preferences.Sync.clearSettingSyncLimit("image_limit", getApplicationContext());
					tv_sync_image_limit.setText(R.string.setting_sync_limit_max);
				} else {
					Preferences.Sync.setSettingSyncLimit("image_limit", min, max, getApplicationContext());
					tv_sync_image_limit.setText(toLimitText(min, max));
				}
			});
			dialog.show();
		} else if (id == R.id.layout_sync_media_limit) {
			// Same flow as the doc row, using the media_limit key and the media label.
			int[] limit = Preferences.Sync.getSettingSyncLimit("media_limit", getApplicationContext());
			SyncLimitDialog dialog = new SyncLimitDialog(this);
			if (limit != null) {
				dialog.hint(limit[0], limit[1]);
			}
			dialog.setOnInputListener((min, max) -> {
				if (min == 0 && max == 0) {
					Preferences.Sync.clearSettingSyncLimit("media_limit", getApplicationContext());
					tv_sync_media_limit.setText(R.string.setting_sync_limit_max);
				} else {
					Preferences.Sync.setSettingSyncLimit("media_limit", min, max, getApplicationContext());
					tv_sync_media_limit.setText(toLimitText(min, max));
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * Each switch saves its own flag under the bare category key and sets whether its limit row
	 * accepts clicks, so the limit of a switched-off category cannot be edited.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.switch_sync_doc) {
			Preferences.Sync.setSettingSync("doc", isChecked, getApplicationContext());
			layout_sync_doc_limit.setEnabled(isChecked);
		} else if (id == R.id.switch_sync_design) {
			Preferences.Sync.setSettingSync("design", isChecked, getApplicationContext());
			layout_sync_design_limit.setEnabled(isChecked);
		} else if (id == R.id.switch_sync_image) {
			Preferences.Sync.setSettingSync("image", isChecked, getApplicationContext());
			layout_sync_image_limit.setEnabled(isChecked);
		} else if (id == R.id.switch_sync_media) {
			Preferences.Sync.setSettingSync("media", isChecked, getApplicationContext());
			layout_sync_media_limit.setEnabled(isChecked);
		}
	}
	
	/**
	 * Loads every category in the same order: switch, limit row, limit label, then file-type
	 * label.
	 */
	private void initialize() {
		boolean doc_check = Preferences.Sync.isSettingLimit("doc", getApplicationContext());
		// setChecked runs before the listener is attached, so restoring the saved state does not
		// fire onCheckedChanged and write the value straight back.
		switch_sync_doc.setChecked(doc_check);
		switch_sync_doc.setOnCheckedChangeListener(this);
		
		// The row starts enabled only when the switch is on, the same rule onCheckedChanged keeps
		// from then on.
		layout_sync_doc_limit.setEnabled(doc_check);
		layout_sync_doc_limit.setOnClickListener(this);
		
		int[] docLimit = Preferences.Sync.getSettingSyncLimit("doc_limit", getApplicationContext());
		if (docLimit != null) {
			tv_sync_doc_limit.setText(toLimitText(docLimit[0], docLimit[1]));
		} else {
			tv_sync_doc_limit.setText(R.string.setting_sync_limit_max);
		}
		
		// Shows the entries of the worker's doc array as this category's type list.
		tv_sync_doc_type.setText(toFileType(UploadScanningWorker.ARRAY_DOC));
		
		boolean design_check = Preferences.Sync.isSettingLimit("design", getApplicationContext());
		switch_sync_design.setChecked(design_check);
		switch_sync_design.setOnCheckedChangeListener(this);
		
		layout_sync_design_limit.setEnabled(design_check);
		layout_sync_design_limit.setOnClickListener(this);
		
		int[] designLimit = Preferences.Sync.getSettingSyncLimit("design_limit", getApplicationContext());
		if (designLimit != null) {
			tv_sync_design_limit.setText(toLimitText(designLimit[0], designLimit[1]));
		} else {
			tv_sync_design_limit.setText(R.string.setting_sync_limit_max);
		}
		
		tv_sync_design_type.setText(toFileType(UploadScanningWorker.ARRAY_DESIGN));
		
		boolean image_check = Preferences.Sync.isSettingLimit("image", getApplicationContext());
		switch_sync_image.setChecked(image_check);
		switch_sync_image.setOnCheckedChangeListener(this);
		
		layout_sync_image_limit.setEnabled(image_check);
		layout_sync_image_limit.setOnClickListener(this);
		
		int[] imageLimit = Preferences.Sync.getSettingSyncLimit("image_limit", getApplicationContext());
		if (imageLimit != null) {
			tv_sync_image_limit.setText(toLimitText(imageLimit[0], imageLimit[1]));
		} else {
			tv_sync_image_limit.setText(R.string.setting_sync_limit_max);
		}
		
		tv_sync_image_type.setText(toFileType(UploadScanningWorker.ARRAY_IMAGE));
		
		boolean media_check = Preferences.Sync.isSettingLimit("media", getApplicationContext());
		switch_sync_media.setChecked(media_check);
		switch_sync_media.setOnCheckedChangeListener(this);
		
		layout_sync_media_limit.setEnabled(media_check);
		layout_sync_media_limit.setOnClickListener(this);
		
		int[] mediaLimit = Preferences.Sync.getSettingSyncLimit("media_limit", getApplicationContext());
		if (mediaLimit != null) {
			tv_sync_media_limit.setText(toLimitText(mediaLimit[0], mediaLimit[1]));
		} else {
			tv_sync_media_limit.setText(R.string.setting_sync_limit_max);
		}
		
		tv_sync_media_type.setText(toFileType(UploadScanningWorker.ARRAY_MEDIA));
	}
	
	/**
	 * Joins the entries with two spaces after each and then deletes the last two characters, so
	 * {"doc", "pdf"} builds "doc  pdf  " and returns "doc  pdf". A null or empty array returns an
	 * empty string, so the two deleteCharAt calls only run once at least one entry has added two
	 * characters.
	 */
	private String toFileType(String[] array) {
		if (array != null && array.length != 0) {
			StringBuilder types = new StringBuilder();
			for (String type : array) {
				types.append(type).append("  ");
			}
			return types.deleteCharAt(types.length() - 1).deleteCharAt(types.length() - 1).toString();
		}
		return "";
	}
	
	/**
	 * Formats a stored range in kilobytes: min 10 and max 500 give "(10 - 500 KB)". Nothing here
	 * checks that min is below max.
	 */
	private String toLimitText(int min, int max) {
		return "(" + min + " - " + max + " KB)";
	}
}
