/*
 * Edits the ordered list of signers for one file, mixing people picked in a user browser with
 * hand-entered mail recipients, and returns the list to the caller when the screen closes. The
 * starting list arrives as JSON in the intent and is turned into rows by SigningUserAdapter.init.
 * People picked in the browser are not added at once: their ids go to the signing web service, and
 * OnUserSecretLevelCallback adds only those the reply does not flag. ItemDragCallback reorders
 * rows by vertical drag. Each row's delete icon removes that row through the adapter.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.browser.UsersBrowserActivity;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.SigningWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.SigningLowSecretLevelUserResult;
import com.bradarel.model.biz.UserTreeBizInfo;
import com.bradarel.model.param.SigningLowSecretLevelUserParamInfo;
import com.bradarel.model.param.SigningUserInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.SigningEmailDialog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the click listener for the toolbar buttons and as the adapter's item listener, so one
 * instance handles every button tap on this screen.
 */
public class SigningUserActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {

    /**
     * Intent extra keys shared with the caller; DATA_USER carries the signer list both in and out,
     * and also names the list read back from the user browser.
     */
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_CODE = "data_code";
    public static final String DATA_ORDER = "data_order";
    public static final String DATA_USER = "data_user";

    /**
     * 选择成员请求码。
     */
    private static final int request_code_users = 1;

    /**
     * 签章事件标识。
     */
    private long mFileId;
    /**
     * Signing service code read from DATA_CODE and handed to Retrofit.create each time a
     * picked-user check is sent.
     */
    private String mCode;

    /**
     * 签章顺序。
     */
    private int mOrder;

    /**
     * 适配器。
     */
    private SigningUserAdapter adapter;

    /**
     * 展示列表为空的提示信息。
     */
    private TextView tv_empty;

    /**
     * 项目拖放辅助。
     */
    private ItemTouchHelper mTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.activity_doc_signing_users);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_add_user).setOnClickListener(this);
        findViewById(R.id.tv_add_mail).setOnClickListener(this);

        RefreshLayout rl = findViewById(R.id.refresh);
        // The refresh layout is disabled because this list is built locally and has nothing to
        // reload.
        rl.setEnabled(false);

        RecyclerView rv = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setText(R.string.signing_uses_empty);

        Intent intent = getIntent();

        mFileId = intent.getLongExtra(DATA_FILE_ID, 0);
        mCode = intent.getStringExtra(DATA_CODE);
        // A missing order extra falls back to 1, and a missing file id falls back to 0.
        mOrder = intent.getIntExtra(DATA_ORDER, 1);
        String jsonUser = intent.getStringExtra(DATA_USER);

        ArrayList<SigningUserInfo> userData = new ArrayList<>();
        if (Json.check(jsonUser)) {
            // Only JSON that passes Json.check is parsed, so an absent or malformed DATA_USER
            // simply starts the list empty.
            userData.addAll(Json.fromJson(jsonUser, new TypeToken<ArrayList<SigningUserInfo>>(){}.getType()));
        }

        adapter = new SigningUserAdapter(this);
        adapter.setOnItemListener(this);

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.addItemDecoration(new RecyclerViewDecoration(rv, DimensionUtils.color(this, R.color.color_ffe4e4e4), 0.5f));
        rv.setAdapter(adapter);

        // Drag handling works on the same adapter instance, so a move swaps entries in the list
        // that onBack later reports.
        ItemTouchHelper.Callback callback = new ItemDragCallback(adapter);
        mTouchHelper = new ItemTouchHelper(callback);
        mTouchHelper.attachToRecyclerView(rv);

        // init builds rows without adding them, so the empty hint can be chosen first; with order
        // 0 it also drops repeated users and mails.
        ArrayList<SigningUserAdapter.ItemInfo> data = adapter.init(userData, mOrder);
        if(data.isEmpty()) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            adapter.add(data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBack();
        } else if(id == R.id.tv_add_user) {
            Intent intent = new Intent(getApplicationContext(), UsersBrowserActivity.class);
            intent.putExtra("data_disabled_tree_root", true);
            intent.putExtra("data_disabled_tree_group", true);
            startActivityForResult(intent, request_code_users);
        } else if(id == R.id.tv_add_mail) {
            SigningEmailDialog dialog = new SigningEmailDialog(this);
            // The dialog hands back a mail and name; in order 0 a mail already listed is ignored,
            // while any other order allows repeats.
            dialog.onInputListener((mail, name) -> {
                // 顺序为 0 时不重复添加同一邮箱
                if (mOrder != 0 || !adapter.contains(mail)) {
                    adapter.add(adapter.make(mail, name));
                    // Recomputed after each add so the empty hint hides once the first row
                    // appears.
                    tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        adapter.getItem(position);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here so that leaving always goes through onBack and returns a
            // result instead of cancelling.
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == request_code_users) {
            if (data == null) {
                return;
            }
            ArrayList<UserTreeBizInfo> list = data.getParcelableArrayListExtra(DATA_USER);
            if(list==null||list.isEmpty()){
                return;
            }
            // Only entries whose source type is 2 or 3 are kept, the two types that make gives a
            // female or male icon; other types are dropped.
            ArrayList<UserTreeBizInfo> userList = new ArrayList<>();
            // Order 1 keeps every picked person even if already listed; any other order, including
            // 0, skips people whose source id is already in the adapter. Example: list holds ids 4
            // and 8 and the pick is 4, 6 → only 6 is sent.
            if(mOrder == 1) {
                for (UserTreeBizInfo item : list) {
                    int type = item.getSourceType();
                    if (type == 2 || type == 3) {
                        userList.add(item);
                    }
                }
                checkUserSecretLevel(userList);
            } else {
                for (UserTreeBizInfo item : list) {
                    int type = item.getSourceType();
                    if (type == 2 || type == 3) {
                        if (!adapter.contains(item.getSourceId())) {
                            userList.add(item);
                        }
                    }
                }
                // The request is still sent when filtering leaves nothing, in which case the
                // callback adds no rows.
                checkUserSecretLevel(userList);
            }
        }
    }

    private void checkUserSecretLevel(ArrayList<UserTreeBizInfo> users) {
        // If no service can be built the picked users are dropped with no message.
        SigningWebService service = Retrofit.create(mCode, SigningWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }

        // The payload lists source ids in the same order as users, which the callback holds to
        // match the reply against.
        int[] array = new int[users.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = users.get(i).getSourceId();
        }

        SigningLowSecretLevelUserParamInfo paramInfo = new SigningLowSecretLevelUserParamInfo();
        paramInfo.fileId = mFileId;
        paramInfo.userIdArray = array;

        service.getLowSecretLevelUser(Retrofit.body(paramInfo)).enqueue(new OnUserSecretLevelCallback(users));
    }

    /**
     * Both branches return RESULT_OK under DATA_USER, but an empty list is sent as an empty
     * parcelable list while a non-empty one is sent as a JSON string, so the reader must accept
     * either form.
     */
    private void onBack() {
        if (adapter.isEmpty()) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra(DATA_USER, new ArrayList<>());
            setResult(RESULT_OK, data);
            finish();
        } else {
            Intent data = new Intent();
            data.putExtra(DATA_USER, Json.toJson(adapter.getUsers()));
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Owns the row list; count mirrors data.size() and is refreshed by every add and remove so
     * getCount stays in step with the list.
     */
    private static class SigningUserAdapter extends RecyclerViewAdapter<SigningUserAdapter.ViewHolder> {

        private final LayoutInflater inflater;
        private final ArrayList<ItemInfo> data;

        /**
         * Not changed by moveItem, since a swap keeps the size the same.
         */
        private int count;

        public SigningUserAdapter(@NonNull Context context) {
            this.inflater = LayoutInflater.from(context);
            this.data = new ArrayList<>();
            this.count = 0;
        }

        public void add(@NonNull ArrayList<ItemInfo> list) {
            data.addAll(list);
            count = data.size();
            notifyDataSetChanged();
        }

        public void add(@NonNull ItemInfo info) {
            data.add(info);
            count = data.size();
            notifyDataSetChanged();
        }

        public boolean contains(long userId) {
            for (ItemInfo item : data) {
                if (userId == item.info.userId) {
                    return true;
                }
            }
            return false;
        }

        public boolean contains(@NonNull String mail) {
            for (ItemInfo item : data) {
                if (mail.toLowerCase(Locale.getDefault()).equals(item.info.mail)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Swaps the entries at from and to and reports the move to the view; it always returns
         * true, so the drag helper treats each step as done.
         */
        public synchronized boolean moveItem(int from, int to) {
            Collections.swap(data, from, to);
            notifyItemMoved(from, to);
            return true;
        }

        public synchronized void removeItem(int position) {
            // Takes an adapter position; a position outside the list throws from ArrayList.remove.
            data.remove(position);
            count = data.size();
            notifyDataSetChanged();
        }

        public ItemInfo make(@NonNull UserTreeBizInfo info) {
            ItemInfo result = new ItemInfo();
            // Source type 2 gets the female icon and 3 the male icon; any other type leaves resId
            // at 0, and onBindView then clears the image.
            if (info.getSourceType() == 2) {
                result.resId = R.drawable.icon_female_64;
            } else if (info.getSourceType() == 3) {
                result.resId = R.drawable.icon_male_64;
            }
            result.info = new SigningUserInfo(info.getSourceType(), info.getSourceId(), info.getItemName());
            return result;
        }

        public ItemInfo make(@NonNull String mail, @NonNull String name) {
            ItemInfo result = new ItemInfo();
            result.resId = R.drawable.icon_mail_64;

            result.info = new SigningUserInfo(mail, name);
            return result;
        }

        public ArrayList<ItemInfo> make(@NonNull ArrayList<UserTreeBizInfo> users) {
            ArrayList<ItemInfo> result = new ArrayList<>();
            for (UserTreeBizInfo info : users) {
                result.add(make(info));
            }
            return result;
        }

        /**
         * Entries with userId above 0 are people keyed by their id as text; all others are mail
         * entries keyed by mail. Only order 0 skips keys already seen. Example with order 0: user
         * 7, user 7, mail m → two rows; with order 1 → three rows.
         */
        public ArrayList<ItemInfo> init(@Nullable ArrayList<SigningUserInfo> data, int order) {
            if (data == null || data.isEmpty()) {
                return new ArrayList<>();
            }
            ArrayList<ItemInfo> result = new ArrayList<>();
            HashMap<String, ItemInfo> map = new HashMap<>();
            for (SigningUserInfo info : data) {
                if (info.userId > 0) {
                    String key = String.valueOf(info.userId);
                    if(order == 0) {
                        if(map.get(key)!=null) {
                            continue;
                        }
                    }
                    ItemInfo item = new ItemInfo();
                    // Here gender, not source type, chooses the icon, using the same 2 and 3 codes
                    // as make.
                    if (info.gender == 2) {
                        item.resId = R.drawable.icon_female_64;
                    } else if (info.gender == 3) {
                        item.resId = R.drawable.icon_male_64;
                    }
                    item.info = info;
                    result.add(item);

                    map.put(key, item);
                } else {
                    if(order == 0) {
                        if(map.get(info.mail)!=null) {
                            continue;
                        }
                    }
                    ItemInfo item = new ItemInfo();
                    item.resId = R.drawable.icon_mail_64;
                    item.info = info;
                    result.add(item);

                    map.put(info.mail, item);
                }
            }
            return result;
        }

        /**
         * Returns the stored SigningUserInfo objects in current row order, so drag moves set the
         * saved signing order.
         */
        public ArrayList<SigningUserInfo> getUsers() {
            ArrayList<SigningUserInfo> result = new ArrayList<>();
            for (ItemInfo item : data) {
                result.add(item.info);
            }
            return result;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public ItemInfo getItem(int position) {
            return data.get(position);
        }

        @NonNull
        @Override
        public ViewHolder onCreateView(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_signing_users_item, parent, false);
            return new ViewHolder(view);
        }

        public final View.OnClickListener mItemRemoveListener = view -> {
            // Reads the holder's live position rather than the one at bind time, so rows shifted
            // by earlier removals or moves still delete the right item.
            int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
            // NO_POSITION means the holder has left the adapter or a layout is pending; the tap is
            // ignored then.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            removeItem(position);
        };

        @Override
        public void onBindView(@NonNull ViewHolder holder, int position) {
            ItemInfo item = getItem(position);
            if (item.resId != 0) {
                holder.iv_icon.setImageResource(item.resId);
            } else {
                holder.iv_icon.setImageDrawable(null);
            }
            holder.tv_name.setText(item.info.username);
            // The tag holds the view holder, and the remove listener reads its current adapter
            // position to choose which row to delete.
            holder.iv_delete.setTag(holder);
            holder.iv_delete.setOnClickListener(mItemRemoveListener);
        }

        public static final class ViewHolder extends RecyclerView.ViewHolder {

            private final ImageView iv_icon;
            private final TextView tv_name;
            private final ImageView iv_delete;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                iv_icon = itemView.findViewById(R.id.iv_icon);
                tv_name = itemView.findViewById(R.id.tv_name);
                iv_delete = itemView.findViewById(R.id.iv_delete);
            }
        }

        public static final class ItemInfo {
            public SigningUserInfo info;
            public int resId;
        }
    }

    private static class ItemDragCallback extends ItemTouchHelper.Callback {
        private final static int NONE = 0;

        private final SigningUserAdapter adapter;

        ItemDragCallback(SigningUserAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drag is allowed up and down only; swipe flags are NONE, so the helper starts no
            // swipes and onSwiped is not reached by gesture.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, NONE);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            return adapter.moveItem(from, to);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            adapter.removeItem(viewHolder.getAdapterPosition());
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Any non-idle state marks the row selected so it can show a dragging look; clearView
            // resets it when the gesture ends.
            if (actionState != NONE) {
                if (viewHolder != null) {
                    viewHolder.itemView.setSelected(true);
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setSelected(false);
            super.clearView(recyclerView, viewHolder);
        }
    }

    private class OnUserSecretLevelCallback extends StringCallback {
        private final ArrayList<UserTreeBizInfo> mList;

        OnUserSecretLevelCallback(ArrayList<UserTreeBizInfo> list) {
            mList = list;
        }

        @Override
        protected void onResponse(@Nullable String result) {
            // A body that is not JSON is handled like a failed request, with the add-failed toast.
            if (Json.isNotJson(result)) {
                onFailure();
                return;
            }

            SigningLowSecretLevelUserResult ret = Json.fromJson(result, SigningLowSecretLevelUserResult.class);
            // Only a result of -1 adds anyone; any other value leaves the list unchanged with no
            // message.
            if (ret.result == -1) {
                // A non-empty data list names users who were flagged; they are left out and named
                // in a toast, and the rest are added.
                if (ret.data != null && ret.data.size() > 0) {
                    ArrayList<SigningLowSecretLevelUserResult.Data> data = ret.data;

                    ArrayList<SigningUserAdapter.ItemInfo> list = adapter.make(getUserList(mList, ret.data));
                    adapter.add(list);

                    StringBuilder builder = new StringBuilder();
                    for(SigningLowSecretLevelUserResult.Data item : data) {
                        builder.append(", ").append(item.userName);
                    }
                    // Drops the leading comma only, so names Li and Wang give " Li, Wang" followed
                    // by the low-level message string.
                    builder.deleteCharAt(0);
                    builder.append(SigningUserActivity.this.getString(R.string.signing_user_level_low));

                    Toast.makeText(getApplicationContext(), builder.toString(), Toast.LENGTH_SHORT).show();
                } else {
                    // With no flagged users, every picked user from the request is added.
                    ArrayList<SigningUserAdapter.ItemInfo> list = adapter.make(mList);
                    adapter.add(list);
                }
                // The empty hint is updated after either branch, since adds may have happened.
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected void onFailure() {
            Toast.makeText(getApplicationContext(), R.string.toast_add_fail, Toast.LENGTH_SHORT).show();
        }

        /**
         * Keeps picked users whose source id is not among the flagged user ids, in their original
         * order. Example: picked 3, 5, 9 and flagged 5 → 3 and 9.
         */
        private ArrayList<UserTreeBizInfo> getUserList(ArrayList<UserTreeBizInfo> list, ArrayList<SigningLowSecretLevelUserResult.Data> data) {
            if (data == null || data.isEmpty()) {
                return list;
            }
            ArrayList<UserTreeBizInfo> temp = new ArrayList<>();
            // The SparseArray keyed by flagged user id makes each membership check a lookup
            // instead of a rescan of the reply.
            SparseArray<SigningLowSecretLevelUserResult.Data> array = new SparseArray<>();
            for (SigningLowSecretLevelUserResult.Data item : data) {
                array.put(item.userId, item);
            }
            for (UserTreeBizInfo info : list) {
                if (array.get(info.getSourceId()) == null) {
                    temp.add(info);
                }
            }
            return temp;
        }
    }
}
