package com.bradarel.utils;

import android.app.Activity;
import android.view.View;

import com.bradarel.R;
import com.bradarel.widget.dialog.PositiveDialog;
import com.bradarel.widget.popup.DocNotifyPopupWindow;
import com.bradarel.widget.popup.EmailPopupWindow;
import com.bradarel.widget.popup.OptionPopupWindow;
import com.bradarel.widget.popup.TalkPopupWindow;

public class DialogUtils {

    public static void showDisabledDownloadDialog(Activity activity) {
        PositiveDialog dialog = new PositiveDialog(activity);
        dialog.setMessage(R.string.file_download_disabled);
        dialog.show();
    }

    public static OptionPopupWindow showMenuOption(
            View anchor, Activity context, View.OnClickListener listener, boolean hasThumbnail,
            boolean hasContReg, int anchorViewId) {
        // The offset is given in sp and converted to px, so it scales with the font setting;
        // negative x shifts the popup left of the anchor.
        int xOff = -DimensionUtils.sp2px(96, context.getApplicationContext());
        // Opens the popup 6sp below the anchor.
        int yOff = DimensionUtils.sp2px(6, context.getApplicationContext());

        OptionPopupWindow menuWindow = new OptionPopupWindow(context, listener,
                hasThumbnail, hasContReg, anchorViewId);
        menuWindow.showAsDropDown(anchor, xOff, yOff);
        return menuWindow;
    }

    public static TalkPopupWindow showChatDetailWindow(View anchor, Activity activity, boolean hasGroup,
                                                       TalkPopupWindow.OnItemClickListener listener) {
        int xOff = -DimensionUtils.sp2px(96, activity.getApplicationContext());
        int yOff = DimensionUtils.sp2px(6, activity.getApplicationContext());

        TalkPopupWindow popupWindow = new TalkPopupWindow(activity, hasGroup);
        // The listener must be set before showAsDropDown so the first clicks are delivered.
        popupWindow.OnItemClickListener(listener);
        popupWindow.showAsDropDown(anchor, xOff, yOff);
        return popupWindow;
    }

    public static DocNotifyPopupWindow showDocNotifyWindow(
            View anchor, Activity activity, View.OnClickListener listener) {
        int xOff = -DimensionUtils.sp2px(96, activity.getApplicationContext());
        int yOff = DimensionUtils.sp2px(6, activity.getApplicationContext());

        DocNotifyPopupWindow popupWindow = new DocNotifyPopupWindow(activity, listener);
        popupWindow.showAsDropDown(anchor, xOff, yOff);
        return popupWindow;
    }

    public static EmailPopupWindow showEmailWindow(
            View anchor, Activity activity, View.OnClickListener listener, int selectedPos, boolean isShowCheck) {
        // This popup is wider, so it shifts 133sp left instead of 96sp.
        int xOff = -DimensionUtils.sp2px(133, activity.getApplicationContext());
        int yOff = DimensionUtils.sp2px(6, activity.getApplicationContext());

        EmailPopupWindow popupWindow = new EmailPopupWindow(
                activity, listener, selectedPos, isShowCheck);
        // Returns the popup so the caller can dismiss it later.
        popupWindow.showAsDropDown(anchor, xOff, yOff);
        return popupWindow;
    }
}
