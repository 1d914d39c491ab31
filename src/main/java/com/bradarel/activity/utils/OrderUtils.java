package com.bradarel.activity.utils;

import android.content.Context;

import com.bradarel.Constant;
import com.bradarel.model.folder.FileInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts a folder's items as the folder's order setting says (FileListResult.OrderTypeInfo), with
 * the sort codes of OptionSortDialog: orderType 1 the folder's own (custom) order, 2 name, 3 size,
 * 4 modified time, 5 type (extension), 6 modified by; orderState 1 ascending, 2 descending.
 * Folders always come before files.
 */
public class OrderUtils {

    public static ArrayList<FileInfo> sortFileList(Context context, int orderType, int orderState, ArrayList<FileInfo> files) {
        if (files == null) return null;
        final Collator collator = Collator.getInstance(context.getResources().getConfiguration().locale);
        Comparator<FileInfo> by;
        if (orderType == 1) {
            by = (a, b) -> Integer.compare(a.order, b.order);
        } else if (orderType == 3) {
            by = (a, b) -> Long.compare(a.fileSize, b.fileSize);
        } else if (orderType == 4) {
            by = (a, b) -> Long.compare(a.lastOperatorDate, b.lastOperatorDate);
        } else if (orderType == 5) {
            by = (a, b) -> collator.compare(extension(a), extension(b));
        } else if (orderType == 6) {
            by = (a, b) -> collator.compare(a.lastOperatorName == null ? "" : a.lastOperatorName,
                    b.lastOperatorName == null ? "" : b.lastOperatorName);
        } else {
            by = (a, b) -> collator.compare(name(a), name(b));
        }
        // equal keys keep name order
        by = by.thenComparing((a, b) -> collator.compare(name(a), name(b)));
        final Comparator<FileInfo> order = orderState == 2 ? by.reversed() : by;
        ArrayList<FileInfo> sorted = new ArrayList<>(files);
        Collections.sort(sorted, (a, b) -> {
            boolean fa = a.fType != Constant.Doc.DOC_TYPE_FILE, fb = b.fType != Constant.Doc.DOC_TYPE_FILE;
            if (fa != fb) return fa ? -1 : 1;
            return order.compare(a, b);
        });
        return sorted;
    }

    private static String extension(FileInfo info) {
        String name = name(info);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    private static String name(FileInfo info) {
        return info.fName == null ? "" : info.fName;
    }
}
