/*
 * Shows a bottom sheet offering to share a document as a link, as a CLD link file or as the file
 * itself, plus cancel. It works in one of two modes. With a listener set, any tap closes the
 * dialog and only reports the choice. Without one, the dialog performs the share itself for the
 * document described by its constructor fields. The static show builds and displays this
 * self-acting form, while the public constructor leaves those fields empty for the listener form.
 * Which options appear depends on the document type, the rights value and app settings read in
 * onCreate.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.files.ShareLinkDocActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.app.Cache;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.SettingsUtils;
import com.google.common.collect.Lists;

import java.io.File;

public class ShareMenuDialog extends ClouDocDialog implements View.OnClickListener {

    /**
     * Host activity; used for inflating, for settings lookups and as the parent of the activities
     * and dialogs started from here.
     */
    private final Activity mActivity;

    /**
     * Document description read only in the self-acting mode; the public constructor leaves these
     * zero or null.
     */
    private final int type;
    private final long id;
    private final long folderId;
    private final long size;
    private final int rights;
    private final String filename;
    private final String version;
    private final String code;
    private final boolean disableShared;
    private OnClickListener mListener;

    /**
     * The choice reported to a listener: 1 link, 2 CLD, 3 the file itself, 0 cancel.
     */
    public interface OnClickListener {
        void onClick(int state);
    }

    private ShareMenuDialog(Activity activity, int type, long id, long folderId, long size, int rights, String filename, String version, String code, boolean disableShared) {
        super(activity, R.style.DialogBottomStyle);
        mActivity = activity;
        this.type = type;
        this.id = id;
        this.folderId = folderId;
        this.size = size;
        this.rights = rights;
        this.filename = filename;
        this.version = version;
        this.code = code;
        this.disableShared = disableShared;
    }

    /**
     * For a caller that acts on the choice itself; file shows the files option. 2048 is full reader
     * rights, so only file and the settings decide what is shown.
     */
    public ShareMenuDialog(Activity activity, boolean file) {
        this(activity, file ? 1 : 0, 0, 0, 0, 2048, null, null, null, false);
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Builds the self-acting form and shows it at once. No reference is returned, so no listener
     * can be added to it.
     */
    public static void show(Activity activity, int type, long id, long folderId, long size, int rights, String filename, String version, String code, boolean disableShared) {
        new ShareMenuDialog(activity, type, id, folderId, size, rights, filename, version, code, disableShared).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(mActivity, R.layout.dialog_menu_share, null);
        // A minimum width of the full screen width, together with the window settings below, makes
        // the sheet span the screen.
        view.setMinimumWidth(mActivity.getResources().getDisplayMetrics().widthPixels);

        ((TextView) view.findViewById(R.id.tv_share_cld)).setOnClickListener(this);
        View line1View = view.findViewById(R.id.line1);

        TextView filesView = ((TextView) view.findViewById(R.id.tv_share_files));
        filesView.setOnClickListener(this);
        View line2View = view.findViewById(R.id.line2);

        //外链文件。
        TextView linkView = ((TextView) view.findViewById(R.id.tv_share_links));
        // The link label comes from a format string filled with the name from
        // FolderNameUtils.linkName.
        linkView.setText(getContext().getString(R.string.menu_share_link, FolderNameUtils.linkName(getContext())));
        linkView.setOnClickListener(this);

        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        // The files option needs a file-type document and download rights; the link option needs
        // the external-link setting on and external rights. The CLD option has no condition and
        // always shows.
        boolean download_files = type == Constant.Doc.DOC_TYPE_FILE && ActivityUtils.isExistDownloadRights(rights);
        boolean download_links = SettingsUtils.isExternalOn(mActivity) && ActivityUtils.isExistExternalRights(rights);

        filesView.setVisibility(download_files ? View.VISIBLE : View.GONE);
        linkView.setVisibility(download_links ? View.VISIBLE : View.GONE);

        // line1 is hidden with the files option and line2 with the link option, so no divider is
        // left for a hidden row.
        if (filesView.getVisibility() == View.GONE) {
            line1View.setVisibility(View.GONE);
        }
        if (linkView.getVisibility() == View.GONE) {
            line2View.setVisibility(View.GONE);
        }

        // Window pinned to the bottom edge at full width, with height following content.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Listener mode: close first, then report the choice; any id that is not one of the three
        // share options, cancel included, reports 0, and no share is performed.
        if (mListener != null) {
            dismiss();
            mListener.onClick(id == R.id.tv_share_links ? 1 : id == R.id.tv_share_cld ? 2 : id == R.id.tv_share_files ? 3 : 0);
            return;
        }
        // Self-acting mode from here: each branch runs only for its own id, and cancel matches
        // none and falls through to the final dismiss.
        if (id == R.id.tv_share_cld) {
            //第一步，获取链接文件路径。
            String path = Cache.getLinkFilePath(this.id, type, filename, code, mActivity);
            // Without a link file path the method returns before dismiss, so the dialog stays
            // open.
            if (path == null) {
                return;
            }
            //第二步：'调用'分享"CLD文件'的'intent'
            ActivityUtils.shareLink(mActivity, new File(path));
        }

        if (id == R.id.tv_share_files) {
            // With downloads disabled in settings, the disabled-download notice is shown and this
            // dialog stays open.
            if (SettingsUtils.isDisabledDownload(mActivity)) {
                DialogUtils.showDisabledDownloadDialog(mActivity);
                return;
            }
            // The download dialog gets a one-item list built from the constructor fields.
            DownloadDialog.ItemInfo info = new DownloadDialog.ItemInfo(code, this.id, folderId, filename, size, rights);
            DownloadDialog.showShareDialog(mActivity, Lists.newArrayList(info));
        }

        if (id == R.id.tv_share_links) {
            Intent intent = new Intent(mActivity, ShareLinkDocActivity.class);
            // The document goes to the next activity as extras under these keys; the id is put as
            // a long, type and rights as ints.
            intent.putExtra("data_fId", this.id);
            intent.putExtra("data_type", type);
            intent.putExtra("data_code", code);
            intent.putExtra("data_name", filename);
            intent.putExtra("data_rights", rights);
            mActivity.startActivity(intent);
        }
        // Reached after a CLD share, the download handoff, starting the link activity, or cancel.
        dismiss();
    }
}
