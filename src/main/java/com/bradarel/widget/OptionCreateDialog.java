/*
 * Shows a menu for creating a folder or a document of one of four kinds, and reports the choice to
 * a listener as one of the ID constants. Back and outside taps close it. The listener is optional;
 * a tap on an entry always closes the dialog after any callback.
 */
package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bradarel.R;

public class OptionCreateDialog extends ClouDocDialog implements View.OnClickListener {
    /**
     * Values handed to OnItemClickListener.onItemClick; they are separate from the layout's view
     * ids.
     */
    public static final int ID_FOLDER  = 1;
    public static final int ID_WORD    = 2;
    public static final int ID_EXCEL   = 3;
    public static final int ID_PPT     = 4;
    public static final int ID_TXT     = 5;


    private OnItemClickListener mListener;

    /**
     * <pre>
     *      OptionCreateDialog dialog = new OptionCreateDialog(this);
     *                       dialog.setOnItemClickListener(listener);
     *                       dialog.show();
     * </pre>
     * */
    public OptionCreateDialog(Context context) {
        super(context, R.style.DialogStyle);
        // Back and outside taps close the dialog without calling the listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of the five entries sends its clicks to onClick below.
        View v = View.inflate(getContext(), R.layout.dialog_option_create, null);
        v.findViewById(R.id.tv_menu_option_create_folder).setOnClickListener(this);
        v.findViewById(R.id.tv_menu_option_create_word).setOnClickListener(this);
        v.findViewById(R.id.tv_menu_option_create_excel).setOnClickListener(this);
        v.findViewById(R.id.tv_menu_option_create_ppt).setOnClickListener(this);
        v.findViewById(R.id.tv_menu_option_create_txt).setOnClickListener(this);


        setContentView(v);
    }

    /**
     * Register a callback to be invoked to create folder/document.
     * @param listener the callback that will run
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Can be set or replaced before or after show(), because onClick reads the field at click
        // time.
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Each branch maps one view id to its ID constant, then dismisses; a click from any other
        // view falls through and leaves the dialog open.
        if (i == R.id.tv_menu_option_create_folder) {
            if (mListener != null) mListener.onItemClick(ID_FOLDER);
            dismiss();
        } else if (i == R.id.tv_menu_option_create_word) {
            if (mListener != null) mListener.onItemClick(ID_WORD);
            dismiss();
        } else if (i == R.id.tv_menu_option_create_excel) {
            if (mListener != null) mListener.onItemClick(ID_EXCEL);
            dismiss();
        } else if (i == R.id.tv_menu_option_create_ppt) {
            if (mListener != null) mListener.onItemClick(ID_PPT);
            dismiss();
        } else if (i == R.id.tv_menu_option_create_txt) {
            if (mListener != null) mListener.onItemClick(ID_TXT);
            dismiss();
        }
    }

    /** Register a callback to be invoked to create folder/document. */
    public interface OnItemClickListener {
        /**
         * Callback method to be invoked when an option has been clicked.
         *
         * @param id to be invoked
         */
        void onItemClick(int id);
    }
}
