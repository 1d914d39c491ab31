/*
 * Lets the user pick images from the device. It queries the MediaStore for all external images,
 * groups them into one row per bucket with a preview and a count, and shows those rows in a list.
 * Tapping a folder row lists that folder's image files in a background task and switches to a
 * three-column grid, where taps toggle paths in a selection list held by the grid adapter. Back
 * from the grid returns to the list and clears the selection. The upload button hands the selected
 * paths back to the caller as the activity result; isGrid records which view is showing and
 * decides what Back does.
 */
package com.bradarel.ui.browser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.ui.BaseActivity;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.ImagesLoader_Local;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageBrowserActivity extends BaseActivity implements OnClickListener, OnItemClickListener{
	static final String TAG = ImageBrowserActivity.class.getName();
	
	GridView mGridView;
	ListView mListView;
	/**
	 * True while the grid is visible. LoadGridTask and the file branch of onItemClick set it;
	 * showListView clears it.
	 */
	boolean isGrid;
	
	ProgressBar bar_loading;
	Button btn_upload;
	Button btn_cancel;
	
	ListViewAdapter lAdapter;
	GridViewAdapter gAdapter;
	/**
	 * Two loaders are kept so each can be sized separately: list thumbnails use the icon's
	 * intrinsic size, grid thumbnails use a third of the screen width.
	 */
	ImagesLoader_Local imageLoader_list;
	ImagesLoader_Local imageLoader_grid;
	int screenWidth;
	int gridItem_Width;
	
	/**
	 * Adapter for the folder list; each row is a GridItem built by getGridItemList.
	 */
	final class ListViewAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView iv_img;
			TextView tv_filename;
			TextView tv_count;
		}

		/**
		 * Cached from setData so a null list gives 0 rows and getView is never asked for a
		 * position.
		 */
		int count;
		List<GridItem> data = new ArrayList<GridItem>();

		public void setData(List<GridItem> list) {
			data = list;
			count = data == null ? 0 : data.size();
			notifyDataSetChanged();
		}

		public ListViewAdapter() {
		}

		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());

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
		 * Reuses recycled rows through the ViewHolder tag, so findViewById runs only when a row is
		 * first inflated. The thumbnail is loaded from the bucket's preview image, not from the
		 * folder itself.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.layout_images_item, parent, false);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView
						.findViewById(R.id.iv_icon); 
				holder.tv_filename = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_count = (TextView) convertView
						.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GridItem item = data.get(position);
			imageLoader_list.download(item.getPreview().getPath(), holder.iv_img,
					R.drawable.ico_image_96);
			
			holder.tv_filename.setText(item.getItem().getName());			
			holder.tv_count.setText(item.getCount()+" "+getString(R.string.activity_picture_item));
			return convertView;
		}
	}
	
	/**
	 * Adapter for the image grid; it also owns selectedPath, which onClick, onItemClick and
	 * onKeyDown read and clear directly.
	 */
	final class GridViewAdapter extends BaseAdapter {
		class ViewHolder{
			ImageView iv_img;
			ImageView iv_select;
			ImageView iv_dark_bg;
		}
		
		int count;
		List<File> data = new ArrayList<File>();
		/**
		 * Selected file paths in the order they were picked; this order becomes the order of the
		 * returned "paths" array. Toggling uses contains/remove, so a path is never stored twice.
		 */
		List<String> selectedPath = new ArrayList<String>();
		
		public void setData(List<File> list) {
			data = list;
			count = data == null ? 0 : data.size();
			notifyDataSetChanged();
		}

		public GridViewAdapter() {
		}

		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		
		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return data.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.layout_images_item_2, parent, false);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_select);
				holder.iv_dark_bg = (ImageView) convertView.findViewById(R.id.iv_dark_bg);
				// Forces each thumbnail to a square of gridItem_Width, e.g. 360 px on a 1080 px
				// wide screen, so three cells fill a row.
				ViewGroup.LayoutParams param = holder.iv_img.getLayoutParams();
				param.width = gridItem_Width;
				param.height = gridItem_Width;
				holder.iv_img.setLayoutParams(param);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			File file = data.get(position);
			String path = file.getPath();
			// The position tag is rewritten on every bind because recycled views move between
			// positions; itemOnClickListener reads it to find which file was tapped.
			holder.iv_select.setTag(position);
			holder.iv_select.setOnClickListener(itemOnClickListener);
			// The selected icon and the dark overlay are set in both branches, so a recycled view
			// never keeps the state of its previous position.
			if(selectedPath.contains(path))
				{
					holder.iv_select.setImageResource(R.drawable.selecter_selected_icon);
					holder.iv_dark_bg.setVisibility(View.VISIBLE);
				}else
					{
						holder.iv_select.setImageResource(R.drawable.selecter_unselected_icon);
						holder.iv_dark_bg.setVisibility(View.GONE);
					}
			imageLoader_grid.download(path, holder.iv_img, R.drawable.ico_image_96);
			return convertView;
		}
		
		/**
		 * Tapping the select icon toggles the same selection as tapping the cell in onItemClick,
		 * then redraws the grid so the icons and overlays update.
		 */
		private OnClickListener itemOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getTag() != null){
					Integer p = (Integer) v.getTag();
					String path = data.get(p).getPath();
					if(selectedPath.contains(path))
						selectedPath.remove(path);
					else
						selectedPath.add(path);
					notifyDataSetChanged();
			    }
			}
		};
	}
	
	
	/**
	 * Builds the folder list off the UI thread; onPostExecute runs on the UI thread and may touch
	 * the views.
	 */
	final class LoadListTask extends AsyncTask<Void, Void, List<GridItem>>{

		@Override
		protected void onPreExecute() {
			bar_loading.setVisibility(View.VISIBLE);
		};
		
		@Override
		protected List<GridItem> doInBackground(Void... params) {			
			// Runs the MediaStore query on the background thread.
			return getGridItemList();
		}
		
		@Override
		protected void onPostExecute(List<GridItem> result) {
			bar_loading.setVisibility(View.GONE);	
			// The list is shown even when result is null; the adapter then keeps its previous
			// data.
			showListView();
			if (result != null)
				lAdapter.setData(result);
		}
	}
	
	/**
	 * Lists one folder's image files off the UI thread; params[0] is the folder taken from the
	 * tapped GridItem.
	 */
	final class LoadGridTask extends AsyncTask<File, Void, List<File>>{

		@Override
		protected void onPreExecute() {
			bar_loading.setVisibility(View.VISIBLE);		
		};
		
		@Override
		protected List<File> doInBackground(File... params) {			
			// listFiles returns null when the File is not a readable directory, and in that case
			// the task returns null.
			File[] list = params[0].listFiles();
			if(list != null){
				List<File> tmp = new ArrayList<File>();
				for(File f : list){
					// Only names that ImageUtils.isImageFile accepts are kept, so other files in
					// the folder are not shown in the grid.
					if(ImageUtils.isImageFile(f.getName()))
						tmp.add(f);
				}
				
				return tmp;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List<File> result) {
			bar_loading.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
	        mGridView.setVisibility(View.VISIBLE);
	        isGrid = true;
			// The grid is shown even for a null result, and it then keeps the files from its
			// previous load.
			if (result != null)
				gAdapter.setData(result);
		}
	}
	
	/**
	 * Back is always consumed. From the grid it returns to the list, drops the selection and the
	 * grid thumbnail cache, and scrolls the grid to the top; from the list it closes the activity.
	 * Every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = true;
		Logs.i(TAG, "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			{
				if (isGrid) {
					showListView();
					lAdapter.notifyDataSetChanged();
					if(gAdapter.selectedPath.size()>0)
						gAdapter.selectedPath.clear();
					imageLoader_grid.clearCache();
					mGridView.setSelection(0);
				} else {
					finish();
					overridePendingTransition(R.anim.slide_fragment_fadein,R.anim.slide_fragment_bottom_out);
				}
			}
		}else{
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logs.i(TAG, "onCreate");
		setContentView(R.layout.activity_imagebrowser);
		mListView = (ListView) findViewById(R.id.listView);
		mGridView = (GridView) findViewById(R.id.gridView);
		bar_loading = (ProgressBar) findViewById(R.id.bar_loading);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		
		btn_upload.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mGridView.setOnItemClickListener(this);
		
		// Both views and the spinner start hidden; LoadListTask shows the spinner and then the
		// list once the query finishes.
		mListView.setVisibility(View.GONE);
        mGridView.setVisibility(View.GONE);
        bar_loading.setVisibility(View.GONE);
        
        Drawable unknown = getResources().getDrawable(R.drawable.ico_unknown_96);
        int IB_width = unknown.getIntrinsicWidth();
        int IB_height = unknown.getIntrinsicHeight();
       
        imageLoader_list = new ImagesLoader_Local();
        imageLoader_list.setImageSize(IB_width, IB_height);
       
        // Grid cell width is the integer third of the screen width in pixels, e.g. 1080 / 3 = 360;
        // the grid loader is sized to match so decoded thumbnails fit their cells.
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        gridItem_Width = screenWidth / 3;
        imageLoader_grid = new ImagesLoader_Local();
        imageLoader_grid.setImageSize(gridItem_Width,  gridItem_Width);
        
        lAdapter = new ListViewAdapter();
		gAdapter = new GridViewAdapter();        
		
		mListView.setAdapter(lAdapter);
		mGridView.setAdapter(gAdapter);
		// Starts the folder query once both adapters are attached, since onPostExecute writes into
		// lAdapter.
		new LoadListTask().execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logs.i(TAG, "onDestroy");
		imageLoader_list.clearCache();
		imageLoader_grid.clearCache();
	}
	
	void showListView(){
		isGrid = false;
		mListView.setVisibility(View.VISIBLE);
		mGridView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_upload){
			if(gAdapter.selectedPath.size() != 0){
				for(String p : gAdapter.selectedPath){
					File f = new File(p);
					// The whole upload stops with a toast if any selected path is an existing file
					// of length zero. Paths that are no longer files pass this check.
					if(f.isFile() && f.length()==0){
						Toast.makeText(this, R.string.upload_filelenght0, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				Intent intent = getIntent();
				Bundle bundle = intent.getExtras();
				boolean fromChat = false;
				// fromChat can only become true when bundle is non-null, so the fromChat branch
				// can call bundle.putStringArray without a null check.
				if(bundle != null)
					fromChat = bundle.getBoolean("fromchat", false);
				if(fromChat){
					int size = gAdapter.selectedPath.size();
					String[] paths = new String[size];
					for(int i=0; i<size; i++){
						paths[i] = gAdapter.selectedPath.get(i);
					}
					// The selected paths go back on the launching intent under "paths", in
					// selection order, alongside the extras it already carried.
					bundle.putStringArray("paths", paths);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.slide_fragment_fadein,R.anim.slide_fragment_bottom_out);
				}else{
					int size = gAdapter.selectedPath.size();
					String[] paths = new String[size];
					for(int i=0; i<size; i++){
						paths[i] = gAdapter.selectedPath.get(i);
					}
					// Outside the chat flow the intent may have no extras, so a fresh Bundle is
					// made to carry "paths".
					if(bundle == null)
						bundle = new Bundle();
					bundle.putStringArray("paths", paths);
					intent.putExtras(bundle);						
					setResult(Activity.RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.slide_fragment_fadein,R.anim.slide_fragment_bottom_out);
				}
				
			}else
				Toast.makeText(this, R.string.upload_notselect, Toast.LENGTH_SHORT).show();	
		}else if(v.getId() == R.id.btn_cancel){
			finish();
			overridePendingTransition(R.anim.slide_fragment_fadein,R.anim.slide_fragment_bottom_out);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getId() == R.id.listView){
			GridItem item = (GridItem) parent.getItemAtPosition(position);
			// Folder rows go through LoadGridTask to list their images. For a row whose item is a
			// file, its preview is appended to the grid's current data and the grid is shown right
			// away.
			if(item.getItem().isFile()){
				mListView.setVisibility(View.GONE);
		        mGridView.setVisibility(View.VISIBLE);
				gAdapter.data.add(item.getPreview());
				gAdapter.notifyDataSetChanged();
		        isGrid = true;	
			}else
				new LoadGridTask().execute(item.getItem());
		}else if(parent.getId() == R.id.gridView){	
			File item = (File) parent.getItemAtPosition(position);
			// Tapping a grid cell toggles its path in the selection, the same as tapping its
			// select icon.
			if(gAdapter.selectedPath.contains(item.getPath())){
				gAdapter.selectedPath.remove(item.getPath());
			}else{
				gAdapter.selectedPath.add(item.getPath());
			}
			gAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on LoadListTask's background thread. Any exception, including a failed query, is
	 * caught, and the rows built so far are returned, so the caller always receives a list,
	 * possibly empty.
	 */
	public List<GridItem> getGridItemList(){
		List<GridItem> list = new ArrayList<GridItem>();
		String[] images = new String[]{
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID
				
		};
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = null;
		try{
			// counts maps bucket id to the number of images seen so far; hashs maps bucket id to
			// the first image path met in that bucket, which becomes its preview.
			SparseArray<Integer> counts = new SparseArray<Integer>();
			SparseArray<String> hashs = new SparseArray<String>();
			cursor = getContentResolver().query(uri, images, null, null, null); 
			while(cursor.moveToNext()){
				String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				int bucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				int bucketId = cursor.getInt(bucketIndex);
				Integer count = counts.get(bucketId);
				
				// 当前组有值
				if(count != null && count != 0)
				{
					// For example, three rows in bucket 7 store count 1 and record the first path,
					// then raise the count to 2 and 3.
					counts.put(bucketId, count + 1); 
				}// 当前组无值
				else
				{
					counts.put(bucketId, 1); 
					hashs.put(bucketId, data);
				}
			}
			
			int size = hashs.size();
			for(int i = 0; i < size; i++){
				// The folder shown for a bucket is the parent directory of its preview image.
				File item = new File(hashs.valueAt(i)).getParentFile();
				File preview = new File(hashs.valueAt(i));
				int count = counts.get(hashs.keyAt(i));
				GridItem griditem = new GridItem(item, preview, count);
				list.add(griditem);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return list;
	}
	
	/**
	 * One folder row: item is the folder, preview is the first image found in it, and count is the
	 * number of images in its bucket.
	 */
	class GridItem{
		File preview;
		File item;
		int count;
		
		GridItem(File item, File preview, int count){
			this.item = item;
			this.preview = preview;
			this.count = count;
		}
		
		GridItem(File preview, int count){
			this.preview = preview;
			this.count = count;
		}
		
		public File getPreview() {
			return preview;
		}
		public File getItem() {
			return item;
		}
		public int getCount() {
			return count;
		}
	}
}
