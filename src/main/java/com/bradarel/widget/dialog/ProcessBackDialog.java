/*
 * Dialog for choosing the process node a task is sent back to. The constructor builds the choices
 * once: a fixed start entry, then the given nodes that come before the current node, ordered by
 * node index. It preselects the last choice. The inner adapter shows each choice with its users
 * and roles and marks the entry whose node id equals mChecked; a row tap changes mChecked and
 * redraws. Confirming passes mChecked and the current node id to the listener, then closes the
 * dialog.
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
import com.bradarel.model.biz.bpm.ProcessNodeBizInfo;
import com.bradarel.utils.DimensionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 流程节点退回
 */
public class ProcessBackDialog extends ClouDocDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Built in the constructor and not changed afterwards; it always holds at least the start
     * entry.
     */
    private ArrayList<ProcessNodeBizInfo> items = new ArrayList<>();
    private ListView    mListView;
    private ListAdapter adapter;
    private OnPositiveListener        mListener;
    /**
     * Starts as the last entry, which is the node just before the current one, or the start entry
     * when none come before it; since items is never empty, it is not null after construction.
     */
    private ProcessNodeBizInfo        mChecked;
    private long mNodeId;

    public ProcessBackDialog(Context context, ArrayList<ProcessNodeBizInfo> nodes, long nodeId) {
        super(context, R.style.DialogStyle);
        // A null list fails at once instead of reaching nodes().
        if (null == nodes) {
            throw new NullPointerException("list is null");
        }
        items.addAll(nodes(nodes, nodeId, context));
        mChecked = items.size() > 0 ? items.get(items.size() - 1) : null;
        mNodeId = nodeId;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Example: nodes with indexes 2, 0, 3, 1 and nodeId on the index-2 node give start, index 0,
     * index 1. The copy stops at the first node sharing the current index, so that node and all
     * later ones are dropped.
     */
    private ArrayList<ProcessNodeBizInfo> nodes(ArrayList<ProcessNodeBizInfo> nodes, long nodeId, Context context) {
        ArrayList<ProcessNodeBizInfo> items = new ArrayList<>();
        // Synthetic start entry with id 0 and index -1, always placed first.
        ProcessNodeBizInfo start = new ProcessNodeBizInfo();
        start.setNodeId(0L);
        start.setNodeName(context.getString(R.string.process_detail_back_start_node));
        start.setNodeIndex(-1);
        start.setNodeState(1);
        items.add(start);
        // Sorts the caller's list in place, ascending by node index; equal indexes keep their
        // relative order because Collections.sort is stable.
        Collections.sort(nodes, new Comparator<ProcessNodeBizInfo>() {
            @Override
            public int compare(ProcessNodeBizInfo o1, ProcessNodeBizInfo o2) {
                int o1Index = o1.getNodeIndex();
                int o2Index = o2.getNodeIndex();
                if (o1Index < o2Index) {
                    return -1;
                } else if (o1Index > o2Index) {
                    return 1;
                }
                return 0;
            }
        });
        // Stays -1 when nodeId matches no node; then only a node with index -1 stops the copy, and
        // otherwise every node is offered.
        int index = -1;
        for (int i = 0, size = nodes.size(); i < size; i++) {
            ProcessNodeBizInfo node = nodes.get(i);
            if (node.getNodeId() == nodeId) {
                index = node.getNodeIndex();
                break;
            }
        }
        // 获取当前节点之前的回退节点
        for (ProcessNodeBizInfo node : nodes) {
            if (node.getNodeIndex() == index) {
                break;
            }
            items.add(node);
        }
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.dialog_process_back, null);
        // noinspection ConstantConditions
        mListView = view.findViewById(R.id.list);

        view.findViewById(R.id.dialog_negative).setOnClickListener(this);
        view.findViewById(R.id.dialog_positive).setOnClickListener(this);

        // More than four entries get a fixed list height from DimensionUtils.sp2px(168), so the
        // list scrolls instead of growing the dialog; shorter lists keep the layout's own height.
        if (items.size() > 4) {
            int height = DimensionUtils.sp2px(168, getContext());
            mListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        }
        adapter = new ListAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        Window window = getWindow();
        if (window != null) {
            // noinspection ConstantConditions
            WindowManager.LayoutParams p = window.getAttributes();
            p.width = WindowManager.LayoutParams.WRAP_CONTENT;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(p);
        }
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Cancel closes without calling the listener.
        if (id == R.id.dialog_negative) {
            dismiss();
        } else if (id == R.id.dialog_positive) {
            if (null != mListener) {
                mListener.onPositive(mChecked, mNodeId);
            }
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the chosen node itself; notifyDataSetChanged redraws every row so that only the
        // new choice stays marked.
        mChecked = adapter.getItem(position);
        adapter.notifyDataSetChanged();
    }

    public void setOnPositiveListener(OnPositiveListener listener) {
        this.mListener = listener;
    }

    public interface OnPositiveListener {
        /**
         * 点击监听器
         *
         * @param node   退回节点
         * @param nodeId 当前节点id
         */
        void onPositive(ProcessNodeBizInfo node, long nodeId);
    }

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

        /**
         * Uses the list position as the row id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder kept in their tag, so the child views are looked
            // up only once per row view.
            ViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.dialog_process_back_item, parent, false);
                holder = new ViewHolder();
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ProcessNodeBizInfo node = getItem(position);
            holder.tv_name.setText(node.getNodeName());
            String users = makeText(node.getUserNameList(), node.getRoleNameList());
            if (null != users) {
                holder.tv_username.setText(users);
                holder.tv_username.setVisibility(View.VISIBLE);
            } else {
                holder.tv_username.setVisibility(View.GONE);
            }
            // Matches by node id, not by object, so any entry sharing the checked id is marked
            // too.
            if (null != mChecked && mChecked.getNodeId() == node.getNodeId()) {
                holder.imageView.setSelected(true);
            } else {
                holder.imageView.setSelected(false);
            }
            return convertView;
        }

        /**
         * Joins user names, then role names, with '、', drops the trailing separator and wraps the
         * result in parentheses. It returns null when both lists are null or empty, which hides
         * the line. Example: users A, B and role R give (A、B、R).
         */
        private String makeText(ArrayList<String> users, ArrayList<String> roles) {
            StringBuilder text = new StringBuilder();
            if (users != null) {
                for (String userName : users) {
                    text.append(userName).append("、");
                }
            }
            if (roles != null) {
                for (String roleName : roles) {
                    text.append(roleName).append("、");
                }
            }
            int length = text.length();
            if (length == 0) {
                return null;
            }
            text.deleteCharAt(length - 1);
            return "(" + text + ")";
        }

        private final class ViewHolder {
            TextView  tv_name;
            TextView  tv_username;
            ImageView imageView;
        }
    }
}
