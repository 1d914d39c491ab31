/*
 * Sorts a list of mail items by file name, sender, title, send time or file size, in ascending or
 * descending order. For the text fields, items are grouped by their key string. Each distinct key
 * becomes a KeyIndexAstInfo, which is an int array in which each character listed in an asset
 * table gets 0x4E00 plus its table position, and every other character keeps its own code. The
 * keys are compared element by element, and the groups are then written out in key order. Sorts by
 * time and by size use plain numeric comparators. The size sort first runs the key pass, so items
 * of equal size stay in file-name order.
 */
package com.bradarel.activity.utils;

import android.content.Context;

import com.bradarel.model.biz.BaseEmailBizInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EmailSortUtils {

    /**
     * Reads the whole asset as UTF-8 text and maps each character to its position in that text. A
     * character that appears twice keeps its last position, because put overwrites. On any
     * exception the trace is printed and the map is returned as filled so far, possibly empty;
     * every character then ranks by its own code.
     */
    private static HashMap<Character, Integer> initChineseIndexMap(Context context) {
        HashMap<Character, Integer> chineseIndexMap = new HashMap<>();
        try {
            InputStream is = context.getAssets().open("chinese_index.txt");
            int size;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while ((size = is.read(buffer)) != -1) {
                stream.write(buffer, 0, size);
            }
            String text = stream.toString("UTF-8");
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chineseIndexMap.put(chars[i], i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chineseIndexMap;
    }

    /**
     * Carries the sort direction for the anonymous comparators below. A state of 2 means
     * descending; any other value, including 0 or 3, gives ascending.
     */
    private static abstract class KeyIndexComparator implements Comparator<KeyIndexAstInfo> {

        int state;

        KeyIndexComparator(int state) {
            this.state = state;
        }
    }

    /**
     * Holds the original key, used to look up its group in the data map, together with the rank
     * array that is actually compared.
     */
    private static class KeyIndexAstInfo {
        /**
         * This is the first code point of the CJK Unified Ideographs block. Table characters are
         * ranked from here by their table position, so every one of them sorts after ASCII
         * characters, whose codes are below 128.
         */
        static final int FIRST_CHINESE_INDEX = 0x4E00;
        private int[] keysIndex;
        private String key;

        /**
         * The key must be non-null because it is lowercased, which makes "Ab" and "ab" both become
         * {97, 98}. A character at table position 5 becomes 0x4E00 + 5 = 19973.
         */
        KeyIndexAstInfo(String key, HashMap<Character, Integer> indexMap) {
            this.key = key;
            char[] keyChars = key.toLowerCase().toCharArray();
            keysIndex = new int[keyChars.length];
            for (int i = 0; i < keyChars.length; i++) {
                Integer chI = indexMap.get(keyChars[i]);
                if (chI != null && chI >= 0) {
                    keysIndex[i] = FIRST_CHINESE_INDEX + chI;
                } else {
                    keysIndex[i] = keyChars[i];
                }
            }
        }

        int[] getKeysIndex() {
            return keysIndex;
        }

        String getKey() {
            return key;
        }
    }

    /**
     * Groups items by file name and always orders the groups ascending, because state is fixed at
     * 1. Items that share a name keep their input order inside their group.
     */
    private static ArrayList<BaseEmailBizInfo> sortNameSeparateEnglishChinese(Context context,
                                                                              ArrayList<BaseEmailBizInfo> arrayList) {
        HashMap<Character, Integer> mChiIndexMap = initChineseIndexMap(context);
        ArrayList<KeyIndexAstInfo> mKeysIndexAstArray = new ArrayList<>();
        HashMap<String, ArrayList<BaseEmailBizInfo>> mData = new HashMap<>();
        for (BaseEmailBizInfo mailBizInfo : arrayList) {
            String key = mailBizInfo.getfName();
            ArrayList<BaseEmailBizInfo> mailBizInfos = mData.get(key);
            if (mailBizInfos == null) {
                mailBizInfos = new ArrayList<>();
                // A rank entry is made only for the first item with a given name, so the sort
                // orders distinct names rather than individual items.
                mKeysIndexAstArray.add(new KeyIndexAstInfo(key, mChiIndexMap));
                mData.put(key, mailBizInfos);
            }
            mailBizInfos.add(mailBizInfo);
        }
        Collections.sort(mKeysIndexAstArray, new KeyIndexComparator(1) {

            @Override
            public int compare(KeyIndexAstInfo lhs, KeyIndexAstInfo rhs) {
                // Compares only the shared prefix first; the length decides only when that prefix
                // is equal.
                int minLength = lhs.getKeysIndex().length;
                if (lhs.getKeysIndex().length > rhs.getKeysIndex().length)
                    minLength = rhs.getKeysIndex().length;
                boolean isDescend = (state == 2);
                for (int i = 0; i < minLength; i++) {
                    if (lhs.getKeysIndex()[i] == rhs.getKeysIndex()[i])
                        continue;
                    else if (lhs.getKeysIndex()[i] > rhs.getKeysIndex()[i])
                        return isDescend ? -1 : 1;
                    else
                        return isDescend ? 1 : -1;
                }
                // All shared positions are equal, so the shorter key wins when ascending. For
                // example, "ab" {97,98} against "abc" {97,98,99} gives -1, and gives 1 when state
                // is 2.
                if (lhs.getKeysIndex().length > rhs.getKeysIndex().length) {
                    return isDescend ? -1 : 1;
                } else if (lhs.getKeysIndex().length < rhs.getKeysIndex().length) {
                    return isDescend ? 1 : -1;
                } else {
                    return 0;
                }
            }

        });
        ArrayList<BaseEmailBizInfo> data = new ArrayList<>();
        for (KeyIndexAstInfo keyAst : mKeysIndexAstArray) {
            // The sort only reorders keys taken from mData, so each one finds its group; the null
            // check does not change the result.
            ArrayList<BaseEmailBizInfo> list = mData.get(keyAst.getKey());
            if (list != null) {
                data.addAll(list);
            }
        }
        return data;
    }

    /**
     * Builds a key per item from sortKey and orders the key groups with direction state. It
     * returns a new list and leaves the input list as it was; null input gives null.
     */
    private static ArrayList<BaseEmailBizInfo> sortKeySeparateEnglishChinese(Context context,
                                                                             ArrayList<BaseEmailBizInfo> arrayList,
                                                                             int sortKey, int state) {
        if (arrayList == null)
            return null;
        HashMap<Character, Integer> mChiIndexMap = initChineseIndexMap(context);
        ArrayList<KeyIndexAstInfo> mKeysIndexAst = new ArrayList<>();
        HashMap<String, ArrayList<BaseEmailBizInfo>> mData = new HashMap<>();
        for (BaseEmailBizInfo mailBizInfo : arrayList) {
            // Any sortKey other than 6 or 7, such as 2 or 3, keeps the file name as the key.
            String key = mailBizInfo.getfName();
            // 6: by sender, 7: by title
            if (sortKey == 6) {
                // A null or empty sender name falls back to the sender address, so a mail without
                // a display name is grouped by its address.
                key = (mailBizInfo.getSenderName() == null ||
                        mailBizInfo.getSenderName().length() <= 0) ?
                        mailBizInfo.getSenderAddress() : mailBizInfo.getSenderName();
            } else if (sortKey == 7) {
                key = mailBizInfo.getMailTitle();
            }
            ArrayList<BaseEmailBizInfo> mailBizInfos = mData.get(key);
            if (mailBizInfos == null) {
                mailBizInfos = new ArrayList<>();
            }
            // The list is empty only when it was just created, so each distinct key adds exactly
            // one rank entry. Putting the list back on every pass only stores the same list again.
            if (mailBizInfos.isEmpty())
                mKeysIndexAst.add(new KeyIndexAstInfo(key, mChiIndexMap));
            mailBizInfos.add(mailBizInfo);
            mData.put(key, mailBizInfos);
        }

        Collections.sort(mKeysIndexAst, new KeyIndexComparator(state) {

            @Override
            public int compare(KeyIndexAstInfo lhs, KeyIndexAstInfo rhs) {
                int minLength = lhs.getKeysIndex().length;
                if (lhs.getKeysIndex().length > rhs.getKeysIndex().length)
                    minLength = rhs.getKeysIndex().length;
                boolean isDescend = (state == 2);
                for (int i = 0; i < minLength; i++) {
                    if (lhs.getKeysIndex()[i] == rhs.getKeysIndex()[i]) {
                        continue;
                    } else if (lhs.getKeysIndex()[i] > rhs.getKeysIndex()[i]) {
                        return isDescend ? -1 : 1;
                    } else {
                        return isDescend ? 1 : -1;
                    }
                }
                if (lhs.getKeysIndex().length > rhs.getKeysIndex().length) {
                    return isDescend ? -1 : 1;
                } else if (lhs.getKeysIndex().length < rhs.getKeysIndex().length) {
                    return isDescend ? 1 : -1;
                } else {
                    return 0;
                }
            }

        });

        ArrayList<BaseEmailBizInfo> data = new ArrayList<>();
        for (KeyIndexAstInfo keyAst : mKeysIndexAst) {
            ArrayList<BaseEmailBizInfo> list = mData.get(keyAst.getKey());
            if (list != null) {
                int count = list.size();
                // For sortKey 5 or 6, a group of two or more items is reordered by file name
                // ascending. For example, three mails from one sender come out name-sorted
                // whatever state is. A single-item group is copied as is.
                if ((sortKey == 5 || sortKey == 6) && count > 1)
                    list = sortNameSeparateEnglishChinese(context, list);

                data.addAll(list);
            }
        }
        return data;
    }

    // type: 2 name, 3 size, 4 send time, 6 sender, 7 title
    public static ArrayList<BaseEmailBizInfo> sort(Context context, int type, int state,
                                                   ArrayList<BaseEmailBizInfo> arrayList) {
        // An unknown type such as 5 returns the input unchanged. Key-based sorts return a new
        // list, while the time sort reorders the input in place, so callers must use the returned
        // list.
        if (type == 2) {
            arrayList = sortName(context, arrayList, state);
        } else if (type == 4) {
            arrayList = sortTime(arrayList, state);
        } else if (type == 6) {
            arrayList = sortUser(context, arrayList, state);
        } else if (type == 3) {
            arrayList = sortSize(context, arrayList, state);
        } else if (type == 7) {
            arrayList = sortTitle(context, arrayList, state);
        }
        return arrayList;
    }

    /**
     * sortKey 2 keys by file name; ties in the name are not re-sorted, because only 5 and 6
     * trigger the inner sort.
     */
    private static ArrayList<BaseEmailBizInfo> sortName(Context context,
                                                        ArrayList<BaseEmailBizInfo> arrayList,
                                                        int state) {
        return sortKeySeparateEnglishChinese(context, arrayList, 2, state);
    }

    /**
     * The title is the key, and items with the same title keep their input order.
     */
    private static ArrayList<BaseEmailBizInfo> sortTitle(Context context,
                                                         ArrayList<BaseEmailBizInfo> arrayList, int state) {
        return sortKeySeparateEnglishChinese(context, arrayList, 7, state);
    }

    /**
     * Sorts the given list in place. Any state other than 1 or 2 leaves its order untouched.
     */
    private static ArrayList<BaseEmailBizInfo> sortTime(ArrayList<BaseEmailBizInfo> arrayList, int state) {
        if (state == 1) {
            Collections.sort(arrayList, new Comparator<BaseEmailBizInfo>() {
                @Override
                public int compare(BaseEmailBizInfo lhs, BaseEmailBizInfo rhs) {
                    long l = lhs.getSendTime();
                    long r = rhs.getSendTime();
                    // Comparing the two longs directly keeps the sign correct for any send times,
                    // whereas returning their difference cast to int could overflow.
                    if (l > r) {
                        return 1;
                    } else if (l < r) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        if (state == 2) {
            Collections.sort(arrayList, new Comparator<BaseEmailBizInfo>() {
                @Override
                public int compare(BaseEmailBizInfo lhs, BaseEmailBizInfo rhs) {
                    long l = lhs.getSendTime();
                    long r = rhs.getSendTime();
                    if (l > r) {
                        return -1;
                    } else if (l < r) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        return arrayList;
    }

    /**
     * The sender is the key (name, or address when the name is empty). Mails from the same sender
     * are then sorted by file name.
     */
    private static ArrayList<BaseEmailBizInfo> sortUser(Context context,
                                                        ArrayList<BaseEmailBizInfo> arrayList, int state) {
        return sortKeySeparateEnglishChinese(context, arrayList, 6, state);
    }

    private static ArrayList<BaseEmailBizInfo> sortSize(Context context,
                                                        ArrayList<BaseEmailBizInfo> arrayList, int state) {
        // The list is first put into ascending file-name order. Collections.sort is stable, so the
        // size sort that follows keeps equal-size items in that name order; a state other than 1
        // or 2 returns the name order alone.
        arrayList = sortKeySeparateEnglishChinese(context, arrayList, 3, 1);
        if (state == 1) {
            Collections.sort(arrayList, new Comparator<BaseEmailBizInfo>() {
                @Override
                public int compare(BaseEmailBizInfo lhs, BaseEmailBizInfo rhs) {
                    if (lhs.getFileSize() > rhs.getFileSize()) {
                        return 1;
                    } else if (lhs.getFileSize() < rhs.getFileSize()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } else if (state == 2) {
            Collections.sort(arrayList, new Comparator<BaseEmailBizInfo>() {
                @Override
                public int compare(BaseEmailBizInfo lhs, BaseEmailBizInfo rhs) {
                    if (lhs.getFileSize() > rhs.getFileSize()) {
                        return -1;
                    } else if (lhs.getFileSize() < rhs.getFileSize()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        return arrayList;
    }
}
