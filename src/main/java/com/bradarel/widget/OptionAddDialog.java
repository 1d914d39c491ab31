package com.bradarel.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bradarel.R;

/**
 * Menu offering file, image or music; reports one of the ID_ constants and then dismisses.
 */
public class OptionAddDialog extends ClouDocDialog implements View.OnClickListener {
    public static final int ID_FILE    = 1;
    public static final int ID_IMAGE   = 2;
    public static final int ID_MUSIC = 3;

    private OnItemClickListener mListener;

    /**
     * <pre>
     *      OptionAddDialog dialog = new OptionAddDialog(this);
     *                       dialog.setOnItemClickListener(listener);
     *                       dialog.show();
     * </pre>
     * */
    public OptionAddDialog(Context context) {
        super(context, R.style.DialogStyle);
        // Back and outside taps close the menu without calling the listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = View.inflate(getContext(), R.layout.dialog_option_up, null);
        v.findViewById(R.id.tv_menu_option_add_file).setOnClickListener(this);
        v.findViewById(R.id.tv_menu_option_add_image).setOnClickListener(this);
        v.findViewById(R.id.tv_menu_option_add_music).setOnClickListener(this);

        setContentView(v);
    }

    /**
     * Register a callback to be invoked to add file/image/music.
     * @param listener the callback that will run
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the three known item ids dismiss; a click from any other view leaves the dialog
        // open.
        int i = v.getId();
        if (i == R.id.tv_menu_option_add_file) {
            // The listener is optional; without one the item still closes the dialog.
            if (mListener != null) mListener.onItemClick(ID_FILE);
            dismiss();
        } else if (i == R.id.tv_menu_option_add_image) {
            if (mListener != null) mListener.onItemClick(ID_IMAGE);
            dismiss();
        } else if (i == R.id.tv_menu_option_add_music) {
            if (mListener != null) mListener.onItemClick(ID_MUSIC);
            dismiss();
        }
    }

    /** Register a callback to be invoked to add file/image/music. */
    public interface OnItemClickListener {
        /**
         * Callback method to be invoked when an option has been clicked.
         *
         * @param id to be invoked
         */
        void onItemClick(int id);
    }
}
