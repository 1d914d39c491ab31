/*
 * Shows a swipeable pager of image and video files, one page per list item, opening on the item
 * whose id matches the passed file id. The list comes from the intent extra or, when that is
 * missing or empty, from the shared OpenDoc.mItems list, which is then cleared. The inner adapter
 * builds each page: an image comes from the full local download, a cached preview or a freshly
 * downloaded preview, and a video shows a cached or extracted cover, then streams from the server
 * one second after its page is selected. Download progress and completion broadcasts go to the
 * adapter, which records progress per key and redraws the current page. Lifecycle callbacks pause,
 * resume or stop playback on the page at adapter.mPosition.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.ProgressCallback;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.service.IoService;
import com.bradarel.service.core.KeyUtils;
import com.bradarel.utils.BitmapUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.StatusBar;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.api.PreviewService;
import com.bradarel.widget.HackyViewPager;
import com.bradarel.widget.PhotoView;
import com.bradarel.widget.PositiveDialog;
import com.bradarel.widget.ShareToDialog;
import com.bradarel.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多媒体文档列表预览（图片和视频）。
 * 参数参考:{@link #DATA_LIST} 和 {@link #DATA_FILE_ID}。
 */
public class PreviewMediaListActivity extends ClouDocActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    static final String TAG = PreviewMediaListActivity.class.getName();

    /** 预览文件列表 */
    public static final String DATA_LIST = "data_list";

    /** 显示文件 */
    public static final String DATA_FILE_ID = "data_fileId";

    /**
     * Its visibility is the shown-or-hidden state of the page chrome; full() toggles it and
     * image() copies it onto each download button.
     */
    private LinearLayout layout_title;
    private RelativeLayout layout_menu;//菜单

    private HackyViewPager mViewPager;
    private MediaPagerAdapter adapter;
    private TextView tv_name;

    /**
     * Every pager position indexes this list. The adapter count is taken from its size once in
     * onCreate, so the list must not change size afterwards.
     */
    private ArrayList<OpenDoc.Items> mData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBar.edges(this);
        // FLAG_SECURE blocks screenshots and screen recording of this window while the
        // preview-security setting is on.
        if (UIHelper.isPreviewSecurity(getApplicationContext())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_preview_media_list);

        mViewPager = findViewById(R.id.viewPager);
        layout_title = this.findViewById(R.id.layout_title);

        this.findViewById(R.id.iv_back).setOnClickListener(this);
        tv_name = findViewById(R.id.tv_name);
        layout_menu = this.findViewById(R.id.layout_menu);
        layout_menu.setOnClickListener(this);
        mViewPager.addOnPageChangeListener(this);

        Intent intent = getIntent();
        ArrayList<OpenDoc.Items> list = intent.getParcelableArrayListExtra(DATA_LIST);
        // A missing or empty extra falls back to the static OpenDoc.mItems. Clearing that list
        // afterwards means a later launch cannot pick up these items again.
        if (list != null && !list.isEmpty()) {
            this.mData.addAll(list);
        } else {
            this.mData.addAll(OpenDoc.mItems);
            OpenDoc.mItems.clear();
        }
        // A missing extra gives 0. If no item has a matching id, index stays 0 and the first page
        // is shown.
        long fileId = intent.getLongExtra(DATA_FILE_ID, 0);//需要显示的文件

        int index = 0;
        for (int i = 0; i < this.mData.size(); i++) {
            if (fileId == this.mData.get(i).id) {
                index = i;
                break;
            }
        }

        adapter = new MediaPagerAdapter(mData.size());
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(index, false);
        // ViewPager only reports a page selection when the new item differs from the current one,
        // which starts at 0. Without this call the first page would get no title, menu state or
        // video start.
        if (index == 0) {
            this.onPageSelected(0);
        }

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts the start immediately rather than with the one-second delay. The runnable itself
        // returns early when the page view is not attached yet or the video is already playing.
        if (adapter.isVideo(adapter.mPosition)) {
            adapter.mHandler.post(adapter.mVideoStarting);
        }

        Log.v(TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The queued start is removed first, so a delayed start cannot begin playback while the
        // activity is paused.
        adapter.mHandler.removeCallbacks(adapter.mVideoStarting);
        if (adapter.isVideo(adapter.mPosition)) {
            // pauseVideo stores the seek position, which mVideoStarting reads on resume to
            // continue from the same point.
            adapter.pauseVideo();
        }

        Log.v(TAG, "onPause()");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;
            case R.id.layout_menu://打开当前文件
                // Opens the current item through OpenDoc.openDoc, then closes this preview with
                // the same fade used by the back button.
                OpenDoc.Items items = mData.get(adapter.mPosition);
                OpenDoc.openDoc(items.id, items.name, items.code, this);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        OpenDoc.Items items = mData.get(position);
        tv_name.setText(items.name);

        // The menu is shown when rights equals 2048 exactly or has the 8 bit set. For example,
        // rights 12 (binary 1100) shows it and rights 4 hides it.
        boolean open = items.rights == 2048 || (items.rights & 8) == 8;
        if (open) {
            layout_menu.setVisibility(View.VISIBLE);
        } else {
            layout_menu.setVisibility(View.GONE);
        }
        // The adapter stops any video on the previous page and schedules playback if the new page
        // is a video.
        adapter.onPageSelected(position);
    }

    @Override
    protected ArrayList<String> onFilters() {
        ArrayList<String> filters = new ArrayList<>();
        // These two action strings must match the broadcasts that onReceive below compares
        // against.
        filters.add("com.bradarel.service.io.action.broadcast.progress");
        filters.add("com.bradarel.service.io.action.broadcast.complete");// 下载完毕广播
        return filters;
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        String json = intent.getStringExtra("data_info");
        // Payloads that fail Json.check are dropped before parsing. Tasks whose type
        // IoService.isDownload rejects are ignored as well.
        if (!Json.check(json)) return;
        DocTaskInfo info = Json.fromJson(json, DocTaskInfo.class);
        if (!IoService.isDownload(info.type)) {
            return;
        }

        if (action.equals("com.bradarel.service.io.action.broadcast.progress")) {
            // A missing progress extra is read as 0 bytes.
            long size = intent.getLongExtra("data_progress", 0);
            adapter.progress(size, info.fileId, info.version, info.code);
        } else if (action.equals("com.bradarel.service.io.action.broadcast.complete")) {
            adapter.complete(info.fileId, info.version, info.code);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key behaves like the back button: it finishes with a fade and consumes
        // the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a video page needs re-measuring for the new orientation. It returns quietly when
        // that page is not attached or has no video view.
        if (adapter.isVideo(adapter.mPosition)) {//在视频播放中，切换横竖屏幕
            View item = adapter.getChildAt(adapter.mPosition);
            if (item == null) return;
            VideoView video = item.findViewById(R.id.video);
            if (video == null) return;
            video.measure(newConfig.orientation);
        }

    }

    /**
     * Pages are built on demand from mData. Each page view is tagged with its Integer position, so
     * getChildAt and full() can find it among the pager's children. mPosition and mProgress are
     * shared with the activity's broadcast and lifecycle callbacks.
     */
    @SuppressWarnings("deprecation")
    private class MediaPagerAdapter extends PagerAdapter {

        private int mCount;
        private LayoutInflater inflater = LayoutInflater.from(PreviewMediaListActivity.this);

        /**
         * The count is fixed here, so later changes to mData's size are not seen by the pager.
         */
        MediaPagerAdapter(int count) {
            mCount = count;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the view is also its own key.
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            OpenDoc.Items items = mData.get(position);
            boolean isImage = FileUtils.isPreviewImage(items.name);
            boolean isVideo = FileUtils.isPreviewVideo(items.name);

            if (isImage) {//图片文件
                View child = inflater.inflate(R.layout.layout_preview_media_item_image, container, false);
                // The Integer tag is the only link from an attached view back to its mData
                // position.
                child.setTag(position);
                image(child, position);
                container.addView(child, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                return child;
            }

            if (isVideo) {//视频文件
                View child = inflater.inflate(R.layout.layout_preview_media_item_video, container, false);
                child.setTag(position);
                video(child, position);
                container.addView(child, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                return child;
            }
            return container;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only View keys are removed, matching what instantiateItem returns.
            if (object instanceof View) {
                View child = (View) object;
                container.removeView(child);
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every page rebuild on notifyDataSetChanged. complete() relies on
            // this to refresh pages other than the current one.
            return POSITION_NONE;
        }

        /**
         * Does a linear scan of attached children by position tag. Returns null when the page is
         * not attached, for example because it lies beyond the offscreen limit or is not laid out
         * yet.
         */
        View getChildAt(int position) {
            int count = mViewPager.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = mViewPager.getChildAt(i);
                if (child.getTag() instanceof Integer) {
                    Integer tag = (Integer) child.getTag();
                    if (tag == position) {
                        return child;
                    }
                }
            }
            return null;
        }

        /**
         * Takes one of three paths. A full local copy of a non-PSD file is decoded off the main
         * thread. Otherwise a cached preview is decoded at once, or the preview is downloaded with
         * the loader showing. The download button and progress bar are set up only on the preview
         * paths.
         */
        void image(View child, int position) {
            PhotoView image = child.findViewById(R.id.image);
            RelativeLayout download = child.findViewById(R.id.layout_download);
            View v_progress = child.findViewById(R.id.v_progress);
            TextView tv_size = child.findViewById(R.id.tv_size);
            RelativeLayout layout_load = child.findViewById(R.id.layout_load);

            image.setOnViewTapListener(mImageTapListener);
            image.setOnLongClickListener(mImageLongClickListener);
            // All three controls start hidden, and each path below shows only what applies to it.
            download.setOnClickListener(mImageDownloadClickListener);

            download.setVisibility(View.GONE);
            v_progress.setVisibility(View.GONE);
            layout_load.setVisibility(View.GONE);

            OpenDoc.Items items = mData.get(position);

            long fileId = items.id;
            long fileSize = items.size;
            String version = items.version;
            String code = items.code;

            String key = KeyUtils.toKey(fileId, version, code);
            // Reports whether the full file is already downloaded locally for this id, size,
            // version and code.
            boolean source = OpenDoc.isExistFile(fileId, fileSize, version, code, getApplicationContext());//本地文件是否存在

            // A PSD always takes the preview route, even when the full file is local.
            if (source && !isPSD(items.name)) {
                new OnImageTask(fileId, items.name, version, code, image).execute();
            } else {
                File file = Cache.preview(getApplicationContext(), fileId, version, code);
                if (file.exists()) {
                    // A cached preview is decoded synchronously on the main thread.
                    image.setImageBitmap(BitmapUtils.toBitmap(file));
                } else {
                    layout_load.setVisibility(View.VISIBLE);
                    image(fileId, version, code, file, image, layout_load);
                }
                fileSize = items.size;
                tv_size.setText(getString(R.string.doc_preview_original, FileUtils.formatSize(fileSize)));
                // Progress recorded by progress() while this page was not attached is redrawn
                // here. For example, a 300 px button with 250 of 1000 bytes gives a bar 75 px
                // wide.
                Long size = mProgress.get(key);
                if (size != null && size > 0) {
                    int width = download.getMeasuredWidth();
                    double scale = (double) size / fileSize;
                    ViewGroup.LayoutParams params = v_progress.getLayoutParams();
                    params.width = (int) (width * scale);
                    v_progress.setLayoutParams(params);
                    v_progress.setVisibility(View.VISIBLE);
                    // The button is disabled while a download for this key is running, so a second
                    // tap cannot queue it again.
                    download.setEnabled(false);
                }

                // A PSD never gets the button. Any other file gets it only with download rights
                // and a non-zero size, and it follows the title's visibility so it stays in step
                // with full().
                if (isPSD(items.name)) {
                    download.setVisibility(View.GONE);
                } else if (UIHelper.isDownloadRights(items.rights) && fileSize > 0) {
                    download.setVisibility(layout_title.getVisibility());
                }
            }
        }

        /**
         * Also called again from onError and onCompletion to reset the page. Each of the four
         * listeners is bound to this page view and position.
         */
        void video(View child, int position) {
            child.setOnClickListener(mVideoClickListener);
            VideoView videoView = child.findViewById(R.id.video);
            RelativeLayout layout_load = child.findViewById(R.id.layout_load);

            videoView.setMediaController(new VideoView.MediaController(PreviewMediaListActivity.this));
            videoView.setOnErrorListener(new OnVideoListener(child, position));
            videoView.setOnCompletionListener(new OnVideoListener(child, position));
            videoView.setOnPreparedListener(new OnVideoListener(child, position));
            videoView.setOnInfoListener(new OnVideoListener(child, position));

            OpenDoc.Items items = mData.get(position);
            File first = Cache.preview(getApplicationContext(), items.id, items.version, items.code);
            // With a cached cover, the view is sized to the cover and drawn with it as background.
            // Otherwise the cover is extracted in the background.
            if (first.exists()) {//本地封面是否存在
                Bitmap bitmap = BitmapUtils.toBitmap(first);
                if (bitmap != null) {
                    videoView.measure(bitmap.getWidth(), bitmap.getHeight(), getResources().getConfiguration().orientation);
                    videoView.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            } else {
                new OnVideoTask(videoView, layout_load, first, items).execute();
            }
        }

        /**
         * Written by onPageSelected and read by the click, broadcast and lifecycle handlers to
         * find the current page.
         */
        volatile int mPosition;
        /**
         * Maps a KeyUtils key to the bytes downloaded so far. complete() removes the entry, and it
         * survives page rebuilds so image() can redraw the bar.
         */
        ConcurrentHashMap<String, Long> mProgress = new ConcurrentHashMap<>();

        /**
         * 选中页面
         */
        synchronized void onPageSelected(int position) {
            // The outgoing video is stopped before mPosition changes, because stopVideo finds its
            // view through mPosition.
            if (isVideo(mPosition)) {
                stopVideo();
            }

            mPosition = position;
            if (isVideo(mPosition)) {
                // The one-second delay means a page swiped past quickly never starts a stream,
                // since the next selection removes this callback.
                mHandler.postDelayed(mVideoStarting, 1000);
            }
        }

        boolean isVideo(int position) {//是否为视频
            return FileUtils.isVideoFile(mData.get(position).name);
        }

        boolean isPSD(String name) {//是否为PSD
            // The lowercase conversion makes the extension check case-insensitive, so "A.PSD" also
            // matches.
            return name.toLowerCase(Locale.getDefault()).endsWith(".psd");
        }

        boolean isTIFF(String name) {//是否为TIFF
            return name.toLowerCase(Locale.getDefault()).endsWith(".tiff") || name.toLowerCase(Locale.getDefault()).endsWith(".tif");
        }

        /**
         * The size is recorded before any view check, so a page that is not attached still shows
         * the progress once image() rebuilds it.
         */
        void progress(long size, long fileId, String version, String code) {
            String key = KeyUtils.toKey(fileId, version, code);
            mProgress.put(key, size);

            View item = getChildAt(adapter.mPosition);
            if (item == null) return;
            OpenDoc.Items items = mData.get(adapter.mPosition);
            // PSD pages never show the download bar.
            if (isPSD(items.name)) return;

            String value = KeyUtils.toKey(items.id, items.version, items.code);
            // Only the current page is drawn, and only when the broadcast key matches its item.
            // Other pages use the stored value later.
            if (key.equals(value)) {
                RelativeLayout download = item.findViewById(R.id.layout_download);
                if (download == null) return;
                View v_progress = item.findViewById(R.id.v_progress);

                int width = download.getMeasuredWidth();
                // The bar width is the measured button width times the downloaded fraction of
                // items.size.
                double scale = (double) size / items.size;
                ViewGroup.LayoutParams params = v_progress.getLayoutParams();
                params.width = (int) (width * scale);
                v_progress.setLayoutParams(params);
                v_progress.setVisibility(View.VISIBLE);

                download.setVisibility(View.VISIBLE);
                download.setEnabled(false);
            }
        }

        /**
         * When the finished file is the current page, image() rebuilds it and now finds the local
         * copy to decode. Otherwise every page rebuilds through notifyDataSetChanged.
         */
        void complete(long fileId, String version, String code) {
            String key = KeyUtils.toKey(fileId, version, code);
            mProgress.remove(key);
            View item = getChildAt(adapter.mPosition);
            if (item == null) return;
            OpenDoc.Items items = mData.get(adapter.mPosition);

            String value = KeyUtils.toKey(items.id, items.version, items.code);
            if (key.equals(value)) {
                image(item, adapter.mPosition);
            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * 停止播放
         */
        void stopVideo() {
            // The pending delayed start is cancelled first so a stopped video is not restarted.
            mHandler.removeCallbacks(mVideoStarting);
            View item = adapter.getChildAt(adapter.mPosition);
            if (item == null) return;
            VideoView video = item.findViewById(R.id.video);
            if (video == null) return;
            video.stopPlayback();
            VideoView.MediaController controller = video.getMediaController();
            // The controller is hidden as well so it does not stay on screen over the next page.
            if (controller != null && controller.isShowing()) {
                controller.hide();
            }
        }

        void pauseVideo() {
            View item = adapter.getChildAt(adapter.mPosition);
            if (item == null) return;
            VideoView video = item.findViewById(R.id.video);
            if (video == null) return;
            // Stores the current position for the next start, which seeks back to it.
            video.setSeekPosition();
            video.pause();
        }

        /**
         * Created on the thread that builds the adapter, the main thread in onCreate, so posted
         * runnables touch views on that thread.
         */
        Handler mHandler = new Handler();
        /**
         * Looks up the current page again when it runs, so it acts on whatever page mPosition
         * names at that time.
         */
        Runnable mVideoStarting = new Runnable() {//延迟播放启动
            @Override
            public void run() {
                View item = adapter.getChildAt(adapter.mPosition);
                if (item == null) return;
                VideoView video = item.findViewById(R.id.video);
                if (video != null && !video.isPlaying()) {

                    OpenDoc.Items items = mData.get(adapter.mPosition);
                    // Playback is skipped when no server connection exists for the item's code.
                    if (Servers.getConnect(items.code, getApplicationContext()) == null) return;

                    HashMap<String, String> headers = new HashMap<>();
                    String mi_cas = Retrofit.mi_cas(getApplicationContext());
                    // The session cookie from Retrofit.mi_cas is sent as a header when present,
                    // with the media request.
                    if (mi_cas != null) headers.put("Cookie", mi_cas);//cookie

                    Uri uri = Uri.parse(URL.media(items.code, getApplicationContext(), items.id));//地址
                    video.setVideoURI(uri, headers);
                    // Resumes from the position saved by pauseVideo, if that position is greater
                    // than 0.
                    if (video.getSeekPosition() > 0) {//如果之前有播放过，则直接跳到播放位置
                        video.seekTo(video.getSeekPosition());
                    }
                    video.start();

                    RelativeLayout layout_load = item.findViewById(R.id.layout_load);
                    if (layout_load != null) {
                        // The loader stays visible until onInfo reports buffering end or the first
                        // rendered frame while playing.
                        layout_load.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        PhotoView.OnViewTapListener mImageTapListener = new PhotoView.OnViewTapListener() {//点击
            @Override
            public void onViewTap(View view, float x, float y) {
                full();
            }
        };

        /**
         * Acts only with download rights. A PSD is handed to OpenDoc.openDoc and this screen
         * closes. Any other file is queued with IoService.download, and its progress returns
         * through the broadcasts handled in onReceive.
         */
        View.OnClickListener mImageDownloadClickListener = new View.OnClickListener() {//下载
            @Override
            public void onClick(View v) {
                OpenDoc.Items items = mData.get(adapter.mPosition);
                if (UIHelper.isDownloadRights(items.rights)) {
                    if (isPSD(items.name)) {
                        OpenDoc.openDoc(items.id, items.name, items.code, PreviewMediaListActivity.this);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    } else {
                        IoService.download(1, items.id, items.folderId, items.size, items.name, items.version, items.code, 0, null, getApplicationContext());
                    }
                }
            }
        };

        View.OnClickListener mVideoClickListener = new View.OnClickListener() {//点击
            @Override
            public void onClick(View view) {
                full();
            }
        };

        View.OnLongClickListener mImageLongClickListener = new View.OnLongClickListener() {//长按
            @Override
            public boolean onLongClick(View v) {
                OpenDoc.Items items = mData.get(adapter.mPosition);
                // Offers sharing only when rights is non-zero and UIHelper.onlyPreviewRights
                // rejects it. The full download is preferred, with the cached preview as fallback.
                // The event is consumed either way.
                if (items.rights != 0 && !UIHelper.onlyPreviewRights(items.rights)) {
                    long fileId = items.id;
                    String version = items.version;
                    String code = items.code;
                    File file = Cache.download(getApplicationContext(), fileId, version, code);
                    if (!file.exists()) {
                        file = Cache.preview(getApplicationContext(), fileId, version, code);
                    }
                    boolean shared = UIHelper.isShareToOn(getApplicationContext());
                    new ShareToDialog(file, items.name, PreviewMediaListActivity.this, shared).show();
                }
                return true;
            }
        };

        /**
         * Toggles the title, then updates each attached page's download button to match. Pages
         * without a layout_download view, such as video pages, are skipped.
         */
        void full() {//全屏
            int visibility = layout_title.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            layout_title.setVisibility(visibility);
            int count = mViewPager.getChildCount();
            for (int i = 0; i < count; i++) {
                View item = mViewPager.getChildAt(i);
                if (item == null) continue;
                RelativeLayout download = item.findViewById(R.id.layout_download);
                if (download == null) continue;
                if (!(item.getTag() instanceof Integer)) continue;
                int position = (Integer) item.getTag();
                OpenDoc.Items items = PreviewMediaListActivity.this.mData.get(position);
                boolean isExist = OpenDoc.isExistFile(items.id, items.size, items.version, items.code, getApplicationContext());
                boolean isPSD = isPSD(items.name);

                // The button follows the title only when the file is neither downloaded nor a PSD,
                // and is hidden otherwise.
                if (!isExist && !isPSD) {//不仅没有下载，而且也不是PSD文件
                    download.setVisibility(layout_title.getVisibility());
                } else {
                    download.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The preview is fetched with Retrofit into the cache file. The callback hides the loader
         * and decodes that file.
         */
        void image(long fileId, String version, String code, File file, PhotoView image, RelativeLayout load) {//下载预览图
            String url = URL.image(code, getApplicationContext(), fileId, version);
            OnDownloadCallback callback = new OnDownloadCallback(file, image, load);
            Retrofit.download(getApplicationContext(), url, callback).create(PreviewService.class).image(url).enqueue(callback);
        }

        /**
         * Extracts a video cover frame from the media URL off the main thread and caches it as a
         * JPEG at the preview path, so the next video() call finds it.
         */
        class OnVideoTask extends AsyncTask<Void, Void, Bitmap> {

            VideoView mVideo;
            RelativeLayout mLoad;
            File mFile;
            OpenDoc.Items mItem;

            OnVideoTask(VideoView video, RelativeLayout load, File file, OpenDoc.Items items) {
                mVideo = video;
                mLoad = load;
                mFile = file;
                mItem = items;
            }

            @Override
            protected void onPreExecute() {
                mLoad.setVisibility(View.VISIBLE);
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                String url = URL.media(mItem.code, getApplicationContext(), mItem.id);

                // One specific device model skips cover extraction, and the task returns null.
                if (Build.MANUFACTURER.equals("HUAWEI") && Build.MODEL.equals("ALP-AL00")) {//该机型不获取封面
                    return null;
                }

                Bitmap bitmap = BitmapUtils.toBitmap(url);
                if (bitmap != null) {
                    try {
                        FileOutputStream out = new FileOutputStream(mFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // The cover is applied only if playback has not started, so it cannot cover a
                // running video.
                if (result != null && !mVideo.isPlaying()) {
                    mVideo.measure(result.getWidth(), result.getHeight(), getResources().getConfiguration().orientation);
                    mVideo.setBackground(new BitmapDrawable(getResources(), result));
                    mLoad.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Decodes the fully downloaded file off the main thread, using the TIFF decoder for .tif
         * and .tiff names.
         */
        class OnImageTask extends AsyncTask<Void, Void, Bitmap> {

            long fileId;
            String name;
            String version;
            String code;
            PhotoView view;

            OnImageTask(long fileId, String name, String version, String code, PhotoView view) {
                this.fileId = fileId;
                this.name = name;
                this.version = version;
                this.code = code;
                this.view = view;
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                File file = Cache.download(getApplicationContext(), fileId, version, code);
                if (isTIFF(name)) {
                    return BitmapUtils.toTiffBitmap(file);
                } else {
                    return BitmapUtils.toBitmap(file);
                }
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A null result leaves the current image in place.
                if (view != null && result != null) {
                    view.setImageBitmap(result);
                }
            }
        }

        class OnDownloadCallback extends ProgressCallback {

            PhotoView mImage;
            RelativeLayout mLoad;

            OnDownloadCallback(File file, PhotoView image, RelativeLayout load) {
                // mFile, read in onResponse, is the target file passed to the ProgressCallback
                // constructor here.
                super(file, type.write);
                mImage = image;
                mLoad = load;
            }

            @Override
            protected void onProgress(long progress, long total) {
            }

            @Override
            protected void onFailure(int code) {
                // On failure only the loader is hidden, and the image stays empty.
                mLoad.setVisibility(View.GONE);
            }

            @Override
            protected void onResponse(String result) {
                mLoad.setVisibility(View.GONE);

                // The file is decoded only if it exists after the response.
                if (mFile.exists()) {
                    Bitmap bitmap = BitmapUtils.toBitmap(mFile);
                    mImage.setImageBitmap(bitmap);
                }
            }
        }

        //媒体文件播放监听。
        final class OnVideoListener implements MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

            /**
             * Identify the page to rebuild through video() after an error or completion.
             */
            View itemView;
            int itemPosition;

            OnVideoListener(View itemView, int itemPosition) {
                this.itemView = itemView;
                this.itemPosition = itemPosition;
            }

            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {//播放信息回调
                if (itemView == null) return false;
                RelativeLayout layout_load = itemView.findViewById(R.id.layout_load);
                if (layout_load == null) return false;
                VideoView video = itemView.findViewById(R.id.video);
                if (video == null) return false;

                // Buffering start shows the loader. On buffering end or the first rendered frame,
                // the cover background and loader are removed only while the player is actually
                // playing.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    layout_load.setVisibility(View.VISIBLE);
                } else if ((what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)) {
                    if (mediaPlayer.isPlaying()) {
                        video.setBackground(null);
                        layout_load.setVisibility(View.GONE);
                    }
                }
                return true;
            }

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {//加载完成
                VideoView video = itemView.findViewById(R.id.video);
                if (video != null) {
                    // The view is resized to the stream's real dimensions once they are known.
                    video.measure(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), getResources().getConfiguration().orientation);
                }
            }

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {//播放出错
                // The page is rebuilt to its cover state before the error dialog is shown.
                video(itemView, itemPosition);
                PositiveDialog dlg = new PositiveDialog(PreviewMediaListActivity.this);
                dlg.setMessage(R.string.dialog_msg_preview_error_video);
                dlg.show();
                return false;
            }

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {//播放完成
                // After playback ends the page is reset, and its listeners and cover are set up
                // again.
                video(itemView, itemPosition);
            }
        }
    }

}
