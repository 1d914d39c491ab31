/*
 * Lets the user pick any number of users or roles for a process node and reports the picks.
 * `mChecked` holds the selected `Item` objects. A row tap and a tap on the row's check icon both
 * toggle an item in or out of it, and the adapter redraws the icons from it. The positive button
 * does nothing while nothing is selected. Otherwise it passes the selection and node id to the
 * optional listener and closes the dialog.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

import java.util.ArrayList;
import java.util.Objects;

public class ProcessSignatureDialog extends LanguageDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * Filled with references taken from `items`. `Item` does not override `equals`, so `contains`
     * and `remove` match by object identity, not by id.
     */
    private ArrayList<Item> mChecked = new ArrayList<>();

    private long mNodeId;

    private ListView mListView;
    private ListAdapter adapter;

    private OnPositiveListener mListener;

    public ProcessSignatureDialog(Context context, ArrayList<Item> list, long nodeId) {
        super(context, R.style.DialogStyle);
        Objects.requireNonNull(list, "list is null");
        // Copies the references into the dialog's own list, so later adding or removing in the
        // caller's list does not change the rows.
        items.addAll(list);
        mNodeId = nodeId;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = View.inflate(getContext(), R.layout.dialog_process_signature, null);
        mListView = (ListView) v.findViewById(R.id.list);
        v.findViewById(R.id.dialog_negative).setOnClickListener(this);
        v.findViewById(R.id.dialog_positive).setOnClickListener(this);

        // More than four rows get a fixed height of 168, converted with `sp2px`, so the list
        // scrolls.
        if (items.size() > 4) { // 最多显示4条记录
            int height = DimensionUtils.sp2px(168, getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mListView.setLayoutParams(params);
        }

        adapter = new ListAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        setContentView(v);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative) {
            dismiss();
        } else if (v.getId() == R.id.dialog_positive) {
            if (mChecked.isEmpty()) return; // 未选中任何项时点击确定不做任何操作,不关闭对话框
            // The listener gets the dialog's own `mChecked` list, not a copy.
            if (mListener != null) mListener.onPositive(mChecked, mNodeId);
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles membership: a selected item is removed, an unselected one added. Then every row
        // redraws.
        Item item = adapter.getItem(position);
        if (mChecked.contains(item)) {
            mChecked.remove(item);
        } else {
            mChecked.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnPositiveListener(OnPositiveListener listener) {
        mListener = listener;
    }

    /**
     * A value holder for one selectable user or role. Two instances with the same id still count
     * as different selections.
     */
    public static class Item {

        public enum TYPE {USER, ROLE}
        private int id;
        private String name;
        private TYPE type;

        public Item(int id, String name, TYPE type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public TYPE getType() {
            return type;
        }

        public void setType(TYPE type) {
            this.type = type;
        }
    }

    public interface OnPositiveListener {
        void onPositive(ArrayList<Item> items, long nodeId);
    }

    private final class ListAdapter extends BaseAdapter {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH vh;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_process_signature_item, parent, false);

                vh = new VH();
                vh.textView = (TextView) convertView.findViewById(R.id.tv_name);
                vh.imageView = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(vh);
            } else {
                vh = (VH) convertView.getTag();
            }

            Item item = getItem(position);
            vh.textView.setText(item.getName());
            if (mChecked.contains(item)) {
                vh.imageView.setSelected(true);
            } else {
                vh.imageView.setSelected(false);
            }

            // Stores the row position on the icon so the shared `checkedBoxListener` can find the
            // item. The icon has its own click handler, so a tap on it toggles through that
            // listener rather than `onItemClick`.
            vh.imageView.setTag(position);
            vh.imageView.setOnClickListener(checkedBoxListener);
            return convertView;
        }

        class VH {
            TextView textView;
            ImageView imageView;
        }

        View.OnClickListener checkedBoxListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // The tag was set as an int. It goes through its string form back to an int, so 3
                // becomes "3" and then 3.
                int position = Integer.valueOf(String.valueOf(tag));
                Item item = getItem(position);
                if (mChecked.contains(item)) {
                    mChecked.remove(item);
                } else {
                    mChecked.add(item);
                }
                notifyDataSetChanged();
            }
        };
    }
}
