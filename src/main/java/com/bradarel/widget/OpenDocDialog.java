/*
 * Shows a prompt that cannot be cancelled, with optional Preview, Download and Rights-apply
 * buttons and a Close button that is always shown, and reports which button was tapped. Callers
 * set the text and choose the optional buttons through chainable setters before show(), because
 * onCreate reads them once. Each button dismisses the dialog first, then calls the listener with
 * the tapped view and one of the OnItemListener constants.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.utils.DimensionUtils;

/**
 * Open document dialog.
 */
public class OpenDocDialog extends LanguageDialog implements View.OnClickListener {
    /**
     * The constants are the values passed as which in onItemClick.
     */
    public interface OnItemListener{
        int PREVIEW = 1; // Preview.
        int DOWNLOAD = 2; // Download.
        int APPLY = 3; // Apply rights.
        int CLOSE = 4; // Close.

        void onItemClick(View view, int which);
    }
    private CharSequence mText;          // Open file prompt string.
    /**
     * All three flags default to false, so only Close shows unless the caller enables more
     * buttons.
     */
    private boolean mDownload = false;   // Show download button?
    private boolean mPreview = false;    // Show preview button?
    private boolean mApply = false;      // Show rights apply button?
    /**
     * May be null; buttons still dismiss the dialog, but no callback is made.
     */
    private OnItemListener mListener;

    public OpenDocDialog(Activity context) {
        super(context, R.style.DialogStyle);
        // Back presses and outside touches are both ignored, so one of the buttons is the only way
        // to close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // The width is the screen width minus 80 dp, converted to pixels by DimensionUtils.
        int dp = DimensionUtils.dp2px(80, getContext());
        int dialogWidth = screenWidth - dp;

        View contentView = View.inflate(getContext(), R.layout.dialog_open_doc, null);
        contentView.setMinimumWidth(dialogWidth);
        TextView textView = contentView.findViewById(R.id.tv_message);
        // With no text set, the message view keeps whatever text the layout gives it.
        if (mText != null){
            textView.setText(mText);
        }
        LinearLayout preview = contentView.findViewById(R.id.layout_preview);
        LinearLayout download = contentView.findViewById(R.id.layout_download);
        LinearLayout apply = contentView.findViewById(R.id.layout_rights_apply);
        View textPreview = contentView.findViewById(R.id.tv_preview);
        View textDownload = contentView.findViewById(R.id.tv_download);
        View textApply = contentView.findViewById(R.id.tv_rights_apply);
        View close = contentView.findViewById(R.id.tv_back);

        // Click listeners sit on the inner text views, while visibility is toggled on their
        // containing layouts.
        textPreview.setOnClickListener(this);
        textDownload.setOnClickListener(this);
        textApply.setOnClickListener(this);
        close.setOnClickListener(this);

        // Each optional row is hidden with GONE, so it takes no space.
        preview.setVisibility(mPreview ? View.VISIBLE : View.GONE);
        download.setVisibility(mDownload ? View.VISIBLE : View.GONE);
        apply.setVisibility(mApply ? View.VISIBLE : View.GONE);


        setContentView(contentView);
    }

    @Override
    public void onClick(View v) {
        // Every branch dismisses before calling the listener, so the callback runs with this
        // dialog already closing.
        if (v.getId() == R.id.tv_preview){
            dismiss();
            if (mListener != null){
                mListener.onItemClick(v, OnItemListener.PREVIEW);
            }
        }else if (v.getId() == R.id.tv_download){
            dismiss();
            if (mListener != null){
                mListener.onItemClick(v, OnItemListener.DOWNLOAD);
            }
        }else if (v.getId() == R.id.tv_rights_apply){
            dismiss();
            if (mListener != null){
                mListener.onItemClick(v, OnItemListener.APPLY);
            }
        }else if (v.getId() == R.id.tv_back){
            dismiss();
            if (mListener != null){
                mListener.onItemClick(v, OnItemListener.CLOSE);
            }
        }
    }

    /**
     * Returns this so calls can be chained; it has an effect only before the first show().
     */
    public OpenDocDialog setText(CharSequence charSequence){
        this.mText = charSequence;
        return this;
    }

    public OpenDocDialog preview(boolean show){
        this.mPreview = show;
        return this;
    }

    public OpenDocDialog download(boolean show){
        this.mDownload = show;
        return this;
    }

    public OpenDocDialog apply(boolean show){
        this.mApply = show;
        return this;
    }

    /**
     * This setter is not chainable and returns void, unlike the setters above.
     */
    public void OnItemListener(OnItemListener listener){
        this.mListener = listener;
    }
}
