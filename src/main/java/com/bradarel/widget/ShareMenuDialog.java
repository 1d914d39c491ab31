/*
 * Bottom menu that offers up to three ways to share a document, chosen from app settings and the
 * document's rights. The sharing choices work as follows. The first builds a cached file path and
 * opens `ShareCLD` on it. The second builds a `ShareToFilesDialog.Item` from the stored fields.
 * The third starts `ShareLinkDocActivity` with the document's data as extras. The menu can only be
 * opened through `show`, and any click closes it.
 */
package com.bradarel.widget;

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
import com.bradarel.activity.utils.CustomNames;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.log.Cache;

import java.io.File;

public class ShareMenuDialog extends LanguageDialog implements View.OnClickListener {
    private Activity mActivity;

    private int type;
    private long id;
    private long folderId;
    private long size;
    private int rights;
    private String filename;
    private String version;
    private String code;
    /**
     * Filled from the `prohibit` argument of `show`. When true it hides both file-sharing options,
     * whatever the app settings say.
     */
    private boolean disableShared;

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
     * The only way in, since the constructor is private. It builds the dialog and shows it at
     * once.
     */
    public static void show(Activity activity, int type, long id, long folderId, long size, int rights, String filename, String version, String code, boolean prohibit) {
        new ShareMenuDialog(activity, type, id, folderId, size, rights, filename, version, code, prohibit).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = View.inflate(mActivity, R.layout.dialog_menu_share, null);
        v.setMinimumWidth(mActivity.getResources().getDisplayMetrics().widthPixels);

        TextView tv_share_cld = (TextView) v.findViewById(R.id.tv_share_cld);
        tv_share_cld.setOnClickListener(this);
        View line1 = v.findViewById(R.id.line1);
        TextView tv_share_files = (TextView) v.findViewById(R.id.tv_share_files);
        tv_share_files.setOnClickListener(this);
        View line2 = v.findViewById(R.id.line2);
        TextView tv_share_links = (TextView) v.findViewById(R.id.tv_share_links);
        tv_share_links.setText(getContext().getString(R.string.menu_share_link, CustomNames.linkName(getContext())));
        tv_share_links.setOnClickListener(this);
        v.findViewById(R.id.tv_cancel).setOnClickListener(this);

        // The first option needs the share setting on and sharing not disabled. The second also
        // needs a plain file with download rights. The link option depends only on the external
        // setting.
        boolean is_enable = UIHelper.isShareToOn(mActivity) && !disableShared;
        boolean is_download = type == Constant.Doc.DOC_TYPE_FILE && UIHelper.isDownloadRights(rights);
        boolean is_external = UIHelper.isExternalOn(mActivity);

        tv_share_cld.setVisibility(is_enable ? View.VISIBLE : View.GONE);
        tv_share_files.setVisibility(is_enable && is_download ? View.VISIBLE : View.GONE);
        tv_share_links.setVisibility(is_external ? View.VISIBLE : View.GONE);

        // Each divider is hidden together with the option it belongs to, so no stray separator is
        // left.
        if (!(is_enable && is_download)) line1.setVisibility(View.GONE);
        if (!is_external) line2.setVisibility(View.GONE);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        setContentView(v);
    }

    @Override
    public void onClick(View v) {
        // This local `id` hides the field, so the document id is read as `this.id` below.
        int id = v.getId();
        if (id == R.id.tv_share_cld) {
            // `Cache.cld` returns a path string. It is wrapped in a `File`, so the file `ShareCLD`
            // receives is never null.
            String cache = Cache.cld(this.id, type, filename, code, mActivity);
            new ShareCLD(new File(cache), mActivity).show();
        }
        // These separate ifs test different view ids, so at most one of them runs for a click.
        if (id == R.id.tv_share_files) {
            ShareToFilesDialog.Item item = new ShareToFilesDialog.Item(code, this.id, folderId, filename, version, size, rights);
            ShareToFilesDialog.create(mActivity, item);
        }
        if (id == R.id.tv_share_links) {
            // Sends the document id, type, code, name and rights as extras under the `data_*`
            // keys.
            Intent intent = new Intent(mActivity, ShareLinkDocActivity.class);
            intent.putExtra("data_fId", this.id);
            intent.putExtra("data_type", type);
            intent.putExtra("data_code", code);
            intent.putExtra("data_name", filename);
            intent.putExtra("data_rights", rights);
            mActivity.startActivity(intent);
        }
        // Closes the menu after every click, cancel included. Any next dialog or activity has
        // already been started by then.
        dismiss();
    }
}
