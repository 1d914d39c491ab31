/*
 * Shows the cached images of one conversation as a swipeable full-screen pager that opens at the
 * image whose path came in the intent. onCreate reads the path and talk id, attaches an empty
 * SamplePagerAdapter and starts LoadTask on the thread pool. LoadTask reads the conversation's
 * journal in the background, keeps image entries whose cached file exists, sorts them and finds
 * the starting index. Its onPostExecute hands the list to the adapter, jumps to that index and
 * writes the "n/total" counter, which onPageSelected keeps current afterwards. A tap on a page
 * closes the screen with a slide-out animation; a long press opens a share dialog for the current
 * image.
 */
package com.bradarel.activity.message;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.StatusBar;
import com.bradarel.widget.HackyViewPager;
import com.bradarel.widget.PhotoView;
import com.bradarel.widget.ShareToDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChatImagesActivity extends ClouDocActivity implements
        View.OnClickListener,
        View.OnLongClickListener,
        ViewPager.OnPageChangeListener {

    final static String TAG = ChatImagesActivity.class.getName();

    public static final String DATA_PATH = "data_path";
    public static final String DATA_TALK_ID = "data_talkId";

    String mPath;
    long mTalkId;

    private RequestManager glide;
    private HackyViewPager mViewPager;
    private SamplePagerAdapter adapter;
    private TextView tv_page;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBar.edges(this);
        setContentView(R.layout.activity_chat_images);

        mViewPager = (HackyViewPager) findViewById(R.id.viewPager);
        // Keeps up to three pages on each side of the current one attached, so nearby images stay
        // loaded while swiping.
        mViewPager.setOffscreenPageLimit(3);
        tv_page = (TextView) findViewById(R.id.tv_page);
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
        glide = Glide.with(this);

        mPath = getIntent().getStringExtra(DATA_PATH);
        // A missing talk id falls back to 0.
        mTalkId = getIntent().getLongExtra(DATA_TALK_ID, 0L);

        adapter = new SamplePagerAdapter();
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(this);

        (new LoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Glide's shared in-memory cache when this screen closes.
        Glide.get(this).clearMemory();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
        } else if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
        }
    }

    @Override
    public void onClick(View view) {
        // Every page view forwards its tap here, so tapping anywhere on an image closes the viewer
        // with no enter animation and the slide-out exit.
        finish();
        overridePendingTransition(0, R.anim.slide_image_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like a tap so the same exit animation plays; returning true consumes the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.slide_image_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based, so the second of five pages (position 1) shows "2/5".
        String text = "" + (position + 1) + "/" + adapter.getCount();
        tv_page.setText(text);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public boolean onLongClick(View view) {
        boolean shareTo = UIHelper.isShareToOn(getApplicationContext());

        int position = mViewPager.getCurrentItem();
        // The pager index maps directly into adapter.items, because pages are built from that list
        // in the same order.
        Item item = adapter.items.get(position);
        (new ShareToDialog(item.file, item.fileName, this, shareTo)).show();
        return true;
    }


    /**
     * Pairs a cached file with the file name recorded in the journal; the name decides image type
     * and GIF handling and is passed to the share dialog.
     */
    final class Item {
        File file;
        String fileName;
    }

    final class LoadTask extends AsyncTask<Void, Void, ArrayList<Item>> {

        /**
         * Index of the image matching mPath; it stays 0 when nothing matches, so the pager then
         * opens on the first image.
         */
        int mPosition;

        @Override
        protected ArrayList<Item> doInBackground(Void... voids) {
            ArrayList<Item> items = new ArrayList<>();
            try {
                // The journal maps message id to file name for this conversation.
                LongSparseArray<String> array = Cache.journal(getApplicationContext(), mTalkId);
                int size = array.size();

                for (int i=0; i<size; i++) {
                    long msgId = array.keyAt(i);
                    String fileName = array.valueAt(i);
                    // An entry becomes a page only if its name is an image type and its cached
                    // file is present.
                    if (FileUtils.isImageFile(fileName)) {
                        File file = Cache.msg(getApplicationContext(), mTalkId, msgId);
                        if (file.exists()) {
                            Item item = new Item();
                            item.file = file;
                            item.fileName = fileName;
                            items.add(item);
                        }
                    }
                }

                // Orders images by their cache file names read as numbers, largest first: names
                // "17", "42", "5" end up as 42, 17, 5. A name that does not parse makes the
                // comparison return 0, treating the pair as equal.
                Collections.sort(items, new Comparator<Item>() {
                    @Override
                    public int compare(Item i1, Item i2) {
                        long n1, n2;
                        try {
                            n1 = Long.valueOf(i1.file.getName());
                            n2 = Long.valueOf(i2.file.getName());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return 0;
                        }

                        // Explicit comparisons are used rather than casting a long difference to
                        // int, which could overflow.
                        if (n2 < n1) return -1;
                        else if (n2 == n1) return 0;
                        else return 1;
                    }
                });

                for (int i=0; i<items.size(); i++) {
                    // The intent path must match File.getPath of the cache file exactly. If no
                    // path was passed, this call throws and the outer catch returns the sorted
                    // list with position 0.
                    if (mPath.equals(items.get(i).file.getPath())) {
                        mPosition = i;
                        break;
                    }
                }

                return items;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<Item> items) {
            // Runs on the main thread; set replaces the list and count, then notifies the pager.
            adapter.set(items);
            // Must follow set, since the index is only valid once the new count is known; false
            // jumps without a scroll animation.
            mViewPager.setCurrentItem(mPosition, false);
            // Written here directly because selecting the page that is already current does not
            // trigger onPageSelected, e.g. when the start index is 0.
            tv_page.setText((mPosition + 1) + "/" + items.size());
        }
    }


    /**
     * Builds one view per page on demand from items.
     */
    final class SamplePagerAdapter extends PagerAdapter {

        LayoutInflater inflater;
        /**
         * Cached page count, changed only through set, so getCount stays in step with items.
         */
        int mCount = 0;
        ArrayList<Item> items;

        public SamplePagerAdapter() {
            inflater = LayoutInflater.from(getApplicationContext());
            items = new ArrayList<>();
        }

        public void set(ArrayList<Item> items) {
            this.items = items;
            this.mCount = items.size();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            Item item = items.get(position);
            View contentview;
            // The extension check ignores case, so "A.GIF" also gets a plain image view; every
            // other image gets a PhotoView.
            if (item.fileName.toLowerCase().endsWith(".gif")) {
                AppCompatImageView img = new AppCompatImageView(getApplicationContext());
                // Page views forward tap and long press to the activity, which closes or shares
                // the current image.
                img.setOnClickListener(ChatImagesActivity.this);
                img.setOnLongClickListener(ChatImagesActivity.this);
                glide.load(item.file).into(img);
                container.addView(img, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
                contentview = img;
            } else {
                PhotoView photoView = new PhotoView(getApplicationContext());
                photoView.setOnClickListener(ChatImagesActivity.this);
                photoView.setOnLongClickListener(ChatImagesActivity.this);
                glide.load(item.file).into(photoView);
                container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
                contentview = photoView;
            }

            return contentview;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view instantiateItem returned, which is also the page key.
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so identity is the match.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so replacing the list
            // in set refreshes all views.
            return POSITION_NONE;
        }
    }
}
