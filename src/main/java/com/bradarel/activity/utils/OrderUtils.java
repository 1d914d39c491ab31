package com.bradarel.activity.utils;

import android.content.Context;

import com.bradarel.model.folder.FileInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts a folder's items as the folder's order setting says (FileListResult.OrderTypeInfo):
 * orderType 1 by creation time, 2 by name, 3 by the custom order; orderState 1 ascending,
 * 2 descending. Folders always come before files.
 */
public class OrderUtils {

    public static ArrayList<FileInfo> sortFileList(Context context, int orderType, int orderState, ArrayList<FileInfo> files) {
        if (files == null) return null;
        final Collator collator = Collator.getInstance(context.getResources().getConfiguration().locale);
        Comparator<FileInfo> by;
        if (orderType == 1) {
            by = (a, b) -> Long.compare(a.createDate, b.createDate);
        } else if (orderType == 3) {
            by = (a, b) -> Integer.compare(a.order, b.order);
        } else {
            by = (a, b) -> collator.compare(name(a), name(b));
        }
        final Comparator<FileInfo> order = orderState == 2 ? by.reversed() : by;
        ArrayList<FileInfo> sorted = new ArrayList<>(files);
        Collections.sort(sorted, (a, b) -> {
            boolean fa = a.fType != 1, fb = b.fType != 1;
            if (fa != fb) return fa ? -1 : 1;
            return order.compare(a, b);
        });
        return sorted;
    }

    private static String name(FileInfo info) {
        return info.fName == null ? "" : info.fName;
    }
}
