/*
 * Shows a non-cancellable dialog offering up to three actions (preview, download, rights
 * application) plus a back option, under an optional message. Builder-style setters chosen before
 * show() decide which action sections are visible. Each button dismisses the dialog and then
 * reports a fixed OnItemListener code to the listener.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

public class OpenDocDialog extends ClouDocDialog implements View.OnClickListener {

    /**
     * The three flags default to false, so a section stays hidden unless its setter was called
     * with true before the first show.
     */
    private boolean mPreview;
    private boolean mApply;
    private boolean mDownload;
    private CharSequence mText;
    private OnItemListener mListener;

    public OpenDocDialog(Activity context) {
        super(context, R.style.DialogStyle);
        // With both cancel paths turned off, the dialog closes only through one of its four
        // buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Width is the screen width minus 80 dp converted by DimensionUtils, set as the content's
        // minimum width only.
        int width = getContext().getResources().getDisplayMetrics().widthPixels -
                DimensionUtils.dp2px(80, getContext());
        View contentView = View.inflate(getContext(), R.layout.dialog_open_doc, null);
        contentView.setMinimumWidth(width);
        TextView textView = contentView.findViewById(R.id.tv_message);

        // When no text was set, the layout's own message text is left in place.
        if (mText != null) {
            textView.setText(mText);
        }

        LinearLayout viewPreview = contentView.findViewById(R.id.layout_preview);
        LinearLayout viewDownload = contentView.findViewById(R.id.layout_download);
        LinearLayout viewApply = contentView.findViewById(R.id.layout_rights_apply);

        View textPreview = contentView.findViewById(R.id.tv_preview);
        textPreview.setOnClickListener(this);
        View textDownload = contentView.findViewById(R.id.tv_download);
        textDownload.setOnClickListener(this);
        View textRightsApply = contentView.findViewById(R.id.tv_rights_apply);
        textRightsApply.setOnClickListener(this);
        View textBack = contentView.findViewById(R.id.tv_back);
        // The back button is always visible, since only the three action sections are toggled
        // below.
        textBack.setOnClickListener(this);

        viewPreview.setVisibility(mPreview ? View.VISIBLE : View.GONE);
        viewDownload.setVisibility(mDownload ? View.VISIBLE : View.GONE);
        viewApply.setVisibility(mApply ? View.VISIBLE : View.GONE);

        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        // Unlike the other dialogs here, each branch dismisses before notifying the listener, so
        // the callback runs with the dialog already closed.
        if (v.getId() == R.id.tv_preview) {
            dismiss();
            if (mListener != null) {
                mListener.onItemClick(v, OnItemListener.PREVIEW);
            }
        } else if (v.getId() == R.id.tv_download) {
            dismiss();
            if (mListener != null) {
                mListener.onItemClick(v, OnItemListener.DOWNLOAD);
            }
        } else if (v.getId() == R.id.tv_rights_apply) {
            dismiss();
            if (mListener != null) {
                mListener.onItemClick(v, OnItemListener.APPLY);
            }
        } else if (v.getId() == R.id.tv_back) {
            dismiss();
            if (mListener != null) {
                mListener.onItemClick(v, OnItemListener.CLOSE);
            }
        }
    }

    /**
     * Each setter returns this so calls can be chained, for example
     * dialog.setText(t).preview(true).apply(false).
     */
    public OpenDocDialog setText(CharSequence text) {
        this.mText = text;
        return this;
    }

    public OpenDocDialog preview(boolean preview) {
        this.mPreview = preview;
        return this;
    }

    public OpenDocDialog download(boolean download) {
        this.mDownload = download;
        return this;
    }

    public OpenDocDialog apply(boolean apply) {
        this.mApply = apply;
        return this;
    }

    public void OnItemListener(OnItemListener listener) {
        mListener = listener;
    }

    /**
     * OpenDocDialog listener.
     */
    public interface OnItemListener {
        /**
         * Codes passed as the id argument of onItemClick: 1 to 4, one per button.
         */
        int PREVIEW = 0x0001;
        int DOWNLOAD = 0x0002;
        int APPLY = 0x0003;
        int CLOSE = 0x0004;

        void onItemClick(View v, int id);
    }
}
