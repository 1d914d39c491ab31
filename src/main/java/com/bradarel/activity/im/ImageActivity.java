/*
 * Full-screen image browser: onCreate reads the path to open and the ordered list of paths from
 * the launching intent, builds a pager whose pages are created on demand, and jumps to the page
 * whose path equals the one to open. Each page loads its file through one Glide request manager;
 * names ending in .gif get an AppCompatImageView and all others a PhotoView. Tapping a page or
 * pressing back finishes with a slide-out animation, a long press opens ImageMenuDialog for the
 * visible file, and every page selection rewrites the "current/total" counter.
 */
package com.bradarel.activity.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.utils.SystemStatusBarUtils;
import com.bradarel.widget.HackyViewPager;
import com.bradarel.widget.PhotoView;
import com.bradarel.widget.dialog.ImageMenuDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片查看器。
 */
public class ImageActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, ViewPager.OnPageChangeListener {

    /**
     * Intent extra keys: DATA_PATH carries the path to show first, DATA_LIST the full ordered list
     * of paths.
     */
    public static final String DATA_PATH = "data_path";
    public static final String DATA_LIST = "data_list";

    private TextView tv_page;
    private HackyViewPager mViewPager;

    private RequestManager mGlide;

    private SamplePagerAdapter mAdapter;
    private ArrayList<String> mDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemStatusBarUtils.edges(this, true);
        setContentView(R.layout.activity_im_images);

        mViewPager = findViewById(R.id.viewPager);
        // Keeps up to three pages on each side of the current one attached, so short swipes back
        // and forth do not recreate and reload them.
        mViewPager.setOffscreenPageLimit(3);

        tv_page = findViewById(R.id.tv_page);

        Intent intent = getIntent();
        String path = intent.getStringExtra(DATA_PATH);
        // Must be read before the adapter is built, because SamplePagerAdapter copies the list
        // size into mCount when constructed; the loop below dereferences both path and the list,
        // so both extras are expected.
        mDataList = intent.getStringArrayListExtra(DATA_LIST);

        mAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);
        // One request manager bound to this activity, shared by every page the adapter creates.
        mGlide = Glide.with(this);

        // Linear search for the first entry equal to path; with no match the pager stays on page
        // 0. Example: list [a, b, c] and path c select page 2, and the counter reads "3/3".
        for (int i = 0; i < mDataList.size(); i++) {
            if (path.equals(mDataList.get(i))) {
                // Jumping without animation to a page other than 0 fires onPageSelected, which
                // sets the counter text. On page 0 the counter is set after the loop.
                mViewPager.setCurrentItem(i, false);
                break;
            }
        }
        // Covers a match at index 0 as well as no match; the count check skips the counter for an
        // empty list.
        if (mViewPager.getCurrentItem() == 0 && mAdapter.getCount() > 0) {
            onPageSelected(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Glide's memory cache when the viewer closes, releasing the cached images of the
        // pages viewed.
        Glide.get(this).clearMemory();
    }

    /**
     * 点击图片返回。
     */
    @Override
    public void onClick(View v) {
        finish();
        // 0 means no enter animation for the screen below; slide_image_out plays as this one
        // leaves, and it must follow finish to apply.
        overridePendingTransition(0, R.anim.slide_image_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the default back transition from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.slide_image_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Converts the 0-based position to 1-based: position 0 of 5 pages shows "1/5".
        tv_page.setText((position + 1) + "/" + mAdapter.getCount());
    }

    /**
     * 长按图片，弹出图片菜单。
     */
    @Override
    public boolean onLongClick(View v) {
        // Uses the pager's current item rather than the pressed view; adapter positions equal list
        // indices, so it maps straight into mDataList.
        int position = mViewPager.getCurrentItem();
        String path = mDataList.get(position);
        File file = new File(path);
        new ImageMenuDialog(file, file.getName(), this).show();
        return true;
    }

    /**
     * ViewPager适配器
     */
    @SuppressWarnings("deprecation")
    private final class SamplePagerAdapter extends PagerAdapter {

        /**
         * Fixed at construction, so later changes to mDataList are not reflected in getCount.
         */
        private final int mCount = mDataList.size();

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells ViewPager that every page is stale on notifyDataSetChanged, so all attached
            // pages would be rebuilt.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @NonNull
        @Override
        public View instantiateItem(@NonNull ViewGroup container, int position) {
            String path = mDataList.get(position);
            File file = new File(path);

            View vImageView;
            // Case-insensitive suffix check: "Anim.GIF" takes the gif branch. Both branches
            // register the activity for click and long-click, so tap-to-close and the menu work on
            // either view type.
            if (file.getName().toLowerCase().endsWith(".gif")) {
                AppCompatImageView imageView = new AppCompatImageView(getApplicationContext());
                imageView.setOnClickListener(ImageActivity.this);
                imageView.setOnLongClickListener(ImageActivity.this);
                mGlide.load(file).into(imageView);
                vImageView = imageView;
            } else {
                PhotoView imageView = new PhotoView(getApplicationContext());
                imageView.setOnClickListener(ImageActivity.this);
                imageView.setOnLongClickListener(ImageActivity.this);
                mGlide.load(file).into(imageView);
                vImageView = imageView;
            }

            // The page fills the pager; the returned view is the key destroyItem later removes.
            container.addView(vImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return vImageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // object is the view returned by instantiateItem for this position.
            container.removeView((View) object);
        }
    }
}
