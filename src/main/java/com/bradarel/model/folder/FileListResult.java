/*
 * Wraps a file listing: a result code and a DataInfo holding a count, the FileInfo items and the
 * sort settings, whose defaults come from OrderTypeInfo.newInstance.
 */
package com.bradarel.model.folder;

import java.util.ArrayList;

public class FileListResult {
    public int result;
    public DataInfo data;

    public static class DataInfo {
        public int count;
        public OrderTypeInfo orderTypeInfo;
        public ArrayList<FileInfo> itemList;
    }

    public static class OrderTypeInfo {
        public boolean hasCustomOrder; //是否有自定义排序
        public int orderState; //1：升序；2：降序
        public int orderType; //1:自定义排序；2：按名称；3：按大小；4：按修改时间；5：按类型；6：按修改人 (OptionSortDialog)

        /**
         * Defaults to no custom order, ascending (orderState 1) and sorting by name (orderType 2).
         */
        public static OrderTypeInfo newInstance() {
            OrderTypeInfo info = new OrderTypeInfo();
            info.hasCustomOrder = false;
            info.orderState = 1;
            info.orderType = 2;
            return info;
        }
    }
}
