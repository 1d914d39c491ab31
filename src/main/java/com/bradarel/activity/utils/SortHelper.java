/*
 * Reorders a list of document items for display, given a sort number and a sort mode. The public
 * sort method picks one routine per sort number. Each routine splits the items into folders (type
 * DOC_TYPE_FOLDER or 4) and files, orders each group, then clears the caller's list and refills it
 * with folders first. The list passed in is therefore changed in place and returned. Text keys are
 * compared through KeyIndexAstInfo, which turns each character into an int and ranks characters
 * listed in the chinese_index.txt asset by their position in that file.
 */
package com.bradarel.activity.utils;

import android.content.Context;

import com.bradarel.Constant;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Holds only static methods and no state. Each sortKeySeparateEnglishChinese or
 * sortNameSeparateEnglishChinese call reads the asset again, so one auto sort loads the index map
 * at least twice.
 */
public class SortHelper {
    /**
     * Reads the whole asset and maps each character to its position in the decoded text, so a
     * character's rank is where it sits in the file. If a character appears twice, put keeps the
     * later position. On any exception the stack trace is printed and the map built so far is
     * returned, possibly empty; every character then falls back to its own code value.
     */
    private static HashMap<Character, Integer> initChineseIndexMap(Context context) {
        final HashMap<Character, Integer> chineseIndexMap = new HashMap<>();
        try {
            InputStream is = context.getAssets().open("chinese_index.txt");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            // The bytes are decoded only after the whole file is read, so a multi-byte UTF-8
            // character split across two 1024-byte reads still decodes as one character.
            final char[] chineseSortProxy = baos.toString("UTF-8").toCharArray();
            for (int i = 0; i < chineseSortProxy.length; i++) {
                chineseIndexMap.put(chineseSortProxy[i], i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chineseIndexMap;
    }

    /**
     * 按名称升序排序，汉字按 chinese_index.txt 中的顺序排列。
     */
    private static ArrayList<BaseBizExInfo> sortNameSeparateEnglishChinese(Context context, ArrayList<BaseBizExInfo> bizList) {
        final HashMap<Character, Integer> chineseIndexMap = initChineseIndexMap(context);
        ArrayList<KeyIndexAstInfo> keysIndexAstList = new ArrayList<>();
        HashMap<String, ArrayList<BaseBizExInfo>> keyNameMap = new HashMap<>();

        String fName;
        for (BaseBizExInfo bizInfo : bizList) {
            fName = bizInfo.getfName();
            // One key is made per item, duplicates included. The sorted key list is therefore
            // exactly as long as bizList, and every item reaches the output.
            keysIndexAstList.add(new KeyIndexAstInfo(fName, chineseIndexMap));
            ArrayList<BaseBizExInfo> sameNameList = keyNameMap.get(fName);
            if (sameNameList == null) {
                sameNameList = new ArrayList<>();
                keyNameMap.put(fName, sameNameList);
            }
            sameNameList.add(bizInfo);
        }
        // State 1 fixes this sort as ascending, whatever mode the outer sort was asked for.
        Collections.sort(keysIndexAstList, new KeyIndexComparator(1) {
            @Override
            public int compare(KeyIndexAstInfo o1, KeyIndexAstInfo o2) {
                int minKeyLen = o1.getKeysIndex().length > o2.getKeysIndex().length ? o2.getKeysIndex().length : o1.getKeysIndex().length;
                // Only state 2 reverses the order; any other value sorts ascending.
                boolean isDesc = (state == 2);
                int key1, key2;
                // The int arrays are compared position by position, and the first differing value
                // decides. For example, 'ac' is [97,99] and 'ab' is [97,98]; at position 1, 99 >
                // 98, so 'ac' sorts after 'ab' in ascending order.
                for (int i = 0; i < minKeyLen; i++) {
                    key1 = (o1.getKeysIndex()[i]);
                    key2 = (o2.getKeysIndex()[i]);
                    if (key1 == key2) {
                        continue;
                    }
                    return key1 > key2 ? (isDesc ? -1 : 1) : (isDesc ? 1 : -1);
                }
                // When one array is a prefix of the other, the shorter sorts first in ascending
                // order. For example, 'ab' [97,98] comes before 'abc' [97,98,99].
                if (o1.getKeysIndex().length > o2.getKeysIndex().length) {
                    return isDesc ? -1 : 1;
                }
                if (o1.getKeysIndex().length < o2.getKeysIndex().length) {
                    return isDesc ? 1 : -1;
                }
                return 0;
            }
        });
        ArrayList<BaseBizExInfo> sortedBizList = new ArrayList<>();
        for (KeyIndexAstInfo keysIndexAstInfo : keysIndexAstList) {
            // Items are looked up by name. Items with the same name share one map entry that holds
            // all of them in input order, and each key in the list takes the next one.
            ArrayList<BaseBizExInfo> sameNameList = keyNameMap.get(keysIndexAstInfo.getKey());
            if (sameNameList != null && !sameNameList.isEmpty()) {
                sortedBizList.add(sameNameList.remove(0));
            }
        }
        return sortedBizList;
    }

    /**
     * Groups items by a key chosen from sortType: 5 uses FileUtils.getFileType of the name, 6 the
     * last operator name, and any other value the name itself. One KeyIndexAstInfo is made per
     * distinct key, the keys are sorted in sortMode, and the groups are appended in key order. A
     * null list returns null. Every key must be non-null, because KeyIndexAstInfo lowercases it.
     */
    private static ArrayList<BaseBizExInfo> sortKeySeparateEnglishChinese(Context context, ArrayList<BaseBizExInfo> bizList, int sortType, final int sortMode) {
        if (bizList == null) {
            return null;
        }
        final HashMap<Character, Integer> chineseIndexMap = initChineseIndexMap(context);
        ArrayList<KeyIndexAstInfo> keysIndexAstList = new ArrayList<>();
        HashMap<String, ArrayList<BaseBizExInfo>> keysBizMap = new HashMap<>();

        String fName;
        int bizSize;
        ArrayList<BaseBizExInfo> sortedBizList;
        ArrayList<BaseBizExInfo> tempList;

        for (BaseBizExInfo bizInfo : bizList) {
            fName = bizInfo.getfName();
            if (sortType == 5) {
                fName = FileUtils.getFileType(bizInfo.getfName());
            } else if (sortType == 6) {
                fName = bizInfo.getLastOperatorName();
            }
            sortedBizList = keysBizMap.get(fName);
            if (sortedBizList == null) {
                sortedBizList = new ArrayList<>();
            }
            // The list is empty only when the key is first seen, so each distinct key enters the
            // sort list exactly once.
            if (sortedBizList.isEmpty()) {
                keysIndexAstList.add(new KeyIndexAstInfo(fName, chineseIndexMap));
            }
            sortedBizList.add(bizInfo);
            // put runs for every item but stores a new list only the first time; later calls store
            // the same list again.
            keysBizMap.put(fName, sortedBizList);
        }

        // A sortMode of 2 gives descending key order; any other value gives ascending.
        Collections.sort(keysIndexAstList, new KeyIndexComparator(sortMode) {
            @Override
            public int compare(KeyIndexAstInfo o1, KeyIndexAstInfo o2) {
                int minKeyLen = o1.getKeysIndex().length > o2.getKeysIndex().length ? o2.getKeysIndex().length : o1.getKeysIndex().length;
                boolean isDesc = (state == 2);
                int key1, key2;
                for (int i = 0; i < minKeyLen; i++) {
                    key1 = (o1.getKeysIndex()[i]);
                    key2 = (o2.getKeysIndex()[i]);
                    if (key1 == key2) {
                        continue;
                    }
                    return key1 > key2 ? (isDesc ? -1 : 1) : (isDesc ? 1 : -1);
                }
                if (o1.getKeysIndex().length > o2.getKeysIndex().length) {
                    return isDesc ? -1 : 1;
                }
                if (o1.getKeysIndex().length < o2.getKeysIndex().length) {
                    return isDesc ? 1 : -1;
                }
                return 0;
            }
        });
        ArrayList<BaseBizExInfo> keySortedBizList = new ArrayList<>();
        for (KeyIndexAstInfo keysIndexAstInfo : keysIndexAstList) {
            tempList = keysBizMap.get(keysIndexAstInfo.getKey());
            if (tempList == null) {
                continue;
            }
            bizSize = tempList.size();
            // Groups keyed by type or user are then ordered by name, always ascending even when
            // sortMode is 2. For name keys, a group holds items with equal names, and they keep
            // their input order. Example: with sortType 6, two items by the same operator named
            // 'b' then 'a' come out as 'a', 'b'.
            if ((sortType == 5 || sortType == 6) && bizSize > 1) {
                tempList = sortNameSeparateEnglishChinese(context, tempList);
            }
            keySortedBizList.addAll(tempList);
        }
        return keySortedBizList;
    }

    /**
     * Dispatches on sortNo: 1 auto, 2 name, 3 size, 4 time, 5 type, 6 user. Any other value
     * returns bizList untouched. Every routine clears and refills bizList, so the returned list is
     * the argument itself with its old order gone.
     */
    public static ArrayList<BaseBizExInfo> sort(Context context, int sortNo, int sortMode, ArrayList<BaseBizExInfo> bizList) {
        if (sortNo == 1) {
            return sortAuto(context, bizList);
        }
        if (sortNo == 2) {
            return sortName(context, bizList, sortMode);
        }
        if (sortNo == 5) {
            return sortType(context, bizList, sortMode);
        }
        if (sortNo == 4) {
            return sortTime(bizList, sortMode);
        }
        if (sortNo == 6) {
            return sortUser(context, bizList, sortMode);
        }
        if (sortNo == 3) {
            return sortSize(context, bizList, sortMode);
        }
        return bizList;
    }

    /**
     * Puts each item into the first matching bucket, checked in order: positive index, then
     * nonzero customized value, then folder, then file. Indexed items sort by index ascending,
     * customized items by customized value ascending, and folders and files each by name
     * ascending. The list is refilled in bucket order. For example, items with index 2, index 1,
     * customized 5 and a folder come out as index 1, index 2, customized 5, folder.
     */
    private static ArrayList<BaseBizExInfo> sortAuto(Context context, ArrayList<BaseBizExInfo> bizList) {
        ArrayList<BaseBizExInfo> indexedBizList = new ArrayList<>();
        ArrayList<BaseBizExInfo> customizedBizList = new ArrayList<>();
        ArrayList<BaseBizExInfo> folderBizList = new ArrayList<>();
        ArrayList<BaseBizExInfo> fileBizList = new ArrayList<>();

        int fType, customized, index;
        for (BaseBizExInfo bizInfo : bizList) {
            index = bizInfo.getIndex();
            if (index > 0) {
                indexedBizList.add(bizInfo);
                continue;
            }
            customized = bizInfo.getCustomized();
            if (customized != 0) {
                customizedBizList.add(bizInfo);
                continue;
            }
            fType = bizInfo.getfType();
            // An item whose fType matches none of these cases joins no bucket and is dropped when
            // bizList is cleared. The same split is used by every routine below.
            switch (fType) {
                case Constant.Doc.DOC_TYPE_FOLDER:
                case 4:
                    folderBizList.add(bizInfo);
                    break;
                case Constant.Doc.DOC_TYPE_FILE:
                    fileBizList.add(bizInfo);
                    break;
            }
        }
        if (!indexedBizList.isEmpty()) {
            Collections.sort(indexedBizList, new Comparator<BaseBizExInfo>() {
                @Override
                public int compare(BaseBizExInfo o1, BaseBizExInfo o2) {
                    // Comparing with < and > rather than subtracting keeps extreme values from
                    // overflowing the result.
                    return o1.getIndex() < o2.getIndex() ? -1 : o1.getIndex() > o2.getIndex() ? 1 : 0;
                }
            });
        }
        if (!customizedBizList.isEmpty()) {
            Collections.sort(customizedBizList, new Comparator<BaseBizExInfo>() {
                @Override
                public int compare(BaseBizExInfo o1, BaseBizExInfo o2) {
                    return o1.getCustomized() < o2.getCustomized() ? -1 : o1.getCustomized() > o2.getCustomized() ? 1 : 0;
                }
            });
        }

        // sortType 1 keys on the name and mode 1 is ascending, so auto order always lists folders
        // and files by name through the index map.
        folderBizList = sortKeySeparateEnglishChinese(context, folderBizList, 1, 1);
        fileBizList = sortKeySeparateEnglishChinese(context, fileBizList, 1, 1);

        // Clearing comes only after all buckets are filled, since the loop above iterates bizList
        // itself.
        bizList.clear();

        bizList.addAll(indexedBizList);
        bizList.addAll(customizedBizList);
        bizList.addAll(folderBizList);
        bizList.addAll(fileBizList);
        return bizList;
    }

    private static ArrayList<BaseBizExInfo> sortName(Context context, ArrayList<BaseBizExInfo> bizList, int sortMode) {
        ArrayList<BaseBizExInfo> folderBizList = new ArrayList<>();
        ArrayList<BaseBizExInfo> fileBizList = new ArrayList<>();

        int fType;
        for (BaseBizExInfo bizInfo : bizList) {
            fType = bizInfo.getfType();
            switch (fType) {
                case Constant.Doc.DOC_TYPE_FOLDER:
                case 4:
                    folderBizList.add(bizInfo);
                    break;
                case Constant.Doc.DOC_TYPE_FILE:
                    fileBizList.add(bizInfo);
                    break;
            }
        }

        // Both groups key on the name in the caller's mode. Items with equal names keep their
        // input order.
        folderBizList = sortKeySeparateEnglishChinese(context, folderBizList, 2, sortMode);
        fileBizList = sortKeySeparateEnglishChinese(context, fileBizList, 2, sortMode);

        bizList.clear();

        bizList.addAll(folderBizList);
        bizList.addAll(fileBizList);
        return bizList;
    }

    private static ArrayList<BaseBizExInfo> sortType(Context context, ArrayList<BaseBizExInfo> bizList, int sortMode) {
        ArrayList<BaseBizExInfo> folderBizList = new ArrayList<>();
        ArrayList<BaseBizExInfo> fileBizList = new ArrayList<>();

        int fType;
        for (BaseBizExInfo bizInfo : bizList) {
            fType = bizInfo.getfType();
            switch (fType) {
                case Constant.Doc.DOC_TYPE_FOLDER:
                case 4:
                    folderBizList.add(bizInfo);
                    break;
                case Constant.Doc.DOC_TYPE_FILE:
                    fileBizList.add(bizInfo);
                    break;
            }
        }

        // Folders sort by name, always ascending. Only files follow sortMode, keyed by
        // FileUtils.getFileType and ordered by name within each type.
        folderBizList = sortKeySeparateEnglishChinese(context, folderBizList, 2, 1);
        fileBizList = sortKeySeparateEnglishChinese(context, fileBizList, 5, sortMode);

        bizList.clear();

        bizList.addAll(folderBizList);
        bizList.addAll(fileBizList);
        return bizList;
    }

    /**
     * Orders each group by the value TimeUtils.parseTime gives for the last-operate time. Mode 1
     * puts the smallest value first and mode 2 the largest. Any other mode leaves both groups in
     * input order.
     */
    private static ArrayList<BaseBizExInfo> sortTime(ArrayList<BaseBizExInfo> bizList, int sortMode) {
        ArrayList<BaseBizExInfo> folderBizList = new ArrayList<>();
        ArrayList<BaseBizExInfo> fileBizList = new ArrayList<>();

        int fType;
        for (BaseBizExInfo bizInfo : bizList) {
            fType = bizInfo.getfType();
            switch (fType) {
                case Constant.Doc.DOC_TYPE_FOLDER:
                case 4:
                    folderBizList.add(bizInfo);
                    break;
                case Constant.Doc.DOC_TYPE_FILE:
                    fileBizList.add(bizInfo);
                    break;
            }
        }

        if (sortMode == 1) {
            Collections.sort(folderBizList, new Comparator<BaseBizExInfo>() {
                @Override
                public int compare(BaseBizExInfo o1, BaseBizExInfo o2) {
                    // The time string is parsed on every comparison, so one sort parses each
                    // item's time many times.
                    long time1 = TimeUtils.parseTime(o1.getLastOperateTime());
                    long time2 = TimeUtils.parseTime(o2.getLastOperateTime());
                    if (time1 > time2) {
                        return 1;
                    } else if (time1 < time2) {
                        return -1;
                    }
                    return 0;
                }
            });
            Collections.sort(fileBizList, new Comparator<BaseBizExInfo>() {
                @Override
                public int compare(BaseBizExInfo o1, BaseBizExInfo o2) {
                    long time1 = TimeUtils.parseTime(o1.getLastOperateTime());
                    long time2 = TimeUtils.parseTime(o2.getLastOperateTime());
                    if (time1 > time2) {
                        return 1;
                    } else if (time1 < time2) {
                        return -1;
                    }
                    return 0;
                }
            });
        }
        if (sortMode == 2) {
            Collections.sort(folderBizList, new Comparator<BaseBizExInfo>() {
                @Override
                public int compare(BaseBizExInfo o1, BaseBizExInfo o2) {
                    long time1 = TimeUtils.parseTime(o1.getLastOperateTime());
                    long time2 = TimeUtils.parseTime(o2.getLastOperateTime());
                    if (time1 > time2) {
                        return -1;
                    } else if (time1 < time2) {
                        return 1;
                    }
                    return 0;
                }
            });
            Collections.sort(fileBizList, new Comparator<BaseBizExInfo>() {
                @Override
                public int compare(BaseBizExInfo o1, BaseBizExInfo o2) {
                    long time1 = TimeUtils.parseTime(o1.getLastOperateTime());
                    long time2 = TimeUtils.parseTime(o2.getLastOperateTime());
                    if (time1 > time2) {
                        return -1;
                    } else if (time1 < time2) {
                        return 1;
                    }
                    return 0;
                }
            });
        }

        bizList.clear();

        bizList.addAll(folderBizList);
        bizList.addAll(fileBizList);
        return bizList;
    }

    private static ArrayList<BaseBizExInfo> sortUser(Context context, ArrayList<BaseBizExInfo> bizList, int sortMode) {
        ArrayList<BaseBizExInfo> folderBizList = new ArrayList<>();
        ArrayList<BaseBizExInfo> fileBizList = new ArrayList<>();

        int fType;
        for (BaseBizExInfo bizInfo : bizList) {
            fType = bizInfo.getfType();
            switch (fType) {
                case Constant.Doc.DOC_TYPE_FOLDER:
                case 4:
                    folderBizList.add(bizInfo);
                    break;
                case Constant.Doc.DOC_TYPE_FILE:
                    fileBizList.add(bizInfo);
                    break;
            }
        }

        // Both groups key on the last operator name in sortMode. Items that share an operator are
        // then ordered by name ascending.
        folderBizList = sortKeySeparateEnglishChinese(context, folderBizList, 6, sortMode);
        fileBizList = sortKeySeparateEnglishChinese(context, fileBizList, 6, sortMode);

        bizList.clear();

        bizList.addAll(folderBizList);
        bizList.addAll(fileBizList);
        return bizList;
    }

    private static ArrayList<BaseBizExInfo> sortSize(Context context, ArrayList<BaseBizExInfo> bizList, int sortMode) {
        ArrayList<BaseBizExInfo> folderBizList = new ArrayList<>();
        ArrayList<BaseBizExInfo> fileBizList = new ArrayList<>();

        int fType;
        for (BaseBizExInfo bizInfo : bizList) {
            fType = bizInfo.getfType();
            switch (fType) {
                case Constant.Doc.DOC_TYPE_FOLDER:
                case 4:
                    folderBizList.add(bizInfo);
                    break;
                case Constant.Doc.DOC_TYPE_FILE:
                    fileBizList.add(bizInfo);
                    break;
            }
        }

        // Folders always sort by name ascending. sortType 3 selects the name as key and adds no
        // inner sort.
        folderBizList = sortKeySeparateEnglishChinese(context, folderBizList, 3, 1);

        // Files sort by getFileSize, ascending for mode 1 and descending for mode 2. Other modes
        // keep the files in input order.
        if (sortMode == 1) {
            Collections.sort(fileBizList, new Comparator<BaseBizExInfo>() {
                @Override
                public int compare(BaseBizExInfo o1, BaseBizExInfo o2) {
                    if (o1.getFileSize() > o2.getFileSize()) {
                        return 1;
                    } else if (o1.getFileSize() < o2.getFileSize()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } else if (sortMode == 2) {
            Collections.sort(fileBizList, new Comparator<BaseBizExInfo>() {
                @Override
                public int compare(BaseBizExInfo o1, BaseBizExInfo o2) {
                    if (o1.getFileSize() > o2.getFileSize()) {
                        return -1;
                    } else if (o1.getFileSize() < o2.getFileSize()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        bizList.clear();

        bizList.addAll(folderBizList);
        bizList.addAll(fileBizList);
        return bizList;
    }

    /**
     * Carries the sort direction into the anonymous comparators above, which read state and treat
     * 2 as descending.
     */
    private abstract static class KeyIndexComparator implements Comparator<KeyIndexAstInfo> {
        int state;

        KeyIndexComparator(int state) {
            this.state = state;
        }
    }

    /**
     * Pairs a key with its int code array. getKey returns the key as passed, not lowercased, so it
     * matches the map keys used for grouping.
     */
    private static class KeyIndexAstInfo {
        /**
         * A character found in the index map gets this offset plus its position. Mapped characters
         * therefore rank among themselves in file order, and after any unmapped character with a
         * smaller code, such as an ASCII letter that is not in the map.
         */
        static final int FIRST_CHINESE_INDEX = 19968;
        private int[] keysIndex;
        private String key;

        KeyIndexAstInfo(String key, HashMap<Character, Integer> chineseIndexMap) {
            this.key = key;
            // Lowercasing makes the comparison ignore case: 'A' and 'a' both become 97. The two
            // keys still form separate groups in the maps above, but they compare as equal.
            char[] firstChar = key.toLowerCase().toCharArray();
            keysIndex = new int[firstChar.length];
            Integer chineseIndex;
            for (int j = 0; j < firstChar.length; j++) {
                chineseIndex = chineseIndexMap.get(firstChar[j]);
                // Example: a character at position 3 in the file gets 19971, while 'b', if absent
                // from the map, stays 98.
                if (chineseIndex != null && chineseIndex >= 0) {
                    keysIndex[j] = FIRST_CHINESE_INDEX + chineseIndex;
                } else {
                    keysIndex[j] = firstChar[j];
                }
            }
        }

        /**
         * Returns the internal array itself; the comparators only read it.
         */
        int[] getKeysIndex() {
            return keysIndex;
        }

        String getKey() {
            return key;
        }
    }
}
