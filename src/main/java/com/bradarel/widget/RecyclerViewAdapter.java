/*
 * Wraps a subclass's item list in a RecyclerView adapter that can put one fixed header holder
 * before the items and one fixed footer holder after them. When a header is set, adapter positions
 * are shifted down by one, so the subclass hooks (getCount, onItemViewType, onCreateView,
 * onBindView) work in item positions starting at 0. Binding stores each item row's item position
 * in its view tag. The shared click and long-click listeners read that tag back and pass it to the
 * registered OnItemListener. Header and footer holders are returned as they are and are never
 * bound.
 */
package com.bradarel.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {

    /**
     * Reserved view types: an onItemViewType result of -1024 or 1024 would be taken for the header
     * or footer instead of an item.
     */
    @SuppressWarnings("all")
    private static final int view_type_header = -1024;
    @SuppressWarnings("all")
    private static final int view_type_footer = 1024;

    private V mHeader;
    private V mFooter;
    private OnItemListener mListener;
    /**
     * Shared by every item row; views whose tag is not an Integer are ignored, so header and
     * footer never report clicks.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mListener == null)
                return;

            Object tag = v.getTag();
            if (tag instanceof Integer) {
                int position = (int) tag;
                mListener.onItemClick(v, position);
            }
        }
    };
    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            if (mListener == null)
                return false;

            Object tag = v.getTag();
            if (tag instanceof Integer) {
                int position = (int) tag;
                return mListener.onItemLongClick(v, position);
            }
            return false;
        }
    };

    /**
     * 设置条目监听器
     */
    public void setOnItemListener(OnItemListener listener) {
        mListener = listener;
    }

    /**
     * 当前适配器是否为空
     */
    public boolean isEmpty() {
        // Counts only the subclass's items, so a list with just a header and footer is still
        // empty.
        return getCount() == 0;
    }

    /**
     * 添加头部条目视图
     */
    protected void addHeader(@NonNull V holder) {
        // Only stores the holder; the adapter is not notified here, and onCreateViewHolder hands
        // back this same instance.
        mHeader = holder;
    }

    /**
     * 移除头部
     */
    protected void removeHeader() {
        mHeader = null;
    }

    /**
     * 获取头部
     */
    public V getHeader() {
        return mHeader;
    }

    /**
     * 添加尾部条目视图
     */
    protected void addFooter(@NonNull V holder) {
        mFooter = holder;
    }

    /**
     * 移除尾部
     */
    public void removeFooter() {
        mFooter = null;
    }

    /**
     * 获取条目数量
     */
    public abstract int getCount();

    /**
     * 获取条目内容
     */
    public abstract Object getItem(int position);

    @Override
    public long getItemId(int position) {
        // This is the adapter position, so with a header the id is one more than the item
        // position.
        return position;
    }

    /**
     * 获取真实位置
     */
    private int getPosition(int position) {
        // With a header, adapter position 3 maps to item position 2; without one, positions are
        // unchanged.
        return mHeader != null ? position - 1 : position;
    }

    @Override
    public int getItemCount() {

        // For example, 5 items plus a header and a footer give 7 rows.
        int size = getCount();
        if (mHeader != null) {
            size++;
        }
        if (mFooter != null) {
            size++;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {

        if (mHeader != null && position == 0) {
            return view_type_header;
        }
        // The footer is the last row: with 7 rows it sits at position 6.
        if (mFooter != null && position == (getItemCount() - 1)) {
            return view_type_footer;
        }
        return onItemViewType(getPosition(position));
    }

    protected int onItemViewType(int position) {
        // The base RecyclerView.Adapter returns 0 here, so every item shares one view type unless
        // a subclass overrides this.
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public V onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == view_type_header) {
            return mHeader;
        }
        if (viewType == view_type_footer) {
            return mFooter;
        }
        return onCreateView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull V holder, int position) {

        // The view type is worked out again here so the prebuilt header and footer holders are
        // skipped before their tags or listeners are touched.
        int viewType = getItemViewType(position);
        if (viewType == view_type_header || viewType == view_type_footer) {
            return;
        }
        // Set on every bind because holders are recycled; the listeners above rely on this tag
        // holding the current item position.
        holder.itemView.setTag(getPosition(position));
        holder.itemView.setOnClickListener(onClickListener);
        holder.itemView.setOnLongClickListener(onLongClickListener);
        onBindView(holder, getPosition(position));
    }

    /**
     * 创建视图
     */
    public abstract V onCreateView(ViewGroup parent, int viewType);

    /**
     * 绑定视图
     */
    public abstract void onBindView(V holder, int position);

    /**
     * 条目监听器
     */
    public interface OnItemListener {

        /**
         * 条目被点击
         *
         * @param view     点击的条目视图
         * @param position 条目的位置
         */
        void onItemClick(@NonNull View view, int position);

        /**
         * 条目被长按
         *
         * @param view     点击的条目视图
         * @param position 条目的位置
         */
        boolean onItemLongClick(@NonNull View view, int position);
    }
}
