package com.bradarel.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.adapter.FavoriteAdapter;
import com.bradarel.activity.adapter.LastVisitAdapter;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.FolderListWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.FileListResult;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.model.param.FolderParamInfo;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.dialog.LastVisitDialog;
import com.bradarel.widget.dialog.MenuView;

import java.util.ArrayList;

/**
 * The first list of the files tab: the document spaces of the connected server (company, mine,
 * shared), the user's favourites and the recently visited documents (filtered by operation with
 * LastVisitDialog). A space opens in DocActivity; a favourite or recent item opens as a folder or
 * a document, and its menu is the file menu.
 */
public class FilesHomeFragment extends AppCompatFragment {

    private static final int recent_rows = 50;

    private final ArrayList<FileInfo> mSpaces = new ArrayList<>();
    private SpaceAdapter mSpaceAdapter;
    private FavoriteAdapter mFavoriteAdapter;
    private LastVisitAdapter mRecentAdapter;
    private TextView tv_favorite_empty, tv_recent_empty;
    private String mCode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_main_files_home, container, false);
        tv_favorite_empty = view.findViewById(R.id.tv_favorite_empty);
        tv_recent_empty = view.findViewById(R.id.tv_recent_empty);

        RecyclerView spaces = view.findViewById(R.id.list_spaces);
        spaces.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mSpaceAdapter = new SpaceAdapter();
        mSpaceAdapter.setOnItemListener(new OnItem(0));
        spaces.setAdapter(mSpaceAdapter);

        RecyclerView favorites = view.findViewById(R.id.list_favorite);
        favorites.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mFavoriteAdapter = new FavoriteAdapter(inflater.getContext());
        mFavoriteAdapter.setOnItemListener(new OnItem(1));
        mFavoriteAdapter.setOnMenuListener((v, position) -> menu(mFavoriteAdapter.getItem(position).fileInfo,
                MenuView.MODE_FAVORITE, position, mFavoriteAdapter.getFileInfoList()));
        favorites.setAdapter(mFavoriteAdapter);

        RecyclerView recent = view.findViewById(R.id.list_recent);
        recent.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mRecentAdapter = new LastVisitAdapter(inflater.getContext());
        mRecentAdapter.setOnItemListener(new OnItem(2));
        mRecentAdapter.setOnMenuListener((v, position) -> menu(mRecentAdapter.getItem(position).fileInfo,
                MenuView.MODE_LOG, position, mRecentAdapter.getFileInfoList()));
        recent.setAdapter(mRecentAdapter);

        view.findViewById(R.id.iv_recent_filter).setOnClickListener(v -> {
            LastVisitDialog dialog = new LastVisitDialog(mActivity, mRecentAdapter.getQueryOperate());
            dialog.setOnOperateClickListener((view1, operate) -> {
                mRecentAdapter.notifyDataSetChanged(operate);
                tv_recent_empty.setVisibility(mRecentAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            });
            dialog.show();
        });
        return view;
    }

    /** The lists are loaded each time the tab shows, so they are current after another screen. */
    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        if (action.startsWith("com.bradarel.broadcast.action.refresh.doc")) load();
    }

    private String lang() {
        return Preferences.Basic.getLanguage(mActivity).equals("en_US") ? "en" : "zh";
    }

    /** Loads the spaces, favourites and recent documents of the connected server. */
    private void load() {
        mCode = Preferences.Connect.code(mActivity);
        FolderListWebService service = Retrofit.create(mCode, FolderListWebService.class, mActivity);
        if (service == null) return;
        final String code = mCode;
        service.getSubItemList(Retrofit.body(FolderParamInfo.newParamInfo(lang()))).enqueue(new ListCallback() {
            @Override
            void onList(ArrayList<FileInfo> list) {
                mSpaces.clear();
                for (FileInfo info : list) {
                    info.serveCode = code;
                    // the spaces keep the names the server's settings give them
                    if (info.fId == -1) info.fName = FolderNameUtils.company(mActivity);
                    else if (info.fId == -2) info.fName = FolderNameUtils.mine(mActivity);
                    else if (info.fId == -3) info.fName = FolderNameUtils.share(mActivity);
                    mSpaces.add(info);
                }
                mSpaceAdapter.notifyDataSetChanged();
            }
        });
        service.getFavoriteList(lang()).enqueue(new ListCallback() {
            @Override
            void onList(ArrayList<FileInfo> list) {
                ArrayList<FavoriteAdapter.ItemInfo> items = new ArrayList<>();
                for (FileInfo info : list) {
                    info.serveCode = code;
                    items.add(mFavoriteAdapter.make(mFavoriteAdapter.make(info)));
                }
                mFavoriteAdapter.notifyDataSetChanged(items, code);
                tv_favorite_empty.setVisibility(mFavoriteAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        service.getMyLastVisitList(0, recent_rows, lang()).enqueue(new ListCallback() {
            @Override
            void onList(ArrayList<FileInfo> list) {
                ArrayList<LastVisitAdapter.ItemInfo> items = new ArrayList<>();
                for (FileInfo info : list) {
                    info.serveCode = code;
                    items.add(mRecentAdapter.make(mRecentAdapter.make(info)));
                }
                mRecentAdapter.notifyDataSetChanged(items, code);
                tv_recent_empty.setVisibility(mRecentAdapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** A folder list reply (FileListResult); failures leave the list as it is. */
    private abstract static class ListCallback extends StringCallback {
        abstract void onList(ArrayList<FileInfo> list);

        @Override
        protected void onResponse(String s) {
            FileListResult result = Json.check(s) ? Json.fromJson(s, FileListResult.class) : null;
            if (result == null || result.result != -1 || result.data == null) return;
            onList(result.data.itemList == null ? new ArrayList<>() : result.data.itemList);
        }

        @Override
        protected void onFailure() {
        }
    }

    /** Opens a folder in DocActivity or a document with OpenDoc. */
    private void open(FileInfo info) {
        if (info.fType == Constant.Doc.DOC_TYPE_FILE) {
            OpenDoc.open(SimpleFileInfo.newInstance(info.fId, info.fileSize, info.fName, info.version,
                    info.serveCode, info.rights, false), mActivity);
        } else {
            MenuViewListenerImpl.startDocActivity(info.serveCode, info.itemIdStr, info.fId, 0L, 0, info.fName, mActivity);
        }
    }

    private final class OnItem implements RecyclerViewAdapter.OnItemListener {
        private final int list;

        OnItem(int list) {
            this.list = list;
        }

        @Override
        public void onItemClick(@NonNull View view, int position) {
            if (list == 0) open(mSpaces.get(position));
            else if (list == 1) open(mFavoriteAdapter.getItem(position).fileInfo);
            else open(mRecentAdapter.getItem(position).fileInfo);
        }

        @Override
        public boolean onItemLongClick(@NonNull View view, int position) {
            return true;
        }
    }

    /** The file menu of a favourite or recent item; a finished action reloads the lists. */
    private void menu(FileInfo info, String mode, int position, ArrayList<FileInfo> all) {
        MenuView.Data data = new MenuView.Data();
        data.mPosition = position;
        data.mMode = mode;
        data.mCode = info.serveCode;
        data.mPathList = ActivityUtils.toPathList(mActivity, info.path, info.ownerId, info.fId);
        data.mFType = info.fType;
        data.mFName = info.fName;
        data.mRights = info.rights;
        data.mInterest = ActivityUtils.isInterest(info.itemStatus);
        data.mSecretLevel = ActivityUtils.getSecretLevel(info);
        data.mFavorite = ActivityUtils.isFavorite(info.itemStatus);
        data.mProcess = ActivityUtils.isProcess(info.processId, info.serveCode, mActivity);
        data.mSigning = ActivityUtils.isSigning(info.itemStatus);

        MenuViewListenerImpl listener = MenuViewListenerImpl.newInstance(mActivity);
        listener.setCode(info.serveCode);
        listener.setFileId(info.fId);
        listener.setFileType(info.fType);
        listener.setItemId(info.itemIdStr);
        listener.setParentFolderId(info.parentFolderId);
        listener.setParentItemId(info.parentItemIdStr);
        listener.setFileName(info.fName);
        listener.setParentFileName(ActivityUtils.getParentFileName(info.pathString));
        listener.setVersion(info.version);
        listener.setFileSize(info.fileSize);
        listener.setRights(info.rights);
        listener.setOwnerId(info.ownerId);
        listener.setDisableExternal(ActivityUtils.isDisableExternal(info.itemStatus));
        listener.setSecretName(ActivityUtils.getSecretName(info));
        listener.setLinkId(info.linkId);
        listener.setSimpleFileList(ActivityUtils.getSimpleFileList(all));
        listener.setOnResultCallback(success -> load());
        listener.setOnOpenFolderCallback((itemId, folderId, fileId, fType, fName, code) ->
                MenuViewListenerImpl.startDocActivity(code, itemId, folderId, fileId, fType, fName, mActivity));
        MenuView.initialize(mActivity, data).show(listener);
    }

    /** The spaces: an icon and a name each. */
    private final class SpaceAdapter extends RecyclerViewAdapter<SpaceAdapter.ViewHolder> {

        @Override
        public FileInfo getItem(int position) {
            return mSpaces.get(position);
        }

        @Override
        public int getCount() {
            return mSpaces.size();
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_files_space_item, parent, false));
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            holder.iv_icon.setImageResource(R.drawable.icon_folder_normal);
            holder.tv_name.setText(getItem(position).fName);
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView iv_icon;
            final TextView tv_name;

            ViewHolder(View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                tv_name = view.findViewById(R.id.tv_name);
            }
        }
    }
}
