/*
 * A vertical eight-column grid of face icons, built from a fixed list, that reports the tapped
 * entry to a listener. All constructors end in init, which sizes the cells from the screen width,
 * creates the adapter and registers this view as its item listener. The adapter fills itself from
 * make once, and each click comes back through onItemClick, which looks up the entry by position
 * and hands it on. Showing and hiding the grid also play a slide animation.
 */
package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.utils.AnimationUtils;

import java.util.ArrayList;

/**
 * 表情。
 */
@SuppressWarnings("unused")
public class FaceRecyclerView extends RecyclerView implements RecyclerViewAdapter.OnItemListener {
    // 屏幕每行列数。
    private int spanCount = 8;
    /**
     * Created once in init; its list and count never change afterwards.
     */
    private Adapter adapter;
    private OnItemClickListener mListener;
    /**
     * Side length in pixels of every square cell, fixed in init from the screen width.
     */
    private int width;

    public FaceRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FaceRecyclerView(Context context) {
        this(context, null);
    }

    public FaceRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    private void init() {
        // spanCount is already 8 here because field initializers run before the constructor body;
        // a 1080 px wide screen gives 135 px cells, and the integer division drops any remainder.
        width = getResources().getDisplayMetrics().widthPixels / spanCount;
        adapter = new Adapter();
        adapter.setOnItemListener(this);
        GridLayoutManager manager = new GridLayoutManager(getContext(), spanCount);
        manager.setOrientation(RecyclerView.VERTICAL);
        setLayoutManager(manager);
        setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The listener gets the whole Item, so it receives both the icon resource and the text
        // value for that cell.
        Item item = adapter.getItem(position);
        if (null != mListener) {
            mListener.onItemClick(item);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Returning early on an unchanged value keeps repeated calls from restarting the
        // animation.
        if (visibility == getVisibility()) {
            return;
        }
        // Only VISIBLE and GONE animate; INVISIBLE changes the state without any animation.
        if (visibility == VISIBLE) {
            startAnimation(AnimationUtils.moveToViewBottomLocation());
        } else if (visibility == GONE) {
            startAnimation(AnimationUtils.moveToViewBottom());
        }
        super.setVisibility(visibility);
    }

    public interface OnItemClickListener {
        void onItemClick(Item item);
    }


    /**
     * Builds the 34 entries in display order, each pairing an icon with its text; at 8 per row
     * that is four full rows and a fifth row of two.
     */
    ArrayList<Item> make() {
        ArrayList<Item> item = new ArrayList<>();
        item.add(new Item(R.drawable.f_mt, "</face:mt>"));
        item.add(new Item(R.drawable.f_hc, "</face:hc>"));
        item.add(new Item(R.drawable.f_sq, "</face:sq>"));
        item.add(new Item(R.drawable.f_lh, "</face:lh>"));
        item.add(new Item(R.drawable.f_kh, "</face:kh>"));
        item.add(new Item(R.drawable.f_fk, "</face:fk>"));
        item.add(new Item(R.drawable.f_kq, "</face:kq>"));
        item.add(new Item(R.drawable.f_dh, "</face:dh>"));

        item.add(new Item(R.drawable.f_bgx, "</face:bgx>"));
        item.add(new Item(R.drawable.f_jy, "</face:jy>"));
        item.add(new Item(R.drawable.f_ka, "</face:ka>"));
        item.add(new Item(R.drawable.f_mm, "</face:mm>"));
        item.add(new Item(R.drawable.f_xh, "</face:xh>"));
        item.add(new Item(R.drawable.f_zb, "</face:zb>"));
        item.add(new Item(R.drawable.f_qq, "</face:qq>"));
        item.add(new Item(R.drawable.f_jdl, "</face:jdl>"));

        item.add(new Item(R.drawable.f_dx, "</face:dx>"));
        item.add(new Item(R.drawable.f_bsh, "</face:bsh>"));
        item.add(new Item(R.drawable.f_qkj, "</face:qkj>"));
        item.add(new Item(R.drawable.f_tq, "</face:tq>"));
        item.add(new Item(R.drawable.f_sdz, "</face:sdz>"));
        item.add(new Item(R.drawable.f_bya, "</face:bya>"));
        item.add(new Item(R.drawable.f_hd, "</face:hd>"));
        item.add(new Item(R.drawable.f_fc, "</face:fc>"));

        item.add(new Item(R.drawable.f_sb, "</face:sb>"));
        item.add(new Item(R.drawable.f_wx, "</face:wx>"));
        item.add(new Item(R.drawable.f_cpp, "</face:cpp>"));
        item.add(new Item(R.drawable.f_yy, "</face:yy>"));
        item.add(new Item(R.drawable.f_jin, "</face:jin>"));
        item.add(new Item(R.drawable.f_bs, "</face:bs>"));
        item.add(new Item(R.drawable.f_hsq, "</face:hsq>"));
        item.add(new Item(R.drawable.f_zy, "</face:zy>"));

        item.add(new Item(R.drawable.f_ts, "</face:ts>"));
        // The last entry is the delete key, and its value is the plain word delete rather than a
        // face tag, which is what sets it apart from the face entries.
        item.add(new Item(R.drawable.f_del, "delete"));
        return item;
    }

    /**
     * Returning true reports every long press as handled, and nothing else happens on it.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        return true;
    }

    public class Adapter extends RecyclerViewAdapter<Adapter.ViewHolder> {
        ArrayList<Item> list = new ArrayList<>();
        int count;

        /**
         * Replaces the empty list from the field initializer; count is fixed here, so later
         * changes to list would not show in getCount.
         */
        Adapter() {
            list = make();
            count = list.size();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Item getItem(int position) {
            return list.get(position);
        }

        @Override
        public ViewHolder onCreateView(ViewGroup viewGroup, int viewType) {
            ImageView image = new ImageView(getContext());
            // Cells of width by width pixels match the eight-column span, and CENTER shows each
            // icon at its own size without scaling it.
            image.setLayoutParams(new ViewGroup.LayoutParams(width, width));
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setClickable(true);
            image.setBackgroundResource(R.drawable.translucent_30_state);
            return new ViewHolder(image);
        }

        @Override
        public void onBindView(final ViewHolder holder, int position) {
            ((ImageView) holder.itemView).setImageResource(getItem(position).resId);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    public class Item {
        public int resId;
        public String value;

        Item(int resId, String value) {
            this.resId = resId;
            this.value = value;
        }
    }
}
