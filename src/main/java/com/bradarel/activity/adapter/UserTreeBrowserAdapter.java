/*
 * Keeps a flat list of tree rows for a RecyclerView, where indentation comes from each row's level
 * and the parent link from parentId. The make overloads turn UserTreeBizInfo records into Item
 * rows. They are synchronized and marked for worker threads, and their results are handed to one
 * of the notify methods, which replace or splice `data` and keep `count` equal to its size.
 * Expanding a group flips its state in onClick, and the notify(list, item) overload then swaps the
 * group's old descendants for a new child list right after it. A search snapshot in mSearch
 * supplies copies of children while searching. Checked state starts from the constructor's list,
 * is toggled by the row checkbox and is read back by getCheckedList.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UserTreeBrowserAdapter用于在RecyclerView中展示用户树形结构的适配器
 * 继承自RecyclerViewAdapter并使用ViewHolder模式来提高列表项的显示效率
 */
public class UserTreeBrowserAdapter extends RecyclerViewAdapter<UserTreeBrowserAdapter.ViewHolder> {

    // 布局填充器，用于将XML布局文件转换为View对象
    private final LayoutInflater inflater;
    // 数据源列表，存储树形结构的每个节点信息
    private final ArrayList<Item> data;
    // 搜索过滤后的数据列表
    private final ArrayList<Item> mSearch;
    // 上下文对象，用于访问应用资源和服务
    private final Context mContext;
    // 已选中的项目列表
    private final ArrayList<UserTreeBrowserAdapter.ItemChecked> mItemCheckedList;
    // RecyclerView中项目的总数
    private int count;

    //region 包装实体类
    /**
     * 表示用户树形结构中的一个节点项
     * 该类用于存储节点的所有相关信息，包括层级关系、类型、显示信息等
     */
    public static class Item {
        /**
         * 节点在树中的层级深度，0代表根节点
         */
        public int level;
        /**
         * 节点的唯一标识符
         */
        @Nullable
        public String id;
        /**
         * 父节点的唯一标识符，可以为空（表示根节点）
         */
        @Nullable
        public String parentId;
        /**
         * 标识该节点是否为分组节点（通常用于显示展开/折叠箭头）
         */
        public boolean group;
        /**
         * 标识该节点是否已展开
         */
        public boolean expanded;
        /**
         * 标识该节点是否被选中
         */
        public boolean checked;
        /**
         * 标识该节点是否可交互（是否启用）
         */
        public boolean enabled;
        /**
         * 节点的图标资源ID，用于显示节点的视觉标识
         */
        public int icon;
        /**
         * 节点显示的主要文本内容
         */
        public String itemName;
        /**
         * 节点的附加描述信息，可以为空
         */
        @Nullable
        public String description;
        /**
         * 关联的用户树业务信息，可以为空
         */
        @Nullable
        public UserTreeBizInfo info;
    }

    /**
     * 表示已被选中项目的数据模型
     * 包含项目的来源类型和ID信息，用于标识和查找特定的选中条目
     */
    public static class ItemChecked {
        /**
         * 项目的来源类型，用于分类或区分不同来源的数据
         */
        public int sourceType;
        /**
         * 项目的来源ID，用于唯一标识某个具体来源实例
         */
        public long sourceId;
    }

    /**
     * 表示每个列表项的 ViewHolder 类
     * 用于缓存 View 中的子控件，避免重复查找控件，提高列表滚动性能
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        // 缓存列表项中的核心 UI 控件
        private final LinearLayout layout_content;
        private final ImageView iv_icon;
        private final LinearLayout layout_content_name;
        private final TextView tv_name;
        private final TextView tv_description;
        private final ImageView iv_selected;
        private final View line;

        /**
         * Looks up each child view once per inflated row, so binding never searches the hierarchy
         * again; the icon view is the one with the id iv_head.
         */
        ViewHolder(View view) {
            super(view);
            // 通过 findViewById 查找并缓存布局中的控件
            layout_content = view.findViewById(R.id.layout_content);
            iv_icon = view.findViewById(R.id.iv_head);
            layout_content_name = view.findViewById(R.id.layout_content_name);
            tv_name = view.findViewById(R.id.tv_name);
            tv_description = view.findViewById(R.id.tv_description);
            iv_selected = view.findViewById(R.id.iv_selected);
            line = view.findViewById(R.id.line);
        }
    }
    //endregion

    //region 更新数据
    public UserTreeBrowserAdapter(Context context, ArrayList<ItemChecked> list) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<>();
        mSearch = new ArrayList<>();
        count = 0;
        // Takes a shallow copy of the list, so adding to or removing from the caller's list later
        // does not change preselection. A null list means nothing starts checked.
        mItemCheckedList = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Also empties the search snapshot, so isSearch returns false afterwards.
     */
    public void clear() {
        data.clear();
        mSearch.clear();
        count = 0;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces every row. `count` is updated before the refresh so getCount matches the new list.
     */
    public void notifyDataSetChanged(@NonNull ArrayList<Item> list) {
        data.clear();
        data.addAll(list);
        count = data.size();
        this.notifyDataSetChanged();
    }

    /**
     * Finds the parent row by both level and id, so the same id at another depth is not taken as
     * the parent.
     */
    public void notifyDataSetChanged(@NonNull ArrayList<Item> list, @NonNull Item item) {
        int position = -1;
        int size = data.size();
        for (int i = 0; i < size; i++) {
            Item source = data.get(i);
            if (source.level != item.level || !source.id.equals(item.id)) continue;
            position = i;
            break;
        }
        // If the parent is not currently shown, the new children are dropped and nothing is
        // refreshed.
        if (position == -1) return;

        // Collects every descendant of the parent, including those nested under subgroups, and
        // removes them so a repeated expand does not leave duplicates behind.
        ArrayList<Item> items = new ArrayList<>();
        loadChildItems(item, data, items);
        data.removeAll(items);

        // The children go directly after the parent. For example, with the parent at index 2 and
        // its old children at 3 and 4 removed, the new list starts at index 3.
        position++;
        data.addAll(position, list);
        count = data.size();
        this.notifyDataSetChanged();
    }

    /**
     * Builds the search snapshot from collapsed copies, with groups forced to the closed icon. The
     * visible rows are the passed items themselves, not the copies, so expanding a visible row
     * never changes the snapshot.
     */
    public void notifyDataSearchChanged(@NonNull ArrayList<Item> list) {
        mSearch.clear();
        for (Item item : list) {
            Item search = new Item();
            search.level = item.level;
            search.id = item.id;
            search.parentId = item.parentId;
            search.group = item.group;
            search.expanded = false;  // 搜索副本默认未展开
            search.icon = item.group ? R.drawable.icon_group_un_expanded : item.icon;
            search.itemName = item.itemName;
            search.description = item.description;
            search.checked = item.checked;
            search.enabled = item.enabled;
            search.info = item.info;
            mSearch.add(search);
        }

        data.clear();
        data.addAll(list);
        count = data.size();
        this.notifyDataSetChanged();
    }

    /**
     * Removes only the descendants of the item, and the item row stays. This is the collapse
     * counterpart of notifyDataSetChanged(list, item).
     */
    public void notifyDataRemoveChanged(@NonNull Item item) {
        ArrayList<Item> list = new ArrayList<>();
        loadChildItems(item, data, list);
        data.removeAll(list);
        count = data.size();
        this.notifyDataSetChanged();
    }

    /**
     * Toggles the check flag on the row object in place and redraws the whole list.
     */
    public void checked(int position) {
        Item item = getItem(position);
        item.checked = !item.checked;
        data.set(position, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Item getItem(int position) {
        return data.get(position);
    }

    /**
     * Search mode is defined purely by the snapshot being non-empty; clear() is what leaves it.
     */
    public boolean isSearch() {
        return mSearch.size() > 0;
    }

    /**
     * Returns fresh copies of the snapshot rows whose parentId equals the item's id, only direct
     * children and in snapshot order. A null id yields an empty list. Because they are copies, the
     * caller can insert and expand them without altering the snapshot.
     */
    public ArrayList<Item> searchChildList(@NonNull Item item) {
        ArrayList<Item> list = new ArrayList<>();
        String parentId = item.id;
        if (parentId == null) return list;

        for (Item source : mSearch) {
            if (!parentId.equals(source.parentId)) continue;

            Item child = new Item();
            child.level = source.level;
            child.id = source.id;
            child.parentId = source.parentId;
            child.group = source.group;
            child.expanded = source.expanded;
            child.icon = source.icon;
            child.itemName = source.itemName;
            child.description = source.description;
            child.checked = source.checked;
            child.enabled = source.enabled;
            child.info = source.info;
            list.add(child);
        }
        return list;
    }

    /**
     * Works depth-first and recurses only into group rows, and each row is added after its own
     * descendants. For group A holding group B, which holds C, the result is [C, B].
     */
    private void loadChildItems(@NonNull Item node, @NonNull ArrayList<Item> items, @NonNull ArrayList<Item> list) {
        for (Item item : items) {
            if (item.parentId == null || !item.parentId.equals(node.id)) {
                continue;
            }
            if (item.group) {
                loadChildItems(item, items, list);
            }
            list.add(item);
        }
    }

    /**
     * Only flips the row's state and icon and redraws that single row. The result, true when the
     * row is now expanded, tells the caller whether to load and insert children or to remove them.
     */
    public boolean onClick(int position) {
        Item item = getItem(position);
        if (item.expanded) {  // 已展开
            item.expanded = false;  // 收起
            item.icon = R.drawable.icon_group_un_expanded;  // 分组关闭图标
            data.set(position, item);
            this.notifyItemChanged(position);
            return false;
        } else {  // 未展开
            item.expanded = true;  // 展开
            item.icon = R.drawable.icon_group_expanded;  // 分组展开图标
            data.set(position, item);
            this.notifyItemChanged(position);
            return true;
        }
    }
    //endregion

    //region 初始化出初始列表
    @WorkerThread
    public synchronized ArrayList<Item> initialize(@NonNull ArrayList<UserTreeBizInfo> list, boolean disabled, boolean queryByKeyword) {
        ArrayList<Item> items = new ArrayList<>();
        if (list.isEmpty()) return items;

        for (UserTreeBizInfo source : list) {
            Item item = make(source);
            item.enabled = !disabled && !queryByKeyword;
            items.add(item);
        }
        return items;
    }

    @NonNull
    @WorkerThread
    public synchronized Item make(@NonNull UserTreeBizInfo source) {
        Item item = new Item();
        item.level = 0;
        item.id = source.getItemId();
        item.parentId = source.getParentId();
        item.group = true;
        item.expanded = false;
        item.checked = false;
        item.enabled = true;
        item.icon = R.drawable.icon_group_un_expanded;
        item.itemName = source.getItemName();
        item.info = source;
        item.description = null;
        return item;
    }

    /**
     * 创建并返回一个配置好的列表项
     *
     * @param level 列表项的层级
     * @param source 用户树业务信息源数据
     * @param expanded 是否展开
     * @param disabled 是否禁用
     * @return 配置完成的 Item 对象
     */
    @NonNull
    @WorkerThread
    public synchronized Item make(int level, @NonNull UserTreeBizInfo source, boolean expanded, boolean disabled) {
        // 创建新的列表项实例
        Item item = new Item();
        // 设置列表项的层级
        item.level = level;
        // 从源数据中获取并设置列表项的唯一标识符
        item.id = source.getItemId();
        // 从源数据中获取并设置父节点标识符
        item.parentId = source.getParentId();
        // 设置展开状态
        item.expanded = expanded;
        // 检查项目是否已选中
        item.checked = isChecked(source.getSourceType(), source.getSourceId());
        // 设置列表项的标题文本
        item.itemName = source.getItemName();
        // 将源数据对象附加到列表项，便于后续访问
        item.info = source;

        // 根据不同的源类型进行特定的数据绑定
        switch (source.getSourceType()) {
            // Account rows are leaves and stay enabled even when disabled is true, so the disabled
            // flag only locks group rows.
            case 3:  // 男性账户
            case 2: {  // 女性账户
                // 标记为非分组项
                item.group = false;
                // 设置启用状态为true
                item.enabled = true;
                // 根据账户类型设置相应的头像资源
                item.icon = getAccountAvatar(source.getSourceType(), source.getAccountType());
                // 不显示描述文本
                item.description = null;
                break;
            }
            // Any other source type is shown as a group. For type 1 or 5 it gets no count; for any
            // other type an account count of 12 shows as "(12)", and a count of 0 shows nothing.
            default: {  // 默认处理分组类型
                // 标记为分组项
                item.group = true;
                // 如果没有被禁用，则启用该项
                item.enabled = !disabled;
                // 根据展开状态设置相应的分组头像
                item.icon = item.expanded ? R.drawable.icon_group_expanded : R.drawable.icon_group_un_expanded;
                // 类型1和5不显示描述
                if (source.getSourceType() == 1 || source.getSourceType() == 5) {
                    item.description = null;
                }
                // 其他类型则显示相应数量
                else {
                    // 当账户数量不为0时显示括号包围的数字，否则不显示描述
                    item.description = source.getAccountNum() != 0 ? "(" + source.getAccountNum() + ")" : null;
                }
            }
        }
        // 返回配置完成的列表项
        return item;
    }

    /**
     * 批量创建列表项
     *
     * @param items 源数据列表
     * @param parent 父级列表项
     * @param disabled 是否禁用状态
     * @return 配置完成的列表项集合
     */
    @NonNull
    @WorkerThread
    public synchronized ArrayList<Item> make(@NonNull ArrayList<UserTreeBizInfo> items, @NonNull Item parent, boolean disabled) {
        // 创建结果列表用于存储转换后的列表项
        ArrayList<Item> list = new ArrayList<>();
        // 计算子项的层级（父级层级加一）
        int level = parent.level + 1;
        // 遍历所有源数据项
        for (UserTreeBizInfo source : items) {
            // 为每个源数据项创建对应的列表项（不展开）
            list.add(make(level, source, false, disabled));
        }
        // Every child is built collapsed at one level below the parent; for a parent at level 1,
        // each child gets level 2.
        return list;
    }

    /**
     * 将用户树业务信息列表转换为Item对象列表
     *
     * 该方法会遍历给定的用户树业务信息列表，计算每个项目的层级关系，
     * 并将其转换为Item对象。对于不同类型的用户，会进行特殊处理。
     *
     * @param list 包含用户树业务信息的列表
     * @param disabled 是否禁用分组项
     * @return 转换后的Item对象列表
     */
    @NonNull
    @WorkerThread
    public synchronized ArrayList<Item> make(@NonNull ArrayList<UserTreeBizInfo> list, boolean disabled) {
        // 创建结果列表
        ArrayList<Item> items = new ArrayList<>();
        // 创建映射表来跟踪每个项目的层级，用于构建树形结构
        HashMap<String, Integer> map = new HashMap<>();

        // 遍历输入列表中的每个用户树业务信息
        for (UserTreeBizInfo source : list) {
            // 获取项目在树中的层级
            // 如果父节点不存在于映射表中，则当前项目为顶层项目，层级为0
            // 否则层级为父节点层级加1
            Integer level = map.get(source.getParentId());
            // Levels depend on a parent record appearing earlier in the list than its children. A
            // record whose parent is unseen goes to level 0. For example, group G with no known
            // parent is 0, an account under G is 1, subgroup H under G is 1, and an account under
            // H is 2.
            if (level == null) {
                level = 0;
            } else {
                ++level;
            }
            // 判断当前项是否为组
            // 来源类型1、4、5被视为组
            boolean group = source.getSourceType() == 1 ||
                    source.getSourceType() == 4 ||
                    source.getSourceType() == 5;
            // 如果是组类型，将其添加到映射表中
            if (group) {
                // Only types 1, 4 and 5 are recorded as parents, so a child of a record of any
                // other type is placed at level 0.
                map.put(source.getItemId(), level);
            }
            // Rows built here start expanded, so groups show the open icon because the whole tree
            // is listed at once.
            boolean expanded = true;
            // 创建Item对象并添加到结果列表
            items.add(make(level, source, expanded, disabled));
        }
        return items;
    }
    //endregion

    @NonNull
    public ArrayList<Item> getDataList() {
        // Returns the live list, not a copy. Changes made through it bypass `count` and trigger no
        // refresh.
        return data;
    }

    @NonNull
    public ArrayList<UserTreeBizInfo> getCheckedList() {
        // Only rows currently in `data` are looked at, so checked rows under a collapsed group, or
        // rows already removed, are not returned.
        ArrayList<UserTreeBizInfo> list = new ArrayList<>();
        int size = data.size();
        for (int i = 0; i < size; i++) {
            Item item = data.get(i);
            if (item.checked) {
                list.add(item.info);
            }
        }
        return list;
    }

    //region 视图绑定
    private boolean isChecked(int sourceType, long sourceId) {
        // A linear scan where both source type and source id must match; an id that matches under
        // a different type does not count.
        for (ItemChecked checked : mItemCheckedList) {
            if (checked.sourceType == sourceType && checked.sourceId == sourceId) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
        // 调用 inflater 填充布局文件，生成对应的 View 对象
        View view = inflater.inflate(R.layout.layout_browser_user_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindView(@NonNull ViewHolder holder, final int position) {
        Item item = getItem(position);

        // An icon of 0 means no resource, so the image is cleared instead of keeping the icon a
        // recycled view showed before.
        if (item.icon != 0) {
            holder.iv_icon.setImageResource(item.icon);
        } else {
            holder.iv_icon.setImageDrawable(null);
        }

        holder.tv_name.setText(item.itemName);

        // A null description hides the view entirely, and OnPreDrawListener is only added when it
        // is visible.
        holder.tv_description.setText(item.description);
        holder.tv_description.setVisibility(item.description != null ? View.VISIBLE : View.GONE);

        holder.iv_selected.setSelected(item.checked);  // 选中
        // The position tag is refreshed on every bind, so a recycled checkbox always points at its
        // current row when clicked.
        holder.iv_selected.setTag(position);
        holder.iv_selected.setOnClickListener(OnCheckBoxListener);
        // Disabled rows hide the checkbox, which also keeps them from being clicked.
        holder.iv_selected.setVisibility(item.enabled ? View.VISIBLE : View.GONE);

        // Root rows get a fixed 5dp content inset and a full-width divider. Deeper rows indent
        // both by 22dp per level, so level 2 is 44dp converted to pixels.
        if (item.level == 0) {
            ViewGroup.MarginLayoutParams content_layout_params = (ViewGroup.MarginLayoutParams) holder.layout_content.getLayoutParams();
            content_layout_params.setMargins(DimensionUtils.dp2px(5.0F, mContext), 0, 0, 0);
            holder.layout_content.setLayoutParams(content_layout_params);  // 内容布局

            ViewGroup.MarginLayoutParams line_layout_params = (ViewGroup.MarginLayoutParams) holder.line.getLayoutParams();
            line_layout_params.setMargins(0, 0, 0, 0);
            holder.line.setLayoutParams(line_layout_params);  // 分隔线
        } else {
            int margin = DimensionUtils.dp2px(22.0F, mContext) * item.level;
            ViewGroup.MarginLayoutParams content_layout_params = (ViewGroup.MarginLayoutParams) holder.layout_content.getLayoutParams();
            content_layout_params.setMargins(margin, 0, 0, 0);
            holder.layout_content.setLayoutParams(content_layout_params);  // 内容布局

            ViewGroup.MarginLayoutParams line_layout_params = (ViewGroup.MarginLayoutParams) holder.line.getLayoutParams();
            line_layout_params.setMargins(margin, 0, 0, 0);
            holder.line.setLayoutParams(line_layout_params);  // 分隔线
        }

        // Clears any width limit left on a recycled row, so only the listener below can narrow the
        // name again.
        holder.tv_name.setMaxWidth(Integer.MAX_VALUE);
        if (holder.tv_description.getVisibility() == View.VISIBLE) {
            // The listener runs before the next draw, once the name and description have been
            // measured.
            holder.layout_content_name.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener(holder));
        }
    }

    /**
     * {@link #OnCheckBoxListener}中标签的目标对象是position
     */
    private final View.OnClickListener OnCheckBoxListener = v -> {
        // Reads the position stored at bind time. The enabled check matches the rule that hides
        // the checkbox for disabled rows.
        int position = (int) v.getTag();
        // 只有启用状态，才能被点击
        if (getItem(position).enabled) {
            checked(position);
        }
    };

    /**
     * 根据性别类型和账户类型获取对应的账户图标资源ID
     *
     * @param genderType 来源类型（3为男性，2为女性）
     * @param type 账户类型
     * @return 对应图标资源的整型ID
     */
    private int getAccountAvatar(int genderType, int type) {
        // 根据是否为男性选择相应的头像资源
        if (genderType == 3) {
            // 男性用户根据账户类型设置相应的图标
            switch (type) {
                // Types 1, 2 and 4 have their own male icons, and any other account type falls to
                // the plain male icon.
                case 1: { // 管理员
                    return R.drawable.icon_male_manager_52;
                }
                case 2: { // 文档
                    return R.drawable.icon_male_document_52;
                }
                case 4: { // 账户
                    return R.drawable.icon_male_account_52;
                }
                default: { // 其他类型
                    return R.drawable.icon_male_52;
                }
            }
        } else if (genderType == 2) {
            // 女性用户根据账户类型设置相应的图标
            switch (type) {
                // Follows the same account-type mapping as the male branch, using the female
                // icons.
                case 1: { // 女性管理员
                    return R.drawable.icon_female_manager_52;
                }
                case 2: { // 女性文档
                    return R.drawable.icon_female_document_52;
                }
                case 4: { // 女性账户
                    return R.drawable.icon_female_account_52;
                }
                default: { // 女性其他类型
                    return R.drawable.icon_female_52;
                }
            }
        }
        // Reached only for a type other than 2 or 3, which make never passes, and it falls back to
        // the plain female icon.
        return R.drawable.icon_female_52;
    }
    //endregion

    //region 保证姓名显示完全的监听器
    private static class OnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        private final ViewHolder holder;

        OnPreDrawListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean onPreDraw() {
            // Removes itself first, so the measurement runs once per bind and does not pile up on
            // reused rows.
            holder.layout_content_name.getViewTreeObserver().removeOnPreDrawListener(this);

            int containerWidth = holder.layout_content_name.getMeasuredWidth();
            int nameWidth = holder.tv_name.getMeasuredWidth();
            String description = String.valueOf(holder.tv_description.getText());
            int descWidth = (int) holder.tv_description.getPaint().measureText(description);

            // The description's start margin counts one and a half times. For example, a margin of
            // 8 gives 12.
            int margin = ((LinearLayout.LayoutParams) holder.tv_description.getLayoutParams()).getMarginStart();
            int totalParentMargin = margin + (margin / 2);

            // When the name does not fit beside the description, the name is narrowed to the rest
            // of the space. With a container of 300, a description of 40 and 12 of margin, the
            // name is capped at 248, so the description stays visible.
            if (nameWidth + descWidth + totalParentMargin >= containerWidth) {
                holder.tv_name.setMaxWidth(containerWidth - descWidth - totalParentMargin);
            }
            // Returning false cancels this draw pass, so the row is laid out again with the new
            // limit before it appears.
            return false;
        }
    }
    //endregion
}
