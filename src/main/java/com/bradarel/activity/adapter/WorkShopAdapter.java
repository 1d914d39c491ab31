/*
 * Shows a flat, indented list in a RecyclerView where group rows can be expanded and their child
 * rows are spliced in right after the parent. All rows live in one ArrayList of Item, and count is
 * reset to its size after every change so getCount stays in step. set replaces everything, add and
 * update insert children after a parent found by id, and remove and the collapse branch of
 * expanded drop a parent's direct children. Each of these then notifies the adapter. update only
 * refreshes children under a group already marked expanded, so expanded(position) has to run for
 * that row first.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

/**
 * tree
 */
public class WorkShopAdapter extends RecyclerViewAdapter<WorkShopAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Rows in display order; a parent's children follow it directly because add and update insert
     * them at the parent's index + 1.
     */
    private ArrayList<Item> data;
    /**
     * Cached size of data, reset from data.size() after each mutation; the loops below stop at
     * count.
     */
    private int count;

    // construction (initialize data)
    public WorkShopAdapter(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);

        // data default value
        this.data = new ArrayList<>();
        this.count = 0;
    }

    /**
     * set data.
     *
     */
    public void set(ArrayList<Item> list) {
        data.clear();
        data.addAll(list);
        count = data.size();

        notifyDataSetChanged();
    }

    /**
     * add data.
     *
     * @param node parent node.
     * @param list data.
     */
    public void add(Item node, ArrayList<Item> list) {
        // Matches on id alone, group or not; if no row has node.id the call does nothing and no
        // refresh is sent.
        int indexParent = -1;
        // find index.
        for (int i = 0; i < count; ++i) {
            Item item = data.get(i);
            if (item.id.equals(node.id)) {
                indexParent = i;
                break;
            }
        }
        if (indexParent == -1) {
                return;
        }
        // Inserting at indexParent + 1 keeps the children directly under their parent, e.g. with
        // the parent at 3, two children land at 4 and 5 and the old row 4 moves to 6.
        data.addAll(indexParent + 1, list);
        count = data.size();

        notifyDataSetChanged();
    }

    /**
     * remove data.
     *
     * @param node node.
     */
    public void remove(Item node) {
        // Only rows whose parentId equals node.id are collected, so one level goes away and
        // grandchildren stay. Collecting first and removing afterwards keeps the list unchanged
        // while the loop indexes into it.
        ArrayList<Item> list = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            Item item = data.get(i);
            if (item.parentId.equals(node.id)) {
                list.add(item);
            }
        }
        data.removeAll(list);
        list.clear();

        count = data.size();

        notifyDataSetChanged();
    }

    /**
     * group.
     *
     */
    private boolean group() {
        // Picks the mode for update: a list holding at least one group row is treated as a tree,
        // otherwise as a flat list.
        for (Item item : data) {
            if (item.group) {
                return true;
            }
        }
        return false;
    }

    /**
     * update data.
     *
     * @param id   parent id.
     * @param list data.
     */
    public synchronized void update(String id, ArrayList<TalkBizInfo> list) {
        // Tree mode: the new children replace the old ones under group id, but only when that
        // group is expanded; a collapsed or unknown group leaves the list untouched.
        if (group()) {
            int indexParent = index(id);
            if (indexParent == -1) {
                    return;
            }
            Item node = data.get(indexParent);
            if (node.expanded) {
                ArrayList<Item> temp = new ArrayList<>();
                int position = indexParent + 1;
                // Scans every row after the parent, not just the block next to it, and calls
                // id.equals so a null parentId does not throw.
                for (int i = position; i < count; ++i) {
                    Item item = data.get(i);
                    if (id.equals(item.parentId)) {
                        temp.add(item);
                    }
                }
                this.data.removeAll(temp);
                temp.clear();
                // The new children go right after the parent, in the place the removed ones held.
                this.data.addAll(position, make(node, list));
                count = data.size();
                notifyDataSetChanged();
            }
        } else {
            // Flat mode: the whole list is replaced by top-level rows built with a null root.
            data.clear();
            data.addAll(make(null, list));
            count = data.size();
            notifyDataSetChanged();
        }
    }

    /**
     * Turns each TalkBizInfo into a non-group leaf row whose id is the talk id as text and whose
     * parentId is the info's code, keeping the object in info. Returns a new list and leaves the
     * adapter's data alone.
     */
    public ArrayList<Item> make(Item root, ArrayList<TalkBizInfo> list) {
        ArrayList<Item> data = new ArrayList<>();
        for (TalkBizInfo v : list) {
            Item node = new Item();
            // Children sit one level below the root, so a child of a level 0 root is drawn
            // at level 1.
            node.level = root != null ? root.level + 1 : 0;
            node.id = String.valueOf(v.getTalkId());
            node.parentId = v.getCode();
            node.group = false;
            node.expanded = false;
            node.icon = R.drawable.icon_group_52;
            node.itemName = v.getTalkName();
            node.info = v;
            data.add(node);
        }
        return data;
    }

    /**
     * find index.
     *
     * @param id id.
     * @return if exist return index,else return -1.
     */
    public int index(String id) {
        // Only group rows can match, so a leaf with the same id is skipped; returns the first
        // match or -1.
        int index = -1;
        for (int i = 0; i < count; ++i) {
            Item item = data.get(i);
            if (item.group && item.id.equals(id)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * click expandable or collapse.
     *
     * @param position list item position.
     * @return true indicates exp operation and false indicates collapse operation.
     */
    public boolean expanded(int position) {
        // Collapsing flips the flag, swaps the icon, drops the direct children through remove and
        // redraws the whole list. Expanding only flips the flag and icon and redraws this one row;
        // children appear once add or update inserts them.
        Item node = getItem(position);
        if (node.expanded) {
            node.expanded = false;
            node.icon = R.drawable.icon_group_un_expanded;
            remove(node);
            data.set(position, node);
            count = data.size();
            notifyDataSetChanged();
            return false;
        } else {
            node.expanded = true;
            node.icon = R.drawable.icon_group_expanded;
            data.set(position, node);
            count = data.size();
            notifyItemChanged(position);
            return true;
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Item getItem(int position) {
        return data.get(position);
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_workshop_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        Item item = getItem(position);
        holder.iv_icon.setImageResource(item.icon);
        holder.tv_name.setText(item.itemName);

        // Top-level rows get a fixed 5dp content inset and no divider inset. Both branches cast to
        // LinearLayout.LayoutParams, so layout_content and line must sit inside a LinearLayout.
        if (item.level == 0) {
            // set margin left.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.layout_content.getLayoutParams();
            params.setMargins(DimensionUtils.dp2px(5, mContext), 0, 0, 0);
            holder.layout_content.setLayoutParams(params);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.line.getLayoutParams();
            params2.setMargins(0, 0, 0, 0);
            holder.line.setLayoutParams(params2);
        } else {
            // set margin left.
            int margin = DimensionUtils.dp2px(22, mContext) * item.level;
            // margin is 22dp per level, used for the content and the divider alike, e.g. level 2
            // gives 44dp in pixels.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.layout_content.getLayoutParams();
            params.setMargins(margin, 0, 0, 0);
            holder.layout_content.setLayoutParams(params);

            // set margin left.
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) holder.line.getLayoutParams();
            params2.setMargins(margin, 0, 0, 0);
            holder.line.setLayoutParams(params2);
        }
    }

    /**
     * list item.
     *
     */
    public static class Item {

        /**
         * Indent depth: 0 for top-level rows, and the parent's level + 1 for rows built by make.
         */
        public int level;
        /**
         * Unique identification
         */
        public String id;
        /**
         * parent unique identification<br/>
         * <p/>
         * parent id<br/>
         * code
         */
        public String parentId;

        /**
         * icon
         */
        public int icon;

        /**
         * Is it a group?
         */
        public boolean group;

        /**
         * Expanded
         */
        public boolean expanded;

        /**
         * item name
         */
        public String itemName;
        /**
         * Data information encapsulation
         */
        public Object info;
    }

    /**
     * Holds the row's icon, name, content container and divider views so onBindView can set them
     * without new lookups.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout layout_content;
        public ImageView iv_icon;
        public TextView tv_name;

        View line;

        ViewHolder(View itemView) {
            super(itemView);

            layout_content = itemView.findViewById(R.id.layout_content);
            iv_icon = itemView.findViewById(R.id.iv_head);
            tv_name = itemView.findViewById(R.id.tv_name);

            line = itemView.findViewById(R.id.line);
        }
    }
}
