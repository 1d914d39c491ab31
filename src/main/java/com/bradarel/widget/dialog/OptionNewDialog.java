/*
 * Shows a bottom-anchored, full-width sheet with five create options: folder and four document
 * kinds. Each row is mapped to one of the ID_* constants, which is sent to the listener before the
 * sheet dismisses itself. The dialog can be cancelled with the back key or a tap outside, and then
 * nothing is reported.
 */
package com.bradarel.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bradarel.R;

public class OptionNewDialog extends ClouDocDialog implements View.OnClickListener {

    /**
     * Values passed to OnItemClickListener.onItemClick, one per row in the layout.
     */
    public static final int ID_FOLDER = 1;
    public static final int ID_WORD = 2;
    public static final int ID_EXCEL = 3;
    public static final int ID_PPT = 4;
    public static final int ID_TXT = 5;

    /**
     * Optional; when null, a tapped row just closes the sheet.
     */
    private OnItemClickListener mListener;

    public OptionNewDialog(Context context) {
        super(context, R.style.DialogBottomStyle);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = View.inflate(getContext(), R.layout.dialog_option_new, null);
        // The large minimum width lets the content fill the window, which is itself set to
        // MATCH_PARENT below.
        contentView.setMinimumWidth(3 * 3600);

        View createFolder = contentView.findViewById(R.id.layout_menu_option_create_folder);
        View createWord = contentView.findViewById(R.id.layout_menu_option_create_word);
        View createExcel = contentView.findViewById(R.id.layout_menu_option_create_excel);
        View createPpt = contentView.findViewById(R.id.layout_menu_option_create_ppt);
        View createTxt = contentView.findViewById(R.id.layout_menu_option_create_txt);

        createFolder.setOnClickListener(this);
        createWord.setOnClickListener(this);
        createExcel.setOnClickListener(this);
        createPpt.setOnClickListener(this);
        createTxt.setOnClickListener(this);

        Window dialogWindow = getWindow();

        if (dialogWindow != null) {
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            // MATCH_PARENT width, WRAP_CONTENT height and BOTTOM gravity together make the dialog
            // span the screen as a bottom sheet.
            p.width = (ViewGroup.LayoutParams.MATCH_PARENT);
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            p.gravity = Gravity.BOTTOM;
            onWindowAttributesChanged(p);
        }

        setContentView(contentView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Each branch notifies the listener before dismissing, so the caller receives the id while
        // the sheet is still on screen. A view with an unmatched id neither notifies nor
        // dismisses.
        if (id == R.id.layout_menu_option_create_folder) {
            if (mListener != null) {
                mListener.onItemClick(ID_FOLDER);
            }
            dismiss();
        } else if (id == R.id.layout_menu_option_create_word) {
            if (mListener != null) {
                mListener.onItemClick(ID_WORD);
            }
            dismiss();
        } else if (id == R.id.layout_menu_option_create_excel) {
            if (mListener != null) {
                mListener.onItemClick(ID_EXCEL);
            }
            dismiss();
        } else if (id == R.id.layout_menu_option_create_ppt) {
            if (mListener != null) {
                mListener.onItemClick(ID_PPT);
            }
            dismiss();
        } else if (id == R.id.layout_menu_option_create_txt) {
            if (mListener != null) {
                mListener.onItemClick(ID_TXT);
            }
            dismiss();
        }
    }

    public interface OnItemClickListener {
        /**
         * id is one of ID_FOLDER to ID_TXT, from 1 to 5.
         */
        void onItemClick(int id);
    }
}
