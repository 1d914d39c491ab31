/*
 * Shows a list of approvers, users or roles, in a dialog and lets the user pick several before
 * confirming. The constructor copies the given items into its own list. The adapter draws that
 * list and marks each row whose item is in the selection list mChecked. Tapping a row or its
 * selection icon toggles the item in mChecked and redraws, so both paths share one selection. The
 * positive button passes the selection and the node id from the constructor to the listener set by
 * setOnPositiveListener, and is ignored while nothing is selected.
 */
package com.bradarel.widget.dialog;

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

/**
 * @desc : 审批人
 */

public class ProcessSignatureDialog extends ClouDocDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The dialog's own copy of the caller's items, filled once in the constructor; later changes
     * to the caller's list do not reach the dialog.
     */
    private ArrayList<Item> items = new ArrayList<>();
    /**
     * Selected items in tap order. Item does not override equals, so contains and remove compare
     * object identity: the same Item object listed twice is selected and cleared together.
     */
    private ArrayList<Item> mChecked = new ArrayList<>();

    private ListView mListView;
    private ListAdapter adapter;
    private OnPositiveListener mListener;
    private long mNodeId;

    /**
     * A null list fails at once with NullPointerException. An empty list is accepted and shows no
     * rows, and then confirming can never succeed.
     */
    public ProcessSignatureDialog(Context context, ArrayList<Item> items, long nodeId) {
        super(context, R.style.DialogStyle);

        if (items == null) {
            throw new NullPointerException("list is null");
        }

        this.items.addAll(items);
        mNodeId = nodeId;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(getContext(), R.layout.dialog_process_signature, null);
        mListView = view.findViewById(R.id.list);
        view.findViewById(R.id.dialog_negative).setOnClickListener(this);
        view.findViewById(R.id.dialog_positive).setOnClickListener(this);

        // With five or more items the list is fixed at 168sp tall and scrolls; with four or fewer
        // it keeps its layout height.
        if (items.size() > 4) {
            int height = DimensionUtils.sp2px(168f, getContext());
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mListView.setLayoutParams(params);
        }

        adapter = new ListAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative) {
            dismiss();
            return;
        }
        if (v.getId() == R.id.dialog_positive) {
            // Confirming with no selection is ignored and the dialog stays open.
            if (mChecked.isEmpty()) {
                return;
            }
            // The listener receives mChecked itself, not a copy, along with the node id given at
            // construction.
            if (mListener != null) {
                mListener.onPositive(mChecked, mNodeId);
            }
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row clicks and icon clicks (checkedBoxListener) run the same toggle: remove if present,
        // add otherwise, then redraw so getView refreshes each visible icon's selected state.
        Item item = adapter.getItem(position);

        if (mChecked.contains(item)) {
            mChecked.remove(item);
        } else {
            mChecked.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    private final class ListAdapter extends BaseAdapter {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        /**
         * One click handler shared by every row's selection icon; the row's position travels in
         * the icon's tag, set in getView.
         */
        View.OnClickListener checkedBoxListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the Integer boxed by setTag(position); it becomes a String and is
                // parsed back, e.g. tag 3 gives "3" and then 3.
                int position = Integer.valueOf(String.valueOf(v.getTag()));
                Item item = getItem(position);
                if (mChecked.contains(item)) {
                    mChecked.remove(item);
                } else {
                    mChecked.add(item);
                }
                notifyDataSetChanged();
            }
        };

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
            // Row recycling: a new row is inflated once and its two views are kept in a VH stored
            // as the row's tag; a recycled row reuses that VH.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_process_signature_item, parent, false);
                vh = new VH();
                vh.textView = convertView.findViewById(R.id.tv_name);
                vh.imageView = convertView.findViewById(R.id.iv_selected);
                convertView.setTag(vh);
            } else {
                vh = (VH) convertView.getTag();
            }

            Item item = getItem(position);
            vh.textView.setText(item.getName());
            // The selected state is set both ways on every bind, because a recycled row may still
            // show the previous item's state.
            if (mChecked.contains(item)) {
                vh.imageView.setSelected(true);
            } else {
                vh.imageView.setSelected(false);
            }
            // Rewritten on each bind so a recycled icon reports its current position, not the one
            // it first showed.
            vh.imageView.setTag(position);
            vh.imageView.setOnClickListener(checkedBoxListener);
            return convertView;
        }

        class VH {
            TextView textView;
            ImageView imageView;
        }
    }

    public void setOnPositiveListener(OnPositiveListener listener) {
        mListener = listener;
    }

    public interface OnPositiveListener {

        void onPositive(ArrayList<Item> items, long nodeId);
    }

    public static class Item {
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

        public enum TYPE {USER, ROLE}
    }
}
