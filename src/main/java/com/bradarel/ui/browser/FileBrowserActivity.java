/*
 * Lets the user browse storage from a list of root entries, open folders, and toggle files into a
 * selection that is returned to the caller as a "paths" string array. Root entries are HashMaps
 * with FILE and NAME keys, while folder contents are plain File objects; the adapter keeps both
 * kinds in one list, and onItemClick and getView branch on the type. LoadFileTask lists a
 * directory off the UI thread, then swaps the adapter data and records parentFile and, for folders
 * opened from a root entry, rootPath. onKeyDown reads those two fields to walk back up, and every
 * data swap clears the selection.
 */
package com.bradarel.ui.browser;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.utils.ExternalStorage;
import com.bradarel.cache.Logs;
import com.bradarel.ui.BaseActivity;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.ImagesLoader_Local;
import com.bradarel.utils.TokenUtils;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileBrowserActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	static final String TAG = "FileBrowserFragmrnt";
	static final String FILE = "file";
	static final String NAME = "name";
	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes; getView disables the selection marker of any file
	 * longer than this.
	 */
	static final long MAX_FILESIZE = 100 * 1024 * 1024;
	
	ListView mListView;
	BrowserAdapter adapter;
	ProgressBar bar = null;
	Button btn_cancel,btn_upload;
	
	ImagesLoader_Local imageLoader_list;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i(TAG, "onCreate");
		setContentView(R.layout.activity_filebrowser);
		mListView = (ListView) findViewById(R.id.listView);
		bar = (ProgressBar)findViewById(R.id.bar_loading);
		btn_upload = (Button)findViewById(R.id.btn_upload);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		bar.setVisibility(View.GONE);
		
		mListView.setOnItemClickListener(this);
		btn_upload.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		//创建图片加载器,并设置图片大小
		Drawable file = getResources().getDrawable(R.drawable.ico_unknown_96);
		// The unknown-file icon's intrinsic size becomes the thumbnail size, so loaded image
		// thumbnails match the size of the other file icons.
		int w = file.getIntrinsicWidth();
		int h = file.getIntrinsicHeight();
		imageLoader_list = new ImagesLoader_Local();
		imageLoader_list.setImageSize(w, h);

		adapter = new BrowserAdapter();
		mListView.setAdapter(adapter);
		loadRootData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logs.i(TAG, "onDestroy");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent uiKeyEvent) {
		// Back walks up one level. Example: rootPath "/sdcard" and parentFile
		// "/sdcard/DCIM/Camera" loads DCIM with isRoot false. Next, DCIM's parent equals rootPath,
		// so "/sdcard" loads with isRoot true. Next, parentFile equals rootPath, so the root list
		// returns. Next, parentFile is null and the activity finishes.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (parentFile == null) {
				finish();
				this.overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
			} else if (parentFile.getPath().equals(rootPath)) {
				loadRootData();
			} else {
				File pre_file = parentFile.getParentFile();
				if (pre_file.getPath().equals(rootPath)) {
					new LoadFileTask(pre_file, true).execute();
				} else {
					new LoadFileTask(pre_file, false).execute();
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, uiKeyEvent);
		}
		return handled;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A HashMap item is a root entry and opens with isRoot true, so its path becomes rootPath.
		// A File item is either a folder to open or a file whose path is toggled in the selection.
		Object obj = adapter.getItem(position);
		if (obj instanceof HashMap) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) obj;
			File file = (File) map.get(FILE);
			new LoadFileTask(file, true).execute();
		} else {
			File file = (File) obj;
			if (file.isDirectory()) {
				new LoadFileTask(file, false).execute();
			} else if (file.isFile()) {
				// Selection is keyed by path string, and notifyDataSetChanged redraws the row
				// background and marker to show the new state.
				if (adapter.selectedFile.contains(file.getPath())) {
					adapter.selectedFile.remove(file.getPath());
					adapter.notifyDataSetChanged();
				} else {
					adapter.selectedFile.add(file.getPath());
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_upload) {//上传
			// Any selected file of length zero cancels the whole upload with a toast, and no
			// result is set.
			if( adapter.selectedFile.size() != 0 ){
				for(String path : adapter.selectedFile){
					File file = new File(path);
					if( file.isFile() ){
						if( file.length() == 0 ){
							Toast.makeText(getApplicationContext(), R.string.upload_filelenght0, Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}

				// The result goes back on the same intent that started this activity, so its
				// original extras are returned as well.
				Intent intent = getIntent();
				Bundle bundle = intent.getExtras();
				boolean chat = false;
				if (bundle != null) {
					chat = bundle.getBoolean("fromchat", false);
				}
				// chat can only be true when bundle is non-null, so the putStringArray call below
				// has a bundle to write into. The paths keep the order in which the files were
				// selected.
				if (chat) {
					int size = adapter.selectedFile.size();
					String[] paths = new String[size];
					for( int i = 0; i < size; i++ ){
						paths[i] = adapter.selectedFile.get(i);
					}
					bundle.putStringArray("paths", paths);
					intent.putExtras(bundle);
					this.setResult(RESULT_OK, intent);
					finish();
					this.overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
				} else {
					int size = adapter.selectedFile.size();
					String[] paths = new String[size];
					for( int i = 0; i < size; i++ ){
						paths[i] = adapter.selectedFile.get(i);
					}
					intent.putExtra("paths", paths);
					this.setResult(RESULT_OK, intent);
					finish();
					this.overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
				}
			}else{
				Toast.makeText(getApplicationContext(), R.string.upload_notselect, Toast.LENGTH_SHORT).show();
			}
		}else if( v.getId() == R.id.btn_cancel ){//取消
			finish();
			this.overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
		}
	}

	/**
	 * rootPath is the storage root last entered from a root entry. parentFile is the directory now
	 * listed, or null while the root list is shown.
	 */
	String rootPath;
	File parentFile;

	/**
	 * Runs synchronously. clear does not reset count, but setRootData right after it does. Setting
	 * parentFile to null is what makes the next back press finish the activity.
	 */
	void loadRootData() {
		adapter.clear();
		parentFile = null;
		List<HashMap<String, Object>> list = getRootDirectory();
		adapter.setRootData(list);
	}

	/**
	 * "/" is always the first entry. The internal and external cards follow only if
	 * ExternalStorage reports them, so with one card there are two entries.
	 */
	final List<HashMap<String, Object>> getRootDirectory() {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	    //手机存储器
        Map<String, File> map = ExternalStorage.getAllStorageLocations();
        File sdcard = map.get("sdCard");                         //得到内置sdcard储存卡
        File sdcard_ext = map.get("externalSdCard");            //得到外置sdcard扩展存储卡
        File root = new File("/");	                                            //得到根目录

		HashMap<String, Object> map_phone = new HashMap<String, Object>();
		map_phone.put(FILE, root);
		map_phone.put(NAME, getString(R.string.sdcard_phone));
		list.add(map_phone);

        if( sdcard != null ){
            HashMap<String, Object> map_temp = new HashMap<String, Object>();
            map_temp.put(FILE, sdcard);
            map_temp.put(NAME, getString(R.string.sdcard));
            list.add(map_temp);
        }
        
        if( sdcard_ext != null ){
            HashMap<String, Object> map_temp = new HashMap<String, Object>();
            map_temp.put(FILE, sdcard_ext);
            map_temp.put(NAME, getString(R.string.sdcard_extend));
            list.add(map_temp);
        }
		return list;
	}

	final class BrowserAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		List<Object> data = new ArrayList<Object>();
		/**
		 * Paths are held in the order they were selected, and onClick copies them in that order
		 * into the result array.
		 */
		List<String> selectedFile = new ArrayList<String>();
		/**
		 * count is cached separately from data and is updated by setData and setRootData only, not by
		 * clear.
		 */
		int count;

		void setData(List<File> list) {
			data.clear();
			data.addAll(list);
			count = data.size();
			notifyDataSetChanged();
			// Every new listing drops the selection, so selected files never carry over between
			// folders.
			selectedFile.clear();
		}

		void setRootData(List<HashMap<String, Object>> list) {
			data.clear();
			data.addAll(list);
			count = data.size();
			notifyDataSetChanged();
			selectedFile.clear();
		}

		void clear() {
			data.clear();
			selectedFile.clear();
			notifyDataSetChanged();
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every branch sets the icon, visibility and text again instead of
		 * relying on the row's previous state.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			VH vh;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.layout_filebrowser_item, parent, false);
				vh = new VH();
				vh.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				vh.txt_name = (TextView) convertView.findViewById(R.id.tv_name);
				vh.txt_count = (TextView) convertView.findViewById(R.id.tv_count);
				vh.iv_selected = (ImageView)convertView.findViewById(R.id.iv_select);
				convertView.setTag(vh);
			} else {
				vh = (VH) convertView.getTag();
			}
			Object obj = data.get(position);
			// Root entries show a folder icon and their display name, with the size and selection
			// marker hidden.
			if (obj instanceof HashMap) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) obj;
				vh.iv_icon.setImageResource(R.drawable.ico_folder_96);
				vh.txt_name.setText(String.valueOf(map.get(NAME)));
				vh.txt_count.setVisibility(View.GONE);
				vh.iv_selected.setVisibility(View.GONE);
			} else if (obj instanceof File) {
				File file = (File) obj;
				vh.txt_name.setText(file.getName());
				if (file.isDirectory()) {
					vh.iv_icon.setImageResource(R.drawable.ico_folder_96);
					vh.txt_count.setText(null);
					vh.txt_count.setVisibility(View.GONE);
					vh.iv_selected.setVisibility(View.GONE);
				} else if (file.isFile()) {
					vh.txt_count.setVisibility(View.VISIBLE);
					vh.iv_selected.setVisibility(View.VISIBLE);
					// The marker is enabled only for readable files no larger than MAX_FILESIZE.
					if( file.canRead() && file.length() <= MAX_FILESIZE){
						vh.iv_selected.setEnabled(true);
					}else{
						vh.iv_selected.setEnabled(false);
					}
					vh.txt_count.setText(TokenUtils.formatSize(file.length()));
					String ext_name = file.getName();
					// Image files get a thumbnail from the loader, with ico_image_96 as the
					// placeholder. Other files get an icon chosen from their name.
					if (ImageUtils.isImageFile(ext_name)) {
						imageLoader_list.download(file.getPath(), vh.iv_icon, R.drawable.ico_image_96);
					} else {
						int id_res = ImageUtils.getFileResId_96(getApplicationContext(), file.getName());
						vh.iv_icon.setImageResource(id_res);
					}
				}

				// Only files are ever added to selectedFile, so folders always take the unselected
				// background here.
				if( selectedFile.contains(file.getPath()) ){
					convertView.setBackgroundResource(R.drawable.browser_item_pre_bg_2);
					vh.iv_selected.setImageResource(R.drawable.selecter_selected_icon);
				}else{
					convertView.setBackgroundResource(R.drawable.browser_item_state_2);
					vh.iv_selected.setImageResource(R.drawable.selecter_unselected_icon);
				}
			}
			return convertView;
		}

		final class VH {
			ImageView iv_icon;
			TextView txt_name,txt_count;
			ImageView iv_selected;
		}
	}

	/**
	 * isRoot tells onPostExecute to record the listed folder as rootPath.
	 */
	final class LoadFileTask extends AsyncTask<Void, Void, List<File>> {
		File file;
		boolean isRoot;

		public LoadFileTask(File file, boolean isRoot) {
			this.file = file;
			this.isRoot = isRoot;
		}

		protected void onPreExecute() {
			bar.setVisibility(View.VISIBLE);
		}

		protected List<File> doInBackground(Void... params) {
			List<File> list_folder_file = new ArrayList<File>();
			try {
				// For an unreadable folder or any exception, an empty list is returned, and it
				// still replaces the adapter data.
				if (file.canRead()) {
					File[] temp = file.listFiles();
					List<File> list_folder = new ArrayList<File>();
					List<File> list_file = new ArrayList<File>();
					
					// listFiles can return null, for example on an I/O error, and that case yields
					// an empty listing.
					if (temp != null) {
						for (File f : temp) {
							// Hidden entries are skipped. Folders and files are sorted separately,
							// and folders come first.
							if (!f.isHidden()) {
								if (f.isDirectory()) {
									list_folder.add(f);
								} else if (f.isFile()) {
									list_file.add(f);
								}
							}
						}
					}
					Collections.sort(list_folder, fileComparator);
					Collections.sort(list_file, fileComparator);
					list_folder_file.addAll(list_folder);
					list_folder_file.addAll(list_file);
				}
			} catch (Exception e) {
				Logs.print(e);
			}
			return list_folder_file;
		}

		protected void onPostExecute(List<File> result) {
			bar.setVisibility(View.GONE);
			adapter.setData(result);
			// Runs on the UI thread after the listing, so parentFile and rootPath change only once
			// the new data is shown.
			parentFile = file;
			if (isRoot) {
				rootPath = file.getPath();
			}
		}

		final Comparator<File> fileComparator = new Comparator<File>() {
			// Names are ordered with China-locale collation rules rather than by raw char values.
			RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);

			public int compare(File lhs, File rhs) {
				return collator.compare(lhs.getName(), rhs.getName());
			}
		};
	}
}
