/*
 * Shows a swipeable full-screen gallery of image previews for a list of files passed in as JSON.
 * onCreate parses the list, and initializeUrl asks the preview service in one batch request for
 * every file's preview URL and preview key. When that reply arrives, the pager is attached at the
 * requested file and initializeStatus starts polling conversion status every second. Polling
 * repeats while any returned entry still reports -200. Each status lands in mStatusMap, keyed by
 * file id like the other maps, and the adapter reads it when it builds a page: a cached file is
 * shown directly, an unknown or pending one shows a spinner, -1 starts a download, and other codes
 * show a message. onDestroy clears the handler, and initializeStatus checks isDestroyed, so
 * polling ends with the screen.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.PreviewWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.PreviewListResult;
import com.bradarel.model.PreviewStatusListResult;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.model.param.PreviewImageParamInfo;
import com.bradarel.utils.BitmapUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.SystemStatusBarUtils;
import com.bradarel.widget.HackyViewPager;
import com.bradarel.widget.PhotoView;
import com.bradarel.widget.dialog.ImageMenuDialog;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreviewImageListActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Intent extra holding a JSON array of SimpleFileInfo; DATA_FILE_ID holds the id of the file
     * to show first.
     */
    public static final String DATA_LIST = "data_list";
    public static final String DATA_FILE_ID = "data_fileId";
    /**
     * Milliseconds between status polls, used both for the first query after the URL reply and for
     * every repeat.
     */
    private static final long delay = 1000L;

    private HackyViewPager mViewPager;
    private LinearLayout layout_title;
    private TextView tv_name;
    private RelativeLayout layout_menu;
    private ImagePagerAdapter adapter;

    private long mFileId;
    private final ArrayList<SimpleFileInfo> mDataList = new ArrayList<>();
    /**
     * Filled by GetPreviewUrlCallback; a file whose URL came back null or empty gets no entry, so
     * downloadImage for it leaves the spinner running.
     */
    private final ConcurrentHashMap<Long, String> mDataUrlMap = new ConcurrentHashMap<>();
    /**
     * Its values form the body of every status query, and getFileIdMap inverts it so that status
     * entries, which carry only a preview key, can be traced back to a file id.
     */
    private final ConcurrentHashMap<Long, String> mPreviewKeyMap = new ConcurrentHashMap<>();
    /**
     * A missing entry means the status is not known yet, which images() treats the same as -200.
     */
    private final ConcurrentHashMap<Long, Integer> mStatusMap = new ConcurrentHashMap<>();
    /**
     * Bound to the looper of the thread creating the activity, the main thread, so the polling
     * runnables and their view updates run there.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemStatusBarUtils.edges(this, true);
        // When the security setting is on, FLAG_SECURE keeps previews out of screenshots and
        // screen recordings.
        if (SettingsUtils.isPreviewSecurity(getApplicationContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_preview_media_list);

        mViewPager = findViewById(R.id.viewPager);
        layout_title = findViewById(R.id.layout_title);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_name = findViewById(R.id.tv_name);
        layout_menu = findViewById(R.id.layout_menu);
        layout_menu.setOnClickListener(this);

        mViewPager.addOnPageChangeListener(this);
        // The adapter is only attached to the pager once the URL reply has filled the maps, so no
        // page is built before URLs exist.
        adapter = new ImagePagerAdapter();

        Intent intent = getIntent();
        // Defaults to 0 when absent; getCurrentIndex then falls back to the first page unless some
        // item has id 0.
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0);
        String data = intent.getStringExtra(DATA_LIST);

        // With invalid JSON or an empty list nothing is requested and the pager stays empty.
        if (!Json.check(data)) {
            return;
        }
        ArrayList<SimpleFileInfo> list = Json.fromJson(data, new TypeToken<ArrayList<SimpleFileInfo>>() {}.getType());
        if (list.isEmpty()) {
            return;
        }
        mDataList.addAll(list);
        initializeUrl();
    }

    private void initializeUrl() {
        // Every item is queried through the service built from the first item's code.
        String code = mDataList.get(0).code;
        PreviewWebService service = Retrofit.create(code, PreviewWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        ArrayList<PreviewImageParamInfo> params = new ArrayList<>();
        for (SimpleFileInfo info : mDataList) {
            PreviewImageParamInfo image = new PreviewImageParamInfo();
            image.fileId = info.id;
            params.add(image);
        }
        // One request carries one parameter per file, in list order.
        service.getPreviewBatchImageURIList(Retrofit.body(params)).enqueue(new GetPreviewUrlCallback(code));
    }

    private class GetPreviewUrlCallback extends StringCallback {

        private final String code;

        GetPreviewUrlCallback(String code) {
            this.code = code;
        }

        @Override
        protected void onResponse(String string) {
            if (Json.isNotJson(string)) {
                return;
            }
            PreviewListResult result = Json.fromJson(string, PreviewListResult.class);
            // Only result -1 goes on; any other value leaves the pager without an adapter and
            // starts no polling.
            if (result.result != -1) {
                return;
            }
            for (PreviewListResult.Data data : result.data) {
                String url = URL.getPreviewUrl(getApplicationContext(), code, data.url, data.uri);
                if (url == null || url.isEmpty()) {
                    continue;
                }
                mDataUrlMap.put(data.fileId, url);
                mPreviewKeyMap.put(data.fileId, data.previewKey);
            }
            // A ViewPager does not report a page change when the target is already the current
            // item, so for index 0 onPageSelected is called by hand to set the title, the menu and
            // the adapter position.
            int position = getCurrentIndex();
            mViewPager.setAdapter(adapter);
            mViewPager.setCurrentItem(position, false);

            if (position == 0) {
                onPageSelected(position);
            }
            // The first status query runs one second after the pages are shown.
            mHandler.postDelayed(PreviewImageListActivity.this::initializeStatus, delay);
        }

        @Override
        protected void onFailure() {}
    }

    private void initializeStatus() {
        // A query posted by a reply that came after the screen had gone is not sent.
        if (isDestroyed()) {
            return;
        }
        // The status endpoint is derived from the first file's code and its stored URL, even when
        // other files belong elsewhere.
        SimpleFileInfo info = mDataList.get(0);
        String hash = mDataUrlMap.get(info.id);
        String context = URL.getPreviewContext(getApplicationContext(), info.code, hash);
        String statusUrl = URL.getPreviewStatusUrl(info.code, context, getApplicationContext());
        // All preview keys are sent on every poll, including those of files already finished.
        ArrayList<String> list = new ArrayList<>(mPreviewKeyMap.values());
        Retrofit.getUrlRetrofit(statusUrl, getApplicationContext())
                .create(PreviewWebService.class)
                .getConvertStatusList(statusUrl, Retrofit.body(list))
                .enqueue(new GetPreviewStatusCallback());
    }

    private class GetPreviewStatusCallback extends StringCallback {

        @Override
        protected void onResponse(String string) {
            if (Json.isNotJson(string)) {
                return;
            }
            PreviewStatusListResult result = Json.fromJson(string, PreviewStatusListResult.class);
            if (result.result != -1) {
                return;
            }
            if (result.data == null || result.data.isEmpty()) {
                return;
            }
            // Evaluated before this reply is stored, so it reflects the previous poll: it is true
            // on the first reply, when the map is still empty, or when a page near the current one
            // was still -200. In that case notifyDataSetChanged rebuilds every page, because
            // getItemPosition returns POSITION_NONE.
            boolean isRefresh = isRefresh();
            HashMap<String, Long> map = getFileIdMap();
            for (PreviewStatusListResult.Data datum : result.data) {
                // Entries whose preview key matches no file are skipped.
                Long fileId = map.get(datum.previewKey);
                if (fileId == null) {
                    continue;
                }
                mStatusMap.put(fileId, datum.result);
            }
            if (isRefresh) {
                adapter.notifyDataSetChanged();
            }
            // poll again while any preview still reports -200
            if (isUpdateStatus(result.data)) {
                mHandler.postDelayed(PreviewImageListActivity.this::initializeStatus, delay);
            }
        }

        /**
         * Inverts mPreviewKeyMap; if two files share a preview key, whichever entry the iteration
         * reaches last keeps it.
         */
        private HashMap<String, Long> getFileIdMap() {
            HashMap<String, Long> map = new HashMap<>();
            for (Map.Entry<Long, String> entry : mPreviewKeyMap.entrySet()) {
                long fileId = entry.getKey();
                String previewKey = entry.getValue();
                map.put(previewKey, fileId);
            }
            return map;
        }

        /**
         * Only the pages around the current one are checked; a -200 on a distant page does not
         * trigger a rebuild.
         */
        private boolean isRefresh() {
            if (mStatusMap.isEmpty()) {
                return true;
            }
            ArrayList<Long> currentList = adapter.getCurrentList();
            for (long fileId : currentList) {
                Integer status = mStatusMap.get(fileId);
                if (status == null) {
                    continue;
                }
                if (status == -200) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Looks only at this reply, not at mStatusMap, to decide whether another poll is posted.
         */
        private boolean isUpdateStatus(ArrayList<PreviewStatusListResult.Data> list) {
            for (PreviewStatusListResult.Data data : list) {
                if (data.result == -200) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onFailure() {}
    }

    private int getCurrentIndex() {
        // Returns the first index whose id matches mFileId, or 0 when none matches.
        for (int index = 0; index < mDataList.size(); index++) {
            SimpleFileInfo info = mDataList.get(index);
            if (mFileId == info.id) {
                return index;
            }
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Status queries still waiting to run stop with the screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } else if (id == R.id.layout_menu) {
            // adapter.mPosition is the index last passed to onPageSelected; the menu opens that
            // file and then closes the gallery.
            SimpleFileInfo info = mDataList.get(adapter.mPosition);
            OpenDoc.openDoc(info.id, info.name, info.code, this);

            finish();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        SimpleFileInfo info = mDataList.get(position);
        tv_name.setText(info.name);
        // The menu is shown only for downloadable files; the long-press dialog applies the same
        // check.
        layout_menu.setVisibility(info.download ? View.VISIBLE : View.GONE);
        adapter.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the same fade as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private final PhotoView.OnViewTapListener mImageTapListener = new PhotoView.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                // A single tap on the image toggles the title bar.
                layout_title.setVisibility(layout_title.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        };
        private final View.OnLongClickListener mImageLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SimpleFileInfo info = mDataList.get(adapter.mPosition);
                if (!info.download) {
                    return true;
                }
                long fileId = info.id;
                String version = info.version;
                String code = info.code;
                File file;
                // TIFF images are read from the download cache and others from the preview cache;
                // the dialog opens only if that file already exists.
                if (isTiffType(info.name)) {
                    file = Cache.getDownloadFile(getApplicationContext(), fileId, version, code);
                } else {
                    file = Cache.getPreviewFile(getApplicationContext(), fileId, version, code);
                }
                if (file.exists()) {
                    ImageMenuDialog dialog = new ImageMenuDialog(file, info.name, PreviewImageListActivity.this);
                    dialog.show();
                }
                return true;
            }
        };

        /**
         * A shared endless linear rotation, 0 to 360 degrees around the view's center with 680 ms
         * per turn; the same instance is started on every spinner.
         */
        RotateAnimation mRefreshAnimation;
        LayoutInflater inflater = LayoutInflater.from(PreviewImageListActivity.this);
        int mPosition;

        ImagePagerAdapter() {
            mRefreshAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            mRefreshAnimation.setFillAfter(true);
            mRefreshAnimation.setDuration(680);
            mRefreshAnimation.setRepeatCount(Animation.INFINITE);
            mRefreshAnimation.setInterpolator(new LinearInterpolator());
            mPosition = 0;
        }

        /**
         * Lists the ids of the current page and its neighbours. For example, with five items and
         * mPosition 4 it gives items 4 and 3, and with mPosition 2 it gives items 2, 1 and 3.
         * Lists of one or two items are returned whole.
         */
        public ArrayList<Long> getCurrentList() {
            ArrayList<Long> list = new ArrayList<>();
            int size = mDataList.size();
            if (size == 0) {
                return new ArrayList<>();
            }
            if (size == 1) {
                list.add(mDataList.get(0).id);
                return list;
            }
            if (size == 2) {
                list.add(mDataList.get(0).id);
                list.add(mDataList.get(1).id);
                return list;
            }
            if (mPosition == 0) {
                list.add(mDataList.get(0).id);
                list.add(mDataList.get(1).id);
            } else if (mPosition == size - 1) {
                list.add(mDataList.get(mPosition).id);
                list.add(mDataList.get(mPosition - 1).id);
            } else {
                list.add(mDataList.get(mPosition).id);
                list.add(mDataList.get(mPosition - 1).id);
                list.add(mDataList.get(mPosition + 1).id);
            }
            return list;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {}

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every live
         * page, so images() runs again with fresh status.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View root = inflater.inflate(R.layout.layout_preview_media_item_image, container, false);
            root.setTag(position);
            container.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            images(root, position);
            return root;
        }

        void images(View root, int position) {
            PhotoView image = root.findViewById(R.id.image);
            LinearLayout layout_progress = root.findViewById(R.id.layout_progress);
            ImageView iv_progress = root.findViewById(R.id.iv_progress);
            TextView tv_progress = root.findViewById(R.id.tv_progress);

            image.setOnViewTapListener(mImageTapListener);
            image.setOnLongClickListener(mImageLongClickListener);
            layout_progress.setVisibility(View.GONE);

            SimpleFileInfo info = mDataList.get(position);
            long fileId = info.id;
            String verId = info.version;
            String code = info.code;

            // TIFF pages skip status and download: they show the cached download when present and
            // otherwise only the spinner.
            if (isTiffType(info.name)) {
                File file = Cache.getDownloadFile(getApplicationContext(), fileId, verId, code);
                if (file.exists()) {
                    image.setImageBitmap(BitmapUtils.toTiffBitmap(file));
                    return;
                }
                iv_progress.startAnimation(mRefreshAnimation);
                layout_progress.setVisibility(View.VISIBLE);
                return;
            }
            // For other images, a cached preview file wins over any status.
            File file = Cache.getPreviewFile(getApplicationContext(), fileId, verId, code);
            if (file.exists()) {
                image.setImageBitmap(BitmapUtils.toBitmap(file));
                return;
            }
            Integer status = mStatusMap.get(fileId);
            // The spinner stays until a later status reply rebuilds the pages.
            if (status == null || status == -200) {
                image.setVisibility(View.GONE);
                iv_progress.startAnimation(mRefreshAnimation);
                layout_progress.setVisibility(View.VISIBLE);
                return;
            }
            // -1 means the preview can be fetched; every other known code shows a message instead
            // of the image.
            if (status == -1) {
                downloadImage(position, fileId, file, image, layout_progress, iv_progress);
            } else {
                errorImage(image, layout_progress, iv_progress, tv_progress, status);
            }
        }

        /**
         * Records the selected page for getCurrentList, the menu, the long press and the download
         * callbacks.
         */
        synchronized void onPageSelected(int position) {
            mPosition = position;
        }

        boolean isTiffType(String name) {
            // Case-insensitive suffix check; both .tif and .tiff count as TIFF.
            return name.toLowerCase(Locale.getDefault()).endsWith(".tiff")
                    || name.toLowerCase(Locale.getDefault()).endsWith(".tif");
        }

        /**
         * Replaces the spinner with an empty-data icon and a message chosen by status code; a code
         * with no branch keeps the text the layout already has.
         */
        void errorImage(PhotoView image, LinearLayout layout_progress, ImageView iv_progress, TextView tv_progress, Integer status) {
            image.setVisibility(View.GONE);
            iv_progress.clearAnimation();
            iv_progress.setImageResource(R.drawable.icon_data_empty);
            if (status == null) {
                tv_progress.setText(R.string.dialog_msg_preview_error);
            } else if (status == -2) {
                tv_progress.setText(R.string.dialog_msg_preview_2);
            } else if (status == -3) {
                tv_progress.setText(R.string.dialog_msg_preview_3);
            } else if (status == -4) {
                tv_progress.setText(R.string.dialog_msg_preview_4);
            } else if (status == -201) {
                tv_progress.setText(R.string.dialog_msg_preview_201);
            } else if (status == -202) {
                tv_progress.setText(R.string.dialog_msg_preview_202);
            } else if (status == -204) {
                tv_progress.setText(R.string.dialog_msg_preview_204);
            } else if (status == -205) {
                tv_progress.setText(R.string.dialog_msg_preview_205);
            } else if (status == -206) {
                tv_progress.setText(R.string.dialog_msg_preview_206);
            }
            layout_progress.setVisibility(View.VISIBLE);
        }

        void downloadImage(int position, long fileId, File file, PhotoView image, LinearLayout layout_progress, ImageView iv_progress) {
            // The spinner is shown before the URL check, so without a URL it keeps spinning.
            image.setVisibility(View.GONE);
            iv_progress.startAnimation(mRefreshAnimation);
            layout_progress.setVisibility(View.VISIBLE);
            String url = mDataUrlMap.get(fileId);
            Logger.w(PreviewImageListActivity.class.getName(), "download image url " + url);
            if (url == null || url.isEmpty()) {
                return;
            }
            OnDownloadCallback callback = new OnDownloadCallback(file, position, image, layout_progress, iv_progress);
            // The same callback is handed to the download Retrofit builder and to enqueue, with
            // the cache file as its target.
            Retrofit.getDownloadRetrofitUri(url, callback).create(PreviewWebService.class).downloadImage(url).enqueue(callback);
        }

        private class OnDownloadCallback extends ProgressCallback {

            int position;
            PhotoView mImage;
            LinearLayout layout_progress;
            ImageView iv_progress;

            OnDownloadCallback(File file, int position, PhotoView mImage, LinearLayout layout_progress, ImageView iv_progress) {
                super(file, Mode.download);
                this.position = position;
                this.mImage = mImage;
                this.layout_progress = layout_progress;
                this.iv_progress = iv_progress;
            }

            @Override
            protected void onResponse(String string) {
                // Drops the result when the page is more than one step from the current one. For
                // example, position 2 with mPosition 4 gives 3 < 4 and returns, while position 3
                // with mPosition 4 passes both tests.
                if (position + 1 < mPosition || position - 1 > mPosition) {
                    return;
                }
                File file = getFile();
                // Decodes the file the callback downloaded into; if decoding yields null, the
                // image stays hidden and the spinner keeps running.
                Bitmap bitmap = BitmapUtils.toBitmap(file);
                mImage.setImageBitmap(bitmap);
                if (bitmap == null) {
                    return;
                }
                mImage.setVisibility(View.VISIBLE);
                iv_progress.clearAnimation();
                layout_progress.setVisibility(View.GONE);
            }

            @Override
            protected void onFailure(int code) {}

            @Override
            protected void onProgress(long current, long total) {}
        }
    }
}
