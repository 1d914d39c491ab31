/*
 * Lets the user pick an earlier process node to send the process back to, then reports that
 * choice. The constructor builds the rows: a made-up start node, then the caller's nodes sorted by
 * index, cut off at the current node's index. The last row is preselected. A row tap moves the
 * single selection in `mChecked`, and the adapter redraws the check marks from it. The positive
 * button hands the selected node and the current node id to the optional listener, then closes the
 * dialog.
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
import com.bradarel.model.biz.bpm.ProcessNodeBizInfo;
import com.bradarel.utils.DimensionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class ProcessBackDialog extends LanguageDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Rows shown by the adapter, fixed once the constructor has run.
     */
    private ArrayList<ProcessNodeBizInfo> items = new ArrayList<>();
    /**
     * The single selected row, compared with each row by node id when the list is drawn.
     */
    private ProcessNodeBizInfo mChecked;

    private long mNodeId;

    private ListView mListView;
    private ListAdapter adapter;

    private OnPositiveListener mListener;

    public ProcessBackDialog(Context context, ArrayList<ProcessNodeBizInfo> list, long nodeId) {
        super(context, R.style.DialogStyle);
        Objects.requireNonNull(list, "list is null");
        items.addAll(nodes(list, nodeId, context));
        // `nodes` always adds the start node, so `items` is never empty here and the selection
        // starts non-null. It starts on the last row, which is the node just before the current
        // one.
        mChecked = items.size() > 0 ? items.get(items.size() - 1) : null;
        mNodeId = nodeId;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Builds the row list in three steps. First it adds a start node with id 0 and index -1. Then
     * it sorts the caller's list in place by node index. Last it copies the nodes in order until
     * one has the current node's index. Example: indices 0, 1, 2 with the current node at 2 give
     * start, 0, 1. If `nodeId` is not found, `index` stays -1 and every node is copied unless one
     * has index -1.
     */
    private ArrayList<ProcessNodeBizInfo> nodes(ArrayList<ProcessNodeBizInfo> list, long nodeId, Context context) {
        ArrayList<ProcessNodeBizInfo> nodes = new ArrayList<>();

        ProcessNodeBizInfo start = new ProcessNodeBizInfo();
        start.setNodeId(0L);
        start.setNodeName(context.getString(R.string.process_detail_back_start_node));
        start.setNodeIndex(-1);
        start.setNodeState(1);
        nodes.add(start);

        // Sorts the caller's list itself, so the caller sees the new order afterwards. Nodes with
        // equal indices compare as 0.
        Collections.sort(list, new Comparator<ProcessNodeBizInfo>() {
            @Override
            public int compare(ProcessNodeBizInfo o1, ProcessNodeBizInfo o2) {
                int index1 = o1.getNodeIndex();
                int index2 = o2.getNodeIndex();
                if (index1 < index2) return -1;
                return index1 > index2 ? 1 : 0;
            }
        });

        int index = -1;
        for (int i = 0, size = list.size(); i < size; i++) {
            ProcessNodeBizInfo node = list.get(i);
            if (node.getNodeId() == nodeId) {
                index = node.getNodeIndex();
                break;
            }
        }

        // Stops at the first node with the current node's index, so that node and every node
        // sorted after it are left out.
        for (ProcessNodeBizInfo node : list) {
            if (node.getNodeIndex() == index)
                break;

            nodes.add(node);
        }
        return nodes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = View.inflate(getContext(), R.layout.dialog_process_back, null);
        mListView = (ListView) v.findViewById(R.id.list);
        v.findViewById(R.id.dialog_negative).setOnClickListener(this);
        v.findViewById(R.id.dialog_positive).setOnClickListener(this);

        // With more than four rows the list gets a fixed height of 168, converted with `sp2px`, so
        // it scrolls. With four or fewer rows it keeps its layout height.
        if (items.size() > 4) { // 最多显示4条记录
            int height = DimensionUtils.sp2px(168, getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mListView.setLayoutParams(params);
        }

        adapter = new ListAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        // Lets the dialog window shrink to its content rather than the style's default size.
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
            // The listener is optional. The dialog closes whether or not one is set.
            if (mListener != null) mListener.onPositive(mChecked, mNodeId);
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Replaces any earlier choice, so only one row is selected. The refresh redraws every
        // row's check icon from `mChecked`.
        mChecked = adapter.getItem(position);
        adapter.notifyDataSetChanged();
    }

    public void setOnPositiveListener(OnPositiveListener listener) {
        mListener = listener;
    }

    public interface OnPositiveListener {
        void onPositive(ProcessNodeBizInfo info, long nodeId);
    }

    /**
     * Reads the outer `items` and `mChecked` directly, so it only needs a redraw after the
     * selection changes.
     */
    private final class ListAdapter extends BaseAdapter {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ProcessNodeBizInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Inflates a row only when there is no view to reuse, and keeps its child views in a
            // holder tag so reused rows skip `findViewById`.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_process_back_item, parent, false);

                vh = new ViewHolder();
                vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                vh.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
                vh.imageView = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            ProcessNodeBizInfo info = getItem(position);
            vh.tv_name.setText(info.getNodeName());

            // The user/role line is hidden when `makeText` finds no names.
            String username = makeText(info.getUserNameList(), info.getRoleNameList());
            if (username != null) {
                vh.tv_username.setText(username);
                vh.tv_username.setVisibility(View.VISIBLE);
            } else {
                vh.tv_username.setVisibility(View.GONE);
            }

            if (mChecked != null && mChecked.getNodeId() == info.getNodeId()) {
                vh.imageView.setSelected(true);
            } else {
                vh.imageView.setSelected(false);
            }
            return convertView;
        }

        /**
         * Joins the user names, then the role names, each followed by "、". It drops the last
         * separator and wraps the result in parentheses. Example: users [A, B] and roles [R] give
         * "(A、B、R)". It returns null when both lists are null or empty.
         */
        private String makeText(ArrayList<String> users, ArrayList<String> roles) {
            StringBuilder builder = new StringBuilder();
            if (users != null) {
                for (String item : users) {
                    builder.append(item).append("、");
                }
            }
            if (roles != null) {
                for (String item : roles) {
                    builder.append(item).append("、");
                }
            }

            int length = builder.length();
            if (length == 0) return null;

            builder.deleteCharAt(length - 1);
            return "(" + builder + ")";
        }

        private final class ViewHolder {
            TextView tv_name;
            TextView tv_username;
            ImageView imageView;
        }
    }
}
