/*
 * Lists the process templates a user can start, read from the server as a tree of categories and
 * fetched again on pull-to-refresh. The reply is flattened depth-first into Item rows that carry a
 * nesting level and a parent id. Only top-level rows are shown at first, and tapping a category
 * row expands or collapses it in place. Tapping a template opens ProcessNotLaunchActivity with
 * that template's id and closes this list. A file id from the Intent chooses between the with-file
 * and without-file template endpoints and is passed on to the next screen.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ProcessWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ProcessTemplateBiz;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;

public class ProcessTemplateActivity extends AppCompatActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = ProcessTemplateActivity.class.getName();
    /**
     * Intent key for the file id; a value above 0 selects the with-file endpoint and is forwarded
     * when a template is picked.
     */
    public static final String DATA_FILE_ID = "data_fileId";

    RefreshLayout mRefreshView;
    RecyclerView mRecyclerView;
    TemplateAdapter mAdapter;
    TextView tv_empty;

    /**
     * 0 when the extra is absent, which selects the endpoint for templates without a file.
     */
    long mFileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_template);
        findViewById(R.id.layout_back).setOnClickListener(this);
        mRefreshView = findViewById(R.id.refresh);
        mRecyclerView = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setText(R.string.process_template_empty);
        tv_empty.setVisibility(View.GONE);

        Intent data = getIntent();
        mFileId = data.getLongExtra(DATA_FILE_ID, 0);

        mRefreshView.setOnRefreshListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mAdapter = new TemplateAdapter(getApplicationContext());
        mAdapter.setOnItemListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // The first load uses the same path as a pull-to-refresh.
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // The server code comes from stored connection preferences, not from the Intent.
        String api = Preferences.Connect.code(getApplicationContext());
        ProcessWebService server = Retrofit.create(api, ProcessWebService.class, getApplicationContext());
        if (server == null) {
            // No callback will run on this path, so the spinner is stopped here.
            mRefreshView.setRefreshing(false);
            return;
        }
        // Both endpoints return the same category-tree format and share one callback.
        if (mFileId > 0) {
            /* 带文件流程 */
            server.getTemplateWithFileListByCategory().enqueue(new OnTemplateCallback());
        } else {
            /* 不带文件流程 */
            server.getTemplateListByCategory().enqueue(new OnTemplateCallback());
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        TemplateAdapter.Item item = mAdapter.getItem(position);
        // Category rows only toggle; template rows start a process.
        if (item.group) {
            mAdapter.onClick(position);
        } else {
            long templateId = item.id;
            Intent data = new Intent(getApplicationContext(), ProcessNotLaunchActivity.class);
            data.putExtra("data_from", 1);
            data.putExtra("data_templateId", templateId);
            // The file id is forwarded only when one was supplied, so the next screen sees no key
            // otherwise.
            if (mFileId > 0) {
                data.putExtra("data_fileId", mFileId);
            }
            startActivity(data);
            // Finishing means going back from the next screen skips this list.
            ProcessTemplateActivity.this.finish();
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // The long press is consumed and does nothing.
        return true;
    }

    private class TemplateAdapter extends RecyclerViewAdapter<TemplateAdapter.ViewHolder> {
        /**
         * mSource holds every flattened row; data holds only the rows on screen; count mirrors
         * data.size() after each change.
         */
        ArrayList<Item> mSource;
        ArrayList<Item> data;
        LayoutInflater inflater;
        Context mContext;
        int count;

        TemplateAdapter(Context context) {
            this.mContext = context;
            this.inflater = LayoutInflater.from(context);
            mSource = new ArrayList<>();
            data = new ArrayList<>();
        }

        /**
         * Starts with only level-0 rows visible; every row begins collapsed because both make
         * overloads set expanded to false.
         */
        void set(ArrayList<Item> list) {
            mSource.clear();
            mSource.addAll(list);
            data.clear();
            for (Item item : list) {
                if (item.level == 0) {
                    data.add(item);
                }
            }
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Recursive pre-order flattening: a row for the category (only if it has its own
         * templates), then each subcategory's subtree, then its templates. For example, a category
         * A with template T and subcategory B holding template U gives A, B, U, T.
         */
        void make(ProcessTemplateBiz.ProcessCategory category, ArrayList<Item> list, int level) {
            ArrayList<ProcessTemplateBiz.ProcessCategory> childCategoryList = category.getChildCategoryList();
            ArrayList<ProcessTemplateBiz.ProcessTemplate> templateList = category.getTemplateList();

            if (templateList != null && templateList.size() > 0) {
                list.add(this.make(category, level));
            }
            // Subcategories and templates sit one level below this category, so the root call at
            // -1 puts its direct children at 0.
            level++;
            if (childCategoryList != null) {
                for (ProcessTemplateBiz.ProcessCategory item : childCategoryList) {
                    make(item, list, level);
                }
            }
            if (templateList != null) {
                for (ProcessTemplateBiz.ProcessTemplate item : templateList) {
                    list.add(this.make(item, level));
                }
            }
        }

        /**
         * pid is the parent category id; onClick matches it against a category's id to find that
         * category's children.
         */
        Item make(ProcessTemplateBiz.ProcessCategory category, int level) {
            Item item = new Item();
            item.id = category.getCategoryId();
            item.pid = category.getCategoryPid();
            item.group = true;
            item.expanded = false;
            item.level = level;
            item.name = category.getCategoryName();
            item.description = null;
            return item;
        }

        Item make(ProcessTemplateBiz.ProcessTemplate template, int level) {
            Item item = new Item();
            item.id = template.getTemplateId();
            item.pid = template.getCategoryId();
            item.group = false;
            item.expanded = false;
            item.level = level;
            item.name = template.getTemplateName();
            // A template's description is its node count formatted through a string resource;
            // category rows have none.
            item.description = mContext.getString(R.string.process_template_node, template.getTemplateNodeNum());
            return item;
        }

        /**
         * Collapsing removes the following rows that are deeper than the tapped row, stopping at
         * the first row at the same or a shallower level. Expanding inserts, just below the row,
         * every mSource item whose pid equals its id, in mSource order. Example: [A(0), B(0)] with
         * children A1 and T1 expands to [A, A1, T1, B]; collapsing scans A1 and T1, stops at B,
         * and removes both.
         */
        public void onClick(int position) {
            Item selected = this.getItem(position);
            if (selected.expanded) {
                selected.expanded = false;
                ArrayList<Item> items = new ArrayList<>();
                for (int i = position + 1; i < this.count; i ++) {
                    Item item = data.get(i);
                    if (selected.level < item.level) {
                        items.add(item);
                    } else {
                        break;
                    }
                }
                data.set(position, selected);
                // Item does not override equals, so removeAll removes exactly these objects by
                // identity.
                data.removeAll(items);
                this.count = data.size();
                notifyDataSetChanged();
            } else {
                selected.expanded = true;
                ArrayList<Item> items = new ArrayList<>();
                for (Item item : mSource) {
                    if (selected.id == item.pid) {
                        items.add(item);
                    }
                }
                data.set(position, selected);
                if (items.size() > 0) {
                    data.addAll(position + 1, items);
                }
                this.count = data.size();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // Returns the cached count, which must be refreshed after every change to data.
            return count;
        }

        @Override
        public Item getItem(int position) {
            return data.get(position);
        }

        @Override
        public TemplateAdapter.ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_process_template_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(TemplateAdapter.ViewHolder holds, int position) {
            Item item = getItem(position);
            holds.tv_name.setText(item.name);
            holds.tv_node.setText(item.description);

            if (item.group) {
                int resId = item.expanded ? R.drawable.icon_group_expanded : R.drawable.icon_group_un_expanded;
                holds.iv_icon.setImageResource(resId);
                holds.iv_icon.setVisibility(View.VISIBLE);
                holds.iv_arrow.setVisibility(View.GONE);
                holds.tv_node.setVisibility(View.GONE);
            } else {
                holds.iv_icon.setVisibility(View.GONE);
                holds.iv_arrow.setVisibility(View.VISIBLE);
                holds.tv_node.setVisibility(View.VISIBLE);
            }
            // Indent per level: level 2 gives twice sp2px(25). The vertical line uses this value
            // alone.
            int level = item.level * DimensionUtils.sp2px(25, mContext);

            /* 竖线 */
            LinearLayout.LayoutParams line = (LinearLayout.LayoutParams) holds.line.getLayoutParams();
            line.setMargins(level, 0, 0, 0);
            holds.line.setLayoutParams(line);

            /* 内容 */
            if (!item.group) {
                // Template rows get extra padding past the line: sp2px(8) at level 0 and sp2px(2)
                // deeper, so a level-1 template sits at sp2px(25) + sp2px(2).
                level += item.level == 0 ? DimensionUtils.sp2px(8, mContext) : DimensionUtils.sp2px(2, mContext);
            }
            LinearLayout.LayoutParams content = (LinearLayout.LayoutParams) holds.layout_content.getLayoutParams();
            content.setMargins(level, 0, 0, 0);
            holds.layout_content.setLayoutParams(content);
        }

        class Item {
            long id;
            long pid;
            boolean group;
            boolean expanded;
            int level;
            String name;
            String description;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout_content;
            ImageView iv_icon;
            TextView tv_name;
            TextView tv_node;
            ImageView iv_arrow;
            View line;

            ViewHolder(View view) {
                super(view);
                layout_content = view.findViewById(R.id.layout_content);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_name = view.findViewById(R.id.tv_name);
                tv_node = view.findViewById(R.id.tv_node);
                iv_arrow = view.findViewById(R.id.iv_arrow);
                line = view.findViewById(R.id.line);
            }
        }
    }

    private class OnTemplateCallback extends StringCallback {
        @Override
        protected void onResponse(String body) {
            // The spinner stops before any check, so every exit path ends the refresh.
            mRefreshView.setRefreshing(false);
            if (!Json.check(body)) {
                onFailure();
                return;
            }
            ProcessTemplateBiz biz = Json.fromJson(body, ProcessTemplateBiz.class);
            // As in the other process calls, -1 marks success.
            if (biz.getResult() != -1) {
                onFailure();
                return;
            }
            ProcessTemplateBiz.ProcessCategory data = biz.getData();
            if (data == null) {
                onFailure();
                return;
            }
            ArrayList<TemplateAdapter.Item> list = new ArrayList<>();
            // Starting at -1 places the root's subcategories and templates at level 0, the level
            // that set() shows.
            mAdapter.make(data, list, -1);
            mAdapter.set(list);
            // A tree with no displayable rows is treated like a failure, so the empty text
            // appears.
            if (mAdapter.isEmpty()) {
                onFailure();
            }
        }

        @Override
        protected void onFailure() {
            mRefreshView.setRefreshing(false);
            // Failure keeps whatever rows were already shown and only shows the empty text.
            tv_empty.setVisibility(View.VISIBLE);
        }
    }


}
