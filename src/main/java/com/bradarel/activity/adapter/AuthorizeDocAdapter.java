/*
 * Adapts authorization entries for a RecyclerView: it merges the current node's own grants and
 * requests with those inherited from the parent into one list of display rows, each tagged with
 * one of six item types. One of the initialize overloads builds the rows. addHeader, openInherit,
 * closeInherit, removeChecked and update then reshape or edit that list in place, and
 * getAuthorizeBizList and getNormalAuthorizeBizList read the current-node entries back out.
 * getCount returns the cached count field rather than data.size(), so every method that changes
 * the list's length resets count afterwards. Edit mode shows a selection marker on each row and
 * works with the per-row checked flags.
 */
package com.bradarel.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.model.ShareRightsDataResult;
import com.bradarel.model.ShareRightsList;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Date;

/**
 * Rows hold references to the AuthorizeInfo objects that were passed in, not copies, so edits made
 * through update also show up in the stored source lists.
 */
public class AuthorizeDocAdapter extends RecyclerViewAdapter<AuthorizeDocAdapter.ViewHolder> {
    /**
     * 当前节点的授权列表
     */
    private final ArrayList<ShareRightsDataResult.AuthorizeInfo> mNormalAuthorizeList;
    /**
     * 从父级继承的授权列表
     */
    private final ArrayList<ShareRightsDataResult.AuthorizeInfo> mParentAuthorizeList;

    /**
     * 0.已授权可设置权限(实际权限), type_current_normal <br/>
     * 1.已授权可设置权限(删除继承)-(实际权限), type_current_normal_inherit <br/>
     * 2.申请可设置权限(已绑定-实际权限), type_current_apply <br/>
     * 3.申请可设置权限(已绑定-继承), type_current_apply_inherit <br/>
     * 4.已授权可设置权限(继承权限), type_parent_normal <br/>
     * 5.申请可设置权限(继承权限), type_parent_apply <br/>
     */
    private final ArrayList<ItemInfo> data;
    /**
     * This is the value getCount reports to the RecyclerView. It must equal data.size() after any
     * add or remove, or binding would read past the list or skip rows.
     */
    private int count;

    /**
     * When true, onBindView shows the selection marker on every row. It is toggled only through
     * setEdit, which also clears all checks.
     */
    private boolean mEdited;
    /**
     * Starts true and is set false only by the ShareRightsList overload of initialize. When false,
     * onBindView hides the layout that holds the item type and expiration.
     */
    private boolean mNewAuthorizeApi;

    private final Context mContext;
    private final LayoutInflater inflater;
    /**
     * Passed to the ActivityUtils group-rights lookups in toRightsString, so the same rights value
     * can get a different group label for a different code.
     */
    private final String mCode;
    /**
     * 当前登录用户ID，用于判断联系人是否由本人创建
     */
    private final int mUserId;

    /**
     * The adapter starts with no rows. One of the initialize overloads has to run before anything
     * is shown.
     */
    public AuthorizeDocAdapter(Context context, String code) {
        mContext = context;
        mCode = code;
        inflater = LayoutInflater.from(context);
        mNormalAuthorizeList = new ArrayList<>();
        mParentAuthorizeList = new ArrayList<>();
        data = new ArrayList<>();
        count = 0;
        mEdited = false;
        mNewAuthorizeApi = true;
        // Read once at construction. isDisabled compares contact creators against this ID, so a
        // later change of login is not reflected.
        mUserId = Preferences.Auth.getAccessUserId(context);
    }

    public boolean isEdited() {
        return mEdited;
    }

    /**
     * Returns true when at least one checked row is still a parent-only row (type_parent_normal or
     * type_parent_apply). Current rows that only match a parent grant (the _inherit types) do not
     * count.
     */
    public boolean isCheckedParentRights() {
        for (ItemInfo itemInfo : data) {
            if (itemInfo.checked && (itemInfo.itemType == ItemType.type_parent_normal || itemInfo.itemType == ItemType.type_parent_apply)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the whole data list rather than the first count rows. The two agree only while count
     * matches data.size().
     */
    public synchronized int getCheckedCount() {
        int index = 0;
        for (ItemInfo itemInfo : data) {
            if (itemInfo.checked) {
                index += 1;
            }
        }
        return index;
    }

    /**
     * Clears every checked flag whether edit mode is being switched on or off, so no selection
     * carries over between sessions.
     */
    public void setEdit(boolean edit) {
        for (int index = 0; index < count; index++) {
            ItemInfo itemInfo = data.get(index);
            itemInfo.checked = false;
            data.set(index, itemInfo);
        }
        mEdited = edit;
        notifyDataSetChanged();
    }

    /**
     * position indexes data directly. It must be within 0 to count - 1, or getItem throws.
     */
    public void checked(int position, boolean checked) {
        ItemInfo itemInfo = getItem(position);
        itemInfo.checked = checked;
        data.set(position, itemInfo);
        notifyItemChanged(position);
    }

    /**
     * Sets or clears the check on every row at once, as a select-all or deselect-all, and redraws
     * the whole list.
     */
    public void checked(boolean checked) {
        for (int index = 0; index < count; index++) {
            ItemInfo itemInfo = data.get(index);
            itemInfo.checked = checked;
            data.set(index, itemInfo);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    public void removeChecked() {
        ArrayList<ItemInfo> removeItemInfoList = new ArrayList<>();
        for (int index = 0; index < getCount(); index++) {
            ItemInfo itemInfo = data.get(index);
            if (!itemInfo.checked) {
                continue;
            }
            int targetType = itemInfo.authorizeInfo.targetType;
            long targetId = itemInfo.authorizeInfo.targetId;

            if (itemInfo.itemType == ItemType.type_current_normal_inherit) {
                // The replacement row is built from the parent's AuthorizeInfo, so edits made to
                // the current grant are dropped and the inherited rights show again.
                ShareRightsDataResult.AuthorizeInfo inherit = contains(mParentAuthorizeList, targetType, targetId);
                if (inherit == null) {
                    continue;
                }
                if (inherit.rightsType == 1) {
                    data.set(index, make(inherit, ItemType.type_parent_normal));
                }
                if (inherit.rightsType == 2) {
                    data.set(index, make(inherit, ItemType.type_parent_apply));
                }
            } else if (itemInfo.itemType == ItemType.type_current_apply_inherit) {
                ShareRightsDataResult.AuthorizeInfo inherit = contains(mParentAuthorizeList, targetType, targetId);
                if (inherit == null) {
                    continue;
                }
                if (inherit.rightsType == 1) {
                    data.set(index, make(inherit, ItemType.type_parent_normal));
                }
                if (inherit.rightsType == 2) {
                    data.set(index, make(inherit, ItemType.type_parent_apply));
                }
            } else {
                removeItemInfoList.add(itemInfo);
            }
        }
        // Removal is collected first and done after the loop so indexes stay valid while data.set
        // replaces rows. ItemInfo does not override equals, so removeAll matches rows by
        // reference.
        data.removeAll(removeItemInfoList);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * A null list keeps whatever was stored before, while a non-null list replaces it. Current
     * entries come first, in their list order, then parent entries that have no current entry for
     * the same target. For example, if a current entry has rightsType 1 and the parent list holds
     * the same targetType and targetId, with inherit true it becomes type_current_normal_inherit
     * and the parent entry adds no row of its own. Entries with a rightsType other than 1 or 2
     * produce no row.
     */
    public void initialize(ArrayList<ShareRightsDataResult.AuthorizeInfo> normalAuthorizeList, ArrayList<ShareRightsDataResult.AuthorizeInfo> parentAuthorizeList, boolean inherit) {
        /*本地数据设置*/
        if (normalAuthorizeList != null) {
            mNormalAuthorizeList.clear();
            mNormalAuthorizeList.addAll(normalAuthorizeList);
        }
        if (parentAuthorizeList != null) {
            mParentAuthorizeList.clear();
            mParentAuthorizeList.addAll(parentAuthorizeList);
        }
        /*生成显示数据（rightsType：1 授权，2 申请）*/
        ArrayList<ItemInfo> curData = new ArrayList<>();
        for (ShareRightsDataResult.AuthorizeInfo normalAuthorize : mNormalAuthorizeList) {
            int rightsType = normalAuthorize.rightsType;
            ShareRightsDataResult.AuthorizeInfo parentAuthorize = null;
            // With inherit false, parent entries are still stored in mParentAuthorizeList, so
            // openInherit can add them later without another initialize call.
            if (inherit) {
                parentAuthorize = contains(mParentAuthorizeList, normalAuthorize.targetType, normalAuthorize.targetId);
            }
            if (rightsType == 1) {
                if (parentAuthorize == null) {
                    curData.add(make(normalAuthorize, ItemType.type_current_normal));
                } else {
                    curData.add(make(normalAuthorize, ItemType.type_current_normal_inherit));
                }
            } else if (rightsType == 2) {
                if (parentAuthorize == null) {
                    curData.add(make(normalAuthorize, ItemType.type_current_apply));
                } else {
                    curData.add(make(normalAuthorize, ItemType.type_current_apply_inherit));
                }
            }
        }
        // This loop runs only when inherit is true, so parent-only rows appear only then.
        if (inherit) {
            for (ShareRightsDataResult.AuthorizeInfo parentAuthorize : mParentAuthorizeList) {
                int rightsType = parentAuthorize.rightsType;
                ShareRightsDataResult.AuthorizeInfo normalAuthorize = contains(mNormalAuthorizeList, parentAuthorize.targetType, parentAuthorize.targetId);
                if (normalAuthorize != null) {
                    continue;
                }
                if (rightsType == 1) {
                    curData.add(make(parentAuthorize, ItemType.type_parent_normal));
                } else if (rightsType == 2) {
                    curData.add(make(parentAuthorize, ItemType.type_parent_apply));
                }
            }
        }
        /*显示数据，处理是否继承*/
        data.clear();
        data.addAll(curData);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * For the older list format. normalAuthorizeList must be non-null, since it is iterated
     * directly. Each entry becomes a plain granted row (rightsType 1, expiration 0, which shows as
     * permanent). mNormalAuthorizeList and mParentAuthorizeList are left untouched, and
     * mNewAuthorizeApi stays false from here on.
     */
    public void initialize(ArrayList<ShareRightsList.AuthorizeInfo> normalAuthorizeList) {
        mNewAuthorizeApi = false;

        ArrayList<ItemInfo> curData = new ArrayList<>();
        for (ShareRightsList.AuthorizeInfo authorizeInfo : normalAuthorizeList) {
            ShareRightsDataResult.AuthorizeInfo normalAuthorize = new ShareRightsDataResult.AuthorizeInfo();
            normalAuthorize.targetType = authorizeInfo.targetType;
            normalAuthorize.targetId = authorizeInfo.targetId;
            normalAuthorize.targetName = authorizeInfo.targetName;
            normalAuthorize.account = "";
            normalAuthorize.shareRight = authorizeInfo.shareRight;
            normalAuthorize.restrict = authorizeInfo.restrict;
            normalAuthorize.rightsType = 1;
            normalAuthorize.expirationTime = 0;
            normalAuthorize.authorizationId = "";
            curData.add(make(normalAuthorize, ItemType.type_current_normal));
        }
        /*显示数据*/
        data.clear();
        data.addAll(curData);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Merges new grants into the list by target. A target with no row gets a new
     * type_current_normal row at the top. An existing current grant is left alone. An existing
     * current request keeps its row and gets a second, granted row at the top. A parent-only row
     * is replaced in place by a type_current_normal_inherit row built from the new grant.
     */
    public void addHeader(ArrayList<ShareRightsDataResult.AuthorizeInfo> normalAuthorizeList) {
        ArrayList<ItemInfo> headerData = new ArrayList<>();
        for (ShareRightsDataResult.AuthorizeInfo normalAuthorize : normalAuthorizeList) {

            int index = indexOf(data, normalAuthorize.targetType, normalAuthorize.targetId);
            if (index == -1) {
                headerData.add(make(normalAuthorize, ItemType.type_current_normal));
                continue;
            }
            ItemInfo itemInfo = data.get(index);
            if (itemInfo.itemType == ItemType.type_current_normal || itemInfo.itemType == ItemType.type_current_normal_inherit) {
                //已存在授权，不重复添加
            } else if (itemInfo.itemType == ItemType.type_current_apply || itemInfo.itemType == ItemType.type_current_apply_inherit) {
                headerData.add(make(normalAuthorize, ItemType.type_current_normal));
            } else if (itemInfo.itemType == ItemType.type_parent_normal || itemInfo.itemType == ItemType.type_parent_apply) {
                data.set(index, make(normalAuthorize, ItemType.type_current_normal_inherit));
            }
        }
        // New rows are prepended in the order they were passed, ahead of all existing rows.
        data.addAll(0, headerData);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Does nothing if no parent entries were stored. Each parent entry with no row for its target
     * is appended at the end as a parent-only row. A plain current row for the same target is
     * upgraded to its _inherit variant. Rows that already have an _inherit or parent type are left
     * as they are, so a second call adds no duplicates.
     */
    public void openInherit() {
        if (mParentAuthorizeList.isEmpty()) {
            return;
        }
        ArrayList<ItemInfo> addData = new ArrayList<>();
        for (ShareRightsDataResult.AuthorizeInfo parentAuthorize : mParentAuthorizeList) {
            int index = indexOf(data, parentAuthorize.targetType, parentAuthorize.targetId);
            if (index == -1) {
                if (parentAuthorize.rightsType == 1) {
                    addData.add(make(parentAuthorize, ItemType.type_parent_normal));
                } else if (parentAuthorize.rightsType == 2) {
                    addData.add(make(parentAuthorize, ItemType.type_parent_apply));
                }
                continue;
            }
            ItemInfo itemInfo = data.get(index);
            if (itemInfo.itemType == ItemType.type_current_normal) {
                itemInfo.itemType = ItemType.type_current_normal_inherit;
                itemInfo.itemTypeString = toItemTypeString(itemInfo.itemType);
                data.set(index, itemInfo);
            } else if (itemInfo.itemType == ItemType.type_current_apply) {
                itemInfo.itemType = ItemType.type_current_apply_inherit;
                itemInfo.itemTypeString = toItemTypeString(itemInfo.itemType);
                data.set(index, itemInfo);
            }
        }
        data.addAll(addData);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * Turns every row into a plain current row or drops it. _inherit rows become their plain
     * variants. A parent-only granted row is dropped unless applyInherit is true, in which case it
     * becomes type_current_normal. A parent-only request row is held back and dropped when
     * applyInherit is false.
     */
    public void closeInherit(boolean applyInherit) {
        ArrayList<ItemInfo> itemInfoList = new ArrayList<>();
        ArrayList<ItemInfo> parentAuthorizeList = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            if (itemInfo.itemType == ItemType.type_current_normal || itemInfo.itemType == ItemType.type_current_apply) {
                itemInfoList.add(itemInfo);
            } else if (itemInfo.itemType == ItemType.type_current_normal_inherit) {
                itemInfo.itemType = ItemType.type_current_normal;
                itemInfo.itemTypeString = toItemTypeString(itemInfo.itemType);
                itemInfoList.add(itemInfo);
            } else if (itemInfo.itemType == ItemType.type_current_apply_inherit) {
                itemInfo.itemType = ItemType.type_current_apply;
                itemInfo.itemTypeString = toItemTypeString(itemInfo.itemType);
                itemInfoList.add(itemInfo);
            } else if (itemInfo.itemType == ItemType.type_parent_normal) {
                if (!applyInherit) {
                    /*不应用继承时丢弃父级授权*/
                    continue;
                }
                itemInfo.itemType = ItemType.type_current_normal;
                itemInfo.itemTypeString = toItemTypeString(itemInfo.itemType);
                itemInfoList.add(itemInfo);
            } else if (itemInfo.itemType == ItemType.type_parent_apply) {
                parentAuthorizeList.add(itemInfo);
            }
        }

        // Held-back parent request rows become granted rows appended at the end, but only if no
        // type_current_normal row exists yet for the same target. For example, a parent request
        // for a target that already has a promoted parent grant adds nothing.
        if (applyInherit) {
            for (ItemInfo inherit : parentAuthorizeList) {
                int index = indexOf(itemInfoList, inherit.authorizeInfo.targetType, inherit.authorizeInfo.targetId, ItemType.type_current_normal);
                if (index == -1) {
                    inherit.itemType = ItemType.type_current_normal;
                    inherit.itemTypeString = toItemTypeString(inherit.itemType);
                    itemInfoList.add(inherit);
                }
            }
        }
        data.clear();
        data.addAll(itemInfoList);
        count = data.size();
        notifyDataSetChanged();
    }

    /**
     * index indexes data. The rights, restriction and expiration are written into the row's
     * existing AuthorizeInfo, so the same object held in the stored source lists changes too. Then
     * the display strings are rebuilt. An edited parent grant becomes a current grant. A parent
     * request keeps its type, and disabled is not recomputed here.
     */
    public void update(int index, int authority, int restriction, long duration) {
        ItemInfo itemInfo = getItem(index);
        ShareRightsDataResult.AuthorizeInfo authorizeInfo = itemInfo.authorizeInfo;
        authorizeInfo.shareRight = authority;
        authorizeInfo.restrict = restriction;
        authorizeInfo.expirationTime = duration;
        itemInfo.authorizeInfo = authorizeInfo;

        itemInfo.rights = authority;
        itemInfo.rightsString = toRightsString(authority);
        itemInfo.expiration = toExpirationTimeString(duration);
        if (itemInfo.itemType == ItemType.type_parent_normal) {
            itemInfo.itemType = ItemType.type_current_normal;
            itemInfo.itemTypeString = toItemTypeString(itemInfo.itemType);
        }
        data.set(index, itemInfo);
        notifyItemChanged(index);
    }

    /**
     * Collects the AuthorizeInfo of every row set on the current node, both grants and requests,
     * with or without a matching parent entry. Parent-only rows are skipped.
     */
    public ArrayList<ShareRightsDataResult.AuthorizeInfo> getAuthorizeBizList() {
        ArrayList<ShareRightsDataResult.AuthorizeInfo> authorizeInfoList = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            boolean isNormal = itemInfo.itemType == ItemType.type_current_normal;
            boolean isNormalI = itemInfo.itemType == ItemType.type_current_normal_inherit;
            boolean isApply = itemInfo.itemType == ItemType.type_current_apply;
            boolean isApplyI = itemInfo.itemType == ItemType.type_current_apply_inherit;
            if (!(isNormal || isNormalI || isApply || isApplyI)) {
                /*父级继承的权限*/
                continue;
            }
            authorizeInfoList.add(itemInfo.authorizeInfo);
        }
        return authorizeInfoList;
    }

    /**
     * Like getAuthorizeBizList, but keeps only granted rows (type_current_normal and
     * type_current_normal_inherit). Request rows are left out.
     */
    public ArrayList<ShareRightsDataResult.AuthorizeInfo> getNormalAuthorizeBizList() {
        ArrayList<ShareRightsDataResult.AuthorizeInfo> authorizeInfoList = new ArrayList<>();
        for (ItemInfo itemInfo : data) {
            boolean isNormal = itemInfo.itemType == ItemType.type_current_normal;
            boolean isNormalI = itemInfo.itemType == ItemType.type_current_normal_inherit;
            if (!(isNormal || isNormalI)) {
                /*非当前节点的授权权限*/
                continue;
            }
            authorizeInfoList.add(itemInfo.authorizeInfo);
        }
        return authorizeInfoList;
    }

    /**
     * Derives every display field from authorizeInfo and type. New rows always start unchecked.
     */
    private ItemInfo make(ShareRightsDataResult.AuthorizeInfo authorizeInfo, int type) {
        ItemInfo itemInfo = new ItemInfo();
        itemInfo.mResId = getTargetTypeRes(authorizeInfo.targetType);
        itemInfo.itemName = authorizeInfo.targetName;

        itemInfo.rights = authorizeInfo.shareRight;
        itemInfo.rightsString = toRightsString(itemInfo.rights);
        itemInfo.itemType = type;
        itemInfo.itemTypeString = toItemTypeString(type);
        itemInfo.expiration = toExpirationTimeString(authorizeInfo.expirationTime);
        itemInfo.checked = false;
        itemInfo.disabled = isDisabled(authorizeInfo, type);
        itemInfo.authorizeInfo = authorizeInfo;
        return itemInfo;
    }

    /**
     * @param type 授权类型
     * @return 0：不禁用，1：禁用，申请权限, 2：禁用，非本人创建的联系人
     */
    private int isDisabled(ShareRightsDataResult.AuthorizeInfo authorizeInfo, int type) {
        // Request types are checked first, so a request row is reported as type_apply even when
        // its target is a contact created by another user.
        boolean isApply = type == ItemType.type_current_apply;
        boolean isApplyI = type == ItemType.type_current_apply_inherit;
        boolean isParentApply = type == ItemType.type_parent_apply;

        if (isApply || isApplyI || isParentApply) {
            return DisabledType.type_apply;
        }
        int targetType = authorizeInfo.targetType;
        // With no contactInfo, creatorId falls back to 0. So a target of type 8 without contact
        // info is disabled unless mUserId is also 0.
        int creatorId = authorizeInfo.contactInfo != null ? authorizeInfo.contactInfo.creatorId : 0;
        if (targetType == 8 && creatorId != mUserId) {
            return DisabledType.type_contact;
        } else {
            return DisabledType.type_none;
        }
    }

    /**
     * Returns the first entry with the same targetType and targetId, or null if there is none.
     * Matching ignores rightsType, so a grant and a request for one target match each other.
     */
    private ShareRightsDataResult.AuthorizeInfo contains(ArrayList<ShareRightsDataResult.AuthorizeInfo> dataList, int targetType, long targetId) {
        for (ShareRightsDataResult.AuthorizeInfo authorizeInfo : dataList) {
            if (targetType != authorizeInfo.targetType) {
                continue;
            }
            if (targetId != authorizeInfo.targetId) {
                continue;
            }
            return authorizeInfo;
        }
        return null;
    }

    /**
     * Returns the position in dataList of the first row whose target matches, or -1. The result is
     * used directly as an index into data.
     */
    private int indexOf(ArrayList<ItemInfo> dataList, int targetType, long targetId) {
        if (isEmpty()) return -1;
        for (int i = 0; i < dataList.size(); i++) {
            ShareRightsDataResult.AuthorizeInfo authorizeInfo = dataList.get(i).authorizeInfo;
            if (targetType != authorizeInfo.targetType) {
                continue;
            }
            if (targetId != authorizeInfo.targetId) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Like the three-argument indexOf, but a row also has to have the given itemType to match.
     */
    private int indexOf(ArrayList<ItemInfo> dataList, int targetType, long targetId, int type) {
        if (isEmpty()) return -1;
        for (int i = 0; i < dataList.size(); i++) {
            ItemInfo itemInfo = dataList.get(i);
            ShareRightsDataResult.AuthorizeInfo authorizeInfo = itemInfo.authorizeInfo;
            if (type != itemInfo.itemType) {
                continue;
            }
            if (targetType != authorizeInfo.targetType) {
                continue;
            }
            if (targetId != authorizeInfo.targetId) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * A rights value of exactly 1 gets a single fixed label. Any other value is shown as a group
     * label, then " | ", then one label per set bit, each followed by "/". The group label is
     * picked by exact equality with each group mask in turn, with the single label as the
     * fallback.
     */
    private String toRightsString(int rights) {

        if (rights == 1) {
            return mContext.getString(R.string.rights_gone); // "无访问权限";
        }

        String display = mContext.getString(R.string.rights_display);
        String preview = mContext.getString(R.string.rights_preview);
        String print = mContext.getString(R.string.rights_print);
        String read = mContext.getString(R.string.rights_read);
        String move = mContext.getString(R.string.rights_move);
        String upload = mContext.getString(R.string.rights_upload);
        String modify = mContext.getString(R.string.rights_modify);
        String delete = mContext.getString(R.string.rights_delete);
        String external = mContext.getString(R.string.rights_external);
        String grant = mContext.getString(R.string.rights_grant);

        String groupRights = rights == ActivityUtils.getPreviewGroupRights() ? mContext.getString(R.string.rights_preview) :
                rights == ActivityUtils.getDownloadGroupRights(mCode, mContext) ? mContext.getString(R.string.rights_read) :
                        rights == ActivityUtils.getWriteGroupRights(mCode, mContext) ? mContext.getString(R.string.rights_write) :
                                rights == ActivityUtils.getShareGroupRights(mCode, mContext) ? mContext.getString(R.string.rights_full) :
                                        mContext.getString(R.string.rights_single);

        StringBuilder result = new StringBuilder();
        result.append(groupRights).append(" | ");
        // Labels follow this if-chain order, not bit order: for example, print (0x400) comes
        // before read (0x8), and move (0x20) comes before upload (0x10).
        if ((rights & 0x2) == 0x2) {
            result.append(display).append("/");
        }
        if ((rights & 0x4) == 0x4) {
            result.append(preview).append("/");
        }
        if ((rights & 0x400) == 0x400) {
            result.append(print).append("/");
        }
        if ((rights & 0x8) == 0x8) {
            result.append(read).append("/");
        }
        if ((rights & 0x20) == 0x20) {
            result.append(move).append("/");
        }
        if ((rights & 0x10) == 0x10) {
            result.append(upload).append("/");
        }
        if ((rights & 0x40) == 0x40) {
            result.append(modify).append("/");
        }
        if ((rights & 0x80) == 0x80) {
            result.append(delete).append("/");
        }
        if ((rights & 0x100) == 0x100) {
            result.append(external).append("/");
        }
        if ((rights & 0x200) == 0x200) {
            result.append(grant).append("/");
        }
        // Drops the last character, which is the trailing "/" when any bit matched. When none of
        // the listed bits is set, it is the space of " | " instead. For example, 0x6, if it equals
        // no group mask, becomes the single label, then " | ", then display/preview.
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }

    /**
     * The _inherit types share their labels with the plain types, so inheritance shows only
     * through the row's selected state in onBindView. An unknown type returns null.
     */
    private String toItemTypeString(int type) {
        String currNormal = mContext.getString(R.string.authorize_item_type_1);
        String parentNormal = mContext.getString(R.string.authorize_item_type_2);
        String currApply = mContext.getString(R.string.authorize_item_type_3);
        String parentApply = mContext.getString(R.string.authorize_item_type_4);

        if (type == ItemType.type_current_normal) {
            return currNormal;
        } else if (type == ItemType.type_current_normal_inherit) {
            return currNormal;
        } else if (type == ItemType.type_parent_normal) {
            return parentNormal;
        } else if (type == ItemType.type_current_apply) {
            return currApply;
        } else if (type == ItemType.type_current_apply_inherit) {
            return currApply;
        } else if (type == ItemType.type_parent_apply) {
            return parentApply;
        }
        return null;
    }

    /**
     * An expiration of 0 means permanent. Any other value is read as milliseconds since the epoch
     * and formatted by TimeUtils.formatYearDay. Both cases are wrapped in the same format string.
     */
    private String toExpirationTimeString(long expiration) {
        String permanent = mContext.getString(R.string.authorize_item_expiration_empty);
        String timeView = expiration != 0 ? TimeUtils.formatYearDay(new Date(expiration)) : permanent;
        return mContext.getString(R.string.authorize_item_expiration, timeView);
    }

    /**
     * Reports the cached count, not data.size(), which is why every method that changes the list's
     * length updates count.
     */
    @Override
    public int getCount() {
        return count;
    }

    @Override
    public ItemInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public ViewHolder onCreateView(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.layout_authorize_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindView(ViewHolder holder, int position) {
        // Rows of the two granted types get one type-label color, and all request and parent rows
        // get the other. Rows with an _inherit type mark the whole item view as selected.
        ItemInfo itemInfo = getItem(position);
        boolean isNormal = itemInfo.itemType == ItemType.type_current_normal || itemInfo.itemType == ItemType.type_current_normal_inherit;
        boolean selected = itemInfo.itemType == ItemType.type_current_normal_inherit || itemInfo.itemType == ItemType.type_current_apply_inherit;
        int color_type = isNormal ? DimensionUtils.color(mContext, R.color.color_ff727272) : DimensionUtils.color(mContext, R.color.color_ff1abc9c);
        boolean restriction = itemInfo.authorizeInfo.restrict == 1;
        // The name is shown in the darker color only when the row is not disabled. Both disabled
        // reasons use the same grey.
        int color_name = itemInfo.disabled == DisabledType.type_none ? DimensionUtils.color(mContext, R.color.color_ff333333) : DimensionUtils.color(mContext, R.color.color_ff727272);

        // Views are recycled, so the icon has to be cleared when a target type has no drawable.
        // Otherwise the previous row's icon would stay.
        if (itemInfo.mResId != 0) {
            holder.iv_icon.setImageResource(itemInfo.mResId);
        } else {
            holder.iv_icon.setImageDrawable(null);
        }
        holder.tv_name.setText(itemInfo.itemName);
        holder.tv_name.setTextColor(color_name);
        holder.tv_rights_restriction.setVisibility(restriction ? View.VISIBLE : View.GONE);
        holder.tv_rights_string.setText(itemInfo.rightsString);
        holder.tv_rights_type.setText(itemInfo.itemTypeString);
        holder.tv_rights_type.setTextColor(color_type);
        holder.tv_rights_expiration.setText(itemInfo.expiration);
        // Only the ShareRightsList overload of initialize turns mNewAuthorizeApi off, so only data
        // from that overload hides the type and expiration.
        holder.layout_rights_type_expiration.setVisibility(mNewAuthorizeApi ? View.VISIBLE : View.GONE);
        holder.iv_selected.setVisibility(mEdited ? View.VISIBLE : View.GONE);
        holder.iv_selected.setSelected(itemInfo.checked);
        holder.itemView.setSelected(selected);
    }

    /**
     * Looks up each child view once, when the holder is created, so onBindView only sets values.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_icon;
        TextView tv_name;
        TextView tv_rights_restriction;
        TextView tv_rights_string;
        LinearLayout layout_rights_type_expiration;
        TextView tv_rights_type;
        TextView tv_rights_expiration;
        ImageView iv_selected;

        public ViewHolder(View itemView) {
            super(itemView);

            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_rights_restriction = itemView.findViewById(R.id.tv_rights_restriction);
            tv_rights_string = itemView.findViewById(R.id.tv_rights_string);
            layout_rights_type_expiration = itemView.findViewById(R.id.layout_rights_type_expiration);
            tv_rights_type = itemView.findViewById(R.id.tv_rights_type);
            tv_rights_expiration = itemView.findViewById(R.id.tv_rights_expiration);
            iv_selected = itemView.findViewById(R.id.iv_selected);
        }
    }

    /**
     * Display model for one row. Everything except checked is derived by make from authorizeInfo.
     * authorizeInfo is the same object as in the source lists, not a copy.
     */
    public final static class ItemInfo {
        public String itemName;
        public String rightsString;
        public int rights;
        public int itemType;
        public String itemTypeString;
        public String expiration;
        public int mResId;
        public boolean checked;
        public int disabled;
        public ShareRightsDataResult.AuthorizeInfo authorizeInfo;
    }

    /**
     * These values are compared by == throughout the adapter and match the numbering described in
     * the comment on the data field.
     */
    public static final class ItemType {
        public final static int type_current_normal = 0;
        public final static int type_current_normal_inherit = 1;
        public final static int type_current_apply = 2;
        public final static int type_current_apply_inherit = 3;
        public final static int type_parent_normal = 4;
        public final static int type_parent_apply = 5;
    }

    /**
     * Values returned by isDisabled. onBindView only checks whether disabled equals type_none.
     */
    public static final class DisabledType {
        public final static int type_none = 0;
        public final static int type_apply = 1;
        public final static int type_contact = 2;
    }

    /**
     * Target types 1 and 4 share the group icon. Any type not listed returns 0, which onBindView
     * treats as no icon.
     */
    private int getTargetTypeRes(int type) {
        if (type == 1) {
            return R.drawable.icon_group_90;
        } else if (type == 4) {
            return R.drawable.icon_group_90;
        } else if (type == 2) {
            return R.drawable.icon_female_90;
        } else if (type == 3) {
            return R.drawable.icon_male_90;
        } else if (type == 6) {
            return R.drawable.icon_role_90;
        } else if (type == 8) {
            return R.drawable.icon_contact_90;
        }
        return 0;
    }
}
