/*
 * Builds and shows the app's popups, dialogs and menus, so a screen only passes an activity, an
 * anchor and a listener. The popup helpers drop a window below the anchor, using offsets converted
 * from sp to pixels. The menu helpers turn pairs of id and string resource into ContextMenu or
 * OptionsMenu items. The integer id is what the listener later receives, so callers switch on
 * these numbers. Confirmation dialogs all go through message(): its positive button dismisses the
 * dialog and then runs a Runnable with the action, such as queueing an upload, starting a download
 * service or finishing the activity.
 */
package com.bradarel.utils;

import android.app.Activity;
import android.view.View;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.widget.dialog.PositiveDialog;
import com.bradarel.widget.popup.DocNotifyPopupWindow;
import com.bradarel.widget.popup.EmailPopupWindow;
import com.bradarel.widget.popup.OptionPopupWindow;
import com.bradarel.widget.popup.TalkPopupWindow;

/**
 * Static helpers only, with no fields; each call creates and shows a new window.
 */
public class DialogUtils {

    /**
     * A single-button notice with a fixed message; no listener is attached.
     */
    public static void showDisabledDownloadDialog(Activity activity) {
        PositiveDialog dialog = new PositiveDialog(activity);
        dialog.setMessage(R.string.file_download_disabled);
        dialog.show();
    }

    public static OptionPopupWindow showMenuOption(
            View anchor, Activity context, View.OnClickListener listener, boolean hasThumbnail,
            boolean hasContReg, int anchorViewId) {
        // The negative x offset shifts the popup 96 sp left of the anchor's left edge, and y
        // places it 6 sp lower. Both are converted to pixels with the application context.
        int xOff = -DimensionUtils.sp2px(96, context.getApplicationContext());
        int yOff = DimensionUtils.sp2px(6, context.getApplicationContext());

        // The popup is shown before it is returned, so the caller receives a window that is
        // already on screen.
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
        // The listener is attached before showAsDropDown, so it is in place before the popup can
        // be tapped.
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
        // The email popup is shifted 133 sp left instead of the 96 sp the other popups use.
        int xOff = -DimensionUtils.sp2px(133, activity.getApplicationContext());
        int yOff = DimensionUtils.sp2px(6, activity.getApplicationContext());

        EmailPopupWindow popupWindow = new EmailPopupWindow(
                activity, listener, selectedPos, isShowCheck);
        popupWindow.showAsDropDown(anchor, xOff, yOff);
        return popupWindow;
    }

    // ---- The oldest generation's menus and dialogs (ui.main.*, logic.DocHandler, logic.manage.LoginedUser) ----

    private static com.bradarel.widget.menu.ContextMenu.ItemInfo item(Activity activity, int id, int text) {
        // The label is resolved from the string resource when the item is built, in the activity's
        // current locale.
        return new com.bradarel.widget.menu.ContextMenu.ItemInfo(id, activity.getString(text));
    }

    private static void contextMenu(Activity activity, CharSequence title, java.util.List<com.bradarel.widget.menu.ContextMenu.ItemInfo> items,
            com.bradarel.widget.menu.ContextMenu.OnItemClickListener l) {
        com.bradarel.widget.menu.ContextMenu menu = new com.bradarel.widget.menu.ContextMenu(activity);
        // A null title skips setTitle, which showUploadItems relies on for an untitled menu.
        if (title != null) menu.setTitle(title);
        menu.setItems(items);
        menu.setOnItemClickListener(l);
        menu.show();
    }

    private static void optionsMenu(Activity activity, int[][] entries, com.bradarel.widget.menu.OptionsMenu.OnItemClickListener l) {
        java.util.List<com.bradarel.widget.menu.OptionsMenu.MenuInfo> items = new java.util.ArrayList<>();
        for (int[] e : entries) {
            // Each entry is {id, string resource}: e[0] becomes the id handed back to the
            // listener, and e[1] becomes the label.
            items.add(new com.bradarel.widget.menu.OptionsMenu.MenuInfo(e[0], activity.getString(e[1])));
        }
        com.bradarel.widget.menu.OptionsMenu menu = new com.bradarel.widget.menu.OptionsMenu(activity, items);
        menu.setOnItemClickListener(l);
        menu.show();
    }

    private static void message(Activity activity, CharSequence text, final Runnable positive) {
        final com.bradarel.widget.MessageDialog dialog = new com.bradarel.widget.MessageDialog(activity);
        dialog.setMessage(text);
        // Negative only closes the dialog. Positive closes first and then runs the action, so the
        // dialog is no longer showing when an action such as showExpiredDialog's finishes the
        // activity.
        dialog.OnItemClickListener(new com.bradarel.widget.MessageDialog.OnItemClickListener() {
            @Override
            public void onNegative() {
                dialog.dismiss();
            }

            @Override
            public void onPositive() {
                dialog.dismiss();
                // A null action makes the positive button a plain close.
                if (positive != null) positive.run();
            }
        });
        dialog.show();
    }

    /** Items of a document row: what its type (1 file, 2 folder) and flags allow. */
    public static void showDocItems(Activity activity, com.bradarel.model.biz.BaseBizExInfo info,
            com.bradarel.widget.menu.ContextMenu.OnItemClickListener l) {
        java.util.List<com.bradarel.widget.menu.ContextMenu.ItemInfo> items = new java.util.ArrayList<>();
        // A row counts as a file only when its type equals DOC_TYPE_FILE. Any other type gets the
        // folder set, without version (6) and online edit (13).
        boolean file = info.getFType() == Constant.Doc.DOC_TYPE_FILE;
        items.add(item(activity, 1, R.string.menu_open));
        items.add(item(activity, 2, R.string.menu_copy));
        items.add(item(activity, 3, R.string.menu_cut));
        items.add(item(activity, 4, R.string.menu_delete));
        items.add(item(activity, 5, R.string.menu_rename));
        if (file) items.add(item(activity, 6, R.string.menu_version));
        items.add(item(activity, 8, R.string.menu_log));
        // Favorite and interest are toggles: the current flag picks either the cancel item (10 or
        // 15) or the add item (9 or 14), so exactly one of each pair appears.
        items.add(info.getIsFavorite() ? item(activity, 10, R.string.menu_cancel_favorite) : item(activity, 9, R.string.menu_favorite));
        items.add(item(activity, 11, R.string.menu_share));
        if (file) items.add(item(activity, 13, R.string.menu_online_edit));
        items.add(info.getIsInterest() ? item(activity, 15, R.string.menu_cancel_interest) : item(activity, 14, R.string.menu_interest));
        // The row's name titles the menu. Ids keep the same meaning here and in the favorite and
        // log menus (1 open, 2 copy, 6 version, 8 log, 14/15 interest), so one listener can serve
        // all three.
        contextMenu(activity, info.getFName(), items, l);
    }

    /** Items of a favorite row. */
    public static void showFavoriteDocItems(Activity activity, com.bradarel.model.biz.BaseBizExInfo info,
            com.bradarel.widget.menu.ContextMenu.OnItemClickListener l) {
        java.util.List<com.bradarel.widget.menu.ContextMenu.ItemInfo> items = new java.util.ArrayList<>();
        boolean file = info.getFType() == Constant.Doc.DOC_TYPE_FILE;
        // Folders get id 20 (open folder) instead of 1. Cancel favorite (10) is added without
        // checking getIsFavorite.
        items.add(file ? item(activity, 1, R.string.menu_open) : item(activity, 20, R.string.menu_open_folder));
        items.add(item(activity, 2, R.string.menu_copy));
        if (file) items.add(item(activity, 6, R.string.menu_version));
        items.add(item(activity, 8, R.string.menu_log));
        items.add(item(activity, 10, R.string.menu_cancel_favorite));
        // Open parent (12) appears in the favorite and log menus but not in showDocItems.
        items.add(item(activity, 12, R.string.menu_open_parent));
        items.add(info.getIsInterest() ? item(activity, 15, R.string.menu_cancel_interest) : item(activity, 14, R.string.menu_interest));
        contextMenu(activity, info.getFName(), items, l);
    }

    /** Items of a recent-log row. */
    public static void showLogDocItems(Activity activity, com.bradarel.model.biz.BaseBizExInfo info,
            com.bradarel.widget.menu.ContextMenu.OnItemClickListener l) {
        java.util.List<com.bradarel.widget.menu.ContextMenu.ItemInfo> items = new java.util.ArrayList<>();
        boolean file = info.getFType() == Constant.Doc.DOC_TYPE_FILE;
        items.add(file ? item(activity, 1, R.string.menu_open) : item(activity, 20, R.string.menu_open_folder));
        items.add(item(activity, 2, R.string.menu_copy));
        if (file) items.add(item(activity, 6, R.string.menu_version));
        items.add(item(activity, 8, R.string.menu_log));
        // This differs from the favorite menu only here: favorite is a toggle on getIsFavorite
        // rather than always cancel.
        items.add(info.getIsFavorite() ? item(activity, 10, R.string.menu_cancel_favorite) : item(activity, 9, R.string.menu_favorite));
        items.add(item(activity, 12, R.string.menu_open_parent));
        items.add(info.getIsInterest() ? item(activity, 15, R.string.menu_cancel_interest) : item(activity, 14, R.string.menu_interest));
        contextMenu(activity, info.getFName(), items, l);
    }

    /** Items of a transfer row: start or stop by its state (1 running), and delete. */
    public static void showUDTaskItems(Activity activity, com.bradarel.model.DocDownInfo info,
            com.bradarel.widget.menu.ContextMenu.OnItemClickListener l) {
        // Both overloads pass only the name and state, so downloads and uploads share one menu and
        // the ids 22 to 24.
        taskItems(activity, info.getFileName(), info.getState(), l);
    }

    public static void showUDTaskItems(Activity activity, com.bradarel.model.DocUpInfo info,
            com.bradarel.widget.menu.ContextMenu.OnItemClickListener l) {
        taskItems(activity, info.getFileName(), info.getState(), l);
    }

    private static void taskItems(Activity activity, String name, int state, com.bradarel.widget.menu.ContextMenu.OnItemClickListener l) {
        java.util.List<com.bradarel.widget.menu.ContextMenu.ItemInfo> items = new java.util.ArrayList<>();
        // Only state 1 offers stop (23); any other state value offers start (22). Delete (24) is
        // always added.
        items.add(state == 1 ? item(activity, 23, R.string.menu_stop) : item(activity, 22, R.string.menu_start));
        items.add(item(activity, 24, R.string.menu_delete_task));
        contextMenu(activity, name, items, l);
    }

    /** Where to upload from: pictures (30), files (31) or the camera (32). */
    public static void showUploadItems(Activity activity, com.bradarel.widget.menu.ContextMenu.OnItemClickListener l) {
        java.util.List<com.bradarel.widget.menu.ContextMenu.ItemInfo> items = new java.util.ArrayList<>();
        items.add(item(activity, 30, R.string.menu_upload_picture));
        items.add(item(activity, 31, R.string.menu_upload_file));
        items.add(item(activity, 32, R.string.menu_upload_camera));
        // No title is passed, so the menu shows only the three sources.
        contextMenu(activity, null, items, l);
    }

    /**
     * Builds folder option rows in a fixed order: paste 12, upload 13 and new folder 14, then
     * multi-select on (15) or off (16). Example: paste and canUp true with multiple false gives
     * 12, 13, 14, 15. The multi-select row is always present and always last.
     */
    private static int[][] folderMenu(boolean paste, boolean canUp, boolean multiple) {
        java.util.List<int[]> entries = new java.util.ArrayList<>();
        if (paste) entries.add(new int[] { 12, R.string.menu_paste });
        if (canUp) {
            entries.add(new int[] { 13, R.string.menu_upload });
            entries.add(new int[] { 14, R.string.menu_create_folder });
        }
        entries.add(multiple ? new int[] { 16, R.string.menu_unmultiple } : new int[] { 15, R.string.menu_multiple });
        // toArray with a zero-length array returns a new int[][] of the right size holding the
        // same row arrays.
        return entries.toArray(new int[0][]);
    }

    /** Menu of "my documents": paste when the clipboard holds something, upload, new folder, pick. */
    public static void showMineMenu(Activity activity, boolean hasFiles, boolean multiple,
            com.bradarel.widget.menu.OptionsMenu.OnItemClickListener l) {
        // canUp is fixed to true here, so upload and new folder always appear in the user's own
        // documents.
        optionsMenu(activity, folderMenu(hasFiles, true, multiple), l);
    }

    /** Menu of a shared folder: upload and new folder only where the share lets the user write. */
    public static void showShareMenu(Activity activity, com.bradarel.model.ServerInfo server, boolean paste, boolean multiple,
            boolean canUp, com.bradarel.widget.menu.OptionsMenu.OnItemClickListener l) {
        // Paste needs both a clipboard item and write access. With canUp false, only the
        // multi-select row remains.
        optionsMenu(activity, folderMenu(paste && canUp, canUp, multiple), l);
    }

    /** Menu of the company documents: changing them is for managers; both icon sizes offered. */
    public static void showCompanyMenu(Activity activity, com.bradarel.model.ServerInfo server, boolean paste, boolean multiple,
            boolean manager, com.bradarel.widget.menu.OptionsMenu.OnItemClickListener l) {
        // manager plays the canUp role. Example: paste true, manager false, multiple false gives
        // folderMenu {15}. copyOf pads that to length 3 with null rows, which the next two lines
        // fill with 17 and 18.
        int[][] base = folderMenu(paste && manager, manager, multiple);
        int[][] all = java.util.Arrays.copyOf(base, base.length + 2);
        all[base.length] = new int[] { 17, R.string.menu_small_icon };
        all[base.length + 1] = new int[] { 18, R.string.menu_thumb_icon };
        optionsMenu(activity, all, l);
    }

    public static void showClearTaskMenu(Activity activity, com.bradarel.widget.menu.OptionsMenu.OnItemClickListener l) {
        // A single row, id 11; what it does is up to the listener.
        optionsMenu(activity, new int[][] { { 11, R.string.menu_clear_task } }, l);
    }

    /** Menu of a workshop: talk; leave; rename and delete for its owner. */
    public static void showWorkshopMenu(Activity activity, com.bradarel.model.biz.TalkBizInfo talk,
            com.bradarel.widget.menu.OptionsMenu.OnItemClickListener l) {
        // The user is the owner when the talk's owner id equals LoginedUser's id. Only then are
        // rename (6) and delete (7) added after talk (9) and leave (5).
        boolean owner = talk.getOwnerId() == com.bradarel.logic.manage.LoginedUser.getId(activity);
        java.util.List<int[]> entries = new java.util.ArrayList<>();
        entries.add(new int[] { 9, R.string.menu_talk });
        entries.add(new int[] { 5, R.string.menu_exit_workshop });
        if (owner) {
            entries.add(new int[] { 6, R.string.menu_rename_workshop });
            entries.add(new int[] { 7, R.string.menu_delete_workshop });
        }
        optionsMenu(activity, entries.toArray(new int[0][]), l);
    }

    /** Menu of a colleague: talk to them, or see what they did. */
    public static void showUsersMenu(int userId, Activity activity, com.bradarel.widget.menu.OptionsMenu.OnItemClickListener l) {
        // Two fixed rows, talk (9) and user log (10), identical for every user.
        optionsMenu(activity, new int[][] { { 9, R.string.menu_talk }, { 10, R.string.menu_user_log } }, l);
    }

    /** The main screen's menu: settings, sign out, exit. */
    public static void showBaseMenu(final Activity activity) {
        // Unlike the other menus, the listener is built in here, so ids 1 to 3 are handled without
        // the caller.
        optionsMenu(activity, new int[][] { { 1, R.string.menu_setting }, { 2, R.string.menu_loginout }, { 3, R.string.menu_exit } },
                new com.bradarel.widget.menu.OptionsMenu.OnItemClickListener() {
                    @Override
                    public void onClicked(com.bradarel.widget.menu.OptionsMenu.MenuInfo item) {
                        if (item.id == 1) {
                            // The settings screen is named by a class-name string, so renaming
                            // that class breaks this only at run time.
                            activity.startActivity(new android.content.Intent().setClassName(activity, "com.bradarel.ui.CloudocSettingActivity"));
                        } else if (item.id == 2) {
                            // Sign-out goes to StateManager with the Application rather than the
                            // activity.
                            com.bradarel.logic.manage.StateManager.offLineFromLoginOut(activity.getApplication(), true);
                        } else if (item.id == 3) {
                            // Exit is sent as a broadcast with this action string, so it reaches
                            // every receiver registered for that action instead of finishing only
                            // this activity.
                            activity.sendBroadcast(new android.content.Intent("com.bradarel.BROADCAST_EXIT"));
                        }
                    }
                });
    }

    /** A text input (a name) with a starting text; the result goes to the listener. */
    public static void showInputDialog(Activity activity, String text, final com.bradarel.widget.InputDialog.OnResultClickListener l) {
        com.bradarel.widget.InputDialog dialog = new com.bradarel.widget.InputDialog(activity);
        // The given text is set as the hint, not as content. A null text leaves the dialog's own
        // hint.
        if (text != null) dialog.hint(text);
        dialog.onInputListener(new com.bradarel.widget.InputDialog.OnInputListener() {
            @Override
            public void onInput(android.app.Dialog d, CharSequence hint, CharSequence content) {
                // l is only used when input is submitted, so it must not be null by then.
                l.onResult(d, hint, content);
            }
        });
        dialog.show();
    }

    /** The name of a new workshop. */
    public static void showCreateWorkshopMenu(Activity activity, com.bradarel.widget.InputDialog.OnResultClickListener l) {
        // The prompt is the R.string.workshop_create text, passed as the hint.
        showInputDialog(activity, activity.getString(R.string.workshop_create), l);
    }

    /** A question with title; the positive button runs the listener. */
    public static void showMessageDialog(Activity activity, String title, String message, final View.OnClickListener positive) {
        // A null title shows just the message; otherwise the title sits on the line above the
        // message. A null positive listener leaves the positive button as a plain close.
        message(activity, title == null ? message : title + "\n" + message, positive == null ? null : new Runnable() {
            @Override
            public void run() {
                // onClick receives a null View, so a listener passed here must not read its
                // argument.
                positive.onClick(null);
            }
        });
    }

    /** An edited document is back: offer to send it to the server as a new version. */
    public static void showCommitEditDialog(final long fileId, final long serverId, final String fileName,
            final String version, final String filePath, final Activity activity) {
        // The file name fills the placeholder in the dialog_commit_edit string.
        message(activity, activity.getString(R.string.dialog_commit_edit, fileName), new Runnable() {
            @Override
            public void run() {
                // The program's editing upload (new version, then the lock released) for the file's server.
                com.bradarel.model.ServerInfo server = com.bradarel.utils.HostUtils.getServerInfo(activity, serverId);
                // When no server matches serverId nothing is queued, and the dialog is already
                // closed, so the user sees no further message.
                if (server != null)
                    com.bradarel.core.services.ServicesManager.newInstance(activity).enqueueEditingWorker(server.getServerCode(), fileId, fileName, filePath);
            }
        });
    }

    /** The account's licence ran out: the user is told and the screen closes. */
    public static void showExpiredDialog(final Activity activity) {
        message(activity, activity.getString(R.string.dialog_expired), new Runnable() {
            @Override
            public void run() {
                // finish runs only after message() has dismissed the dialog.
                activity.finish();
            }
        });
    }

    /** The document has no local copy of this version: offer to download it. */
    public static void showOpenFileDialog(final com.bradarel.model.biz.BaseBizExInfo info, final String serverCode, final Activity activity) {
        message(activity, activity.getString(R.string.dialog_download_newer, info.getFName()), new Runnable() {
            @Override
            public void run() {
                // As ui.adapter.TaskAdapter.startDown asks the transfer service for a download.
                android.content.Intent io = new android.content.Intent().setClassName(activity, "com.bradarel.service.io.DocUDService");
                // The service is named by a string and the extras use string keys and values, so
                // the compiler cannot check that they match what the service reads.
                io.putExtra("DATA_ACTION", "ACTION_DOWNLOAD");
                io.putExtra("DATA_FLAG", "FLAG_ADD");
                io.putExtra("DATA_FILEID", info.getFid());
                io.putExtra("DATA_VERSION", info.getVersion());
                io.putExtra("DATA_SERVERCODE", serverCode);
                activity.startService(io);
            }
        });
    }

    /** A newer app version is on the server: offer to fetch it. */
    public static void showNewVersionDialog(final Activity activity) {
        message(activity, activity.getString(R.string.dialog_new_version), new Runnable() {
            @Override
            public void run() {
                // The update address from VersionUtils is opened with ACTION_VIEW, so any app that
                // handles that URI can take it.
                activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(VersionUtils.getNewApkURL(activity))));
            }
        });
    }
}
