/*
 * Reorders a list of BaseEmailBizInfo by name, size, send time, sender or subject, in either
 * direction. The text-keyed sorts first group items by an exact key. Each distinct key becomes an
 * array of ranks: characters found in the chinese_index.txt asset rank by their position in it,
 * and all others by their char value. The distinct keys are sorted and the groups are emitted in
 * key order, each group keeping its input order unless a name sub-sort applies. sort is the only
 * public entry; size ordering runs the name sort first and then a stable size sort on its result.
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

public class SortMailHelper {

    /**
     * Pairs a sort key with its per-character ranks; getKey keeps the original text for finding
     * its group, while the ranks come from the lowercased text.
     */
    private static class KeyIndexAstInfo {
        private String key;
        /**
         * One rank per char of the lowercased key, whose length can differ from key.length(); for
         * "aB" with neither char listed the ranks are 97 and 98.
         */
        private int[] keysIndex;
        // Characters listed in the index file are ranked from the start of the CJK block
        static final int FIRST_CHINESE_INDEX = 0x4E00;

        KeyIndexAstInfo(String key, HashMap<Character, Integer> map) {
            this.key = key;
            char[] keys = key.toLowerCase().toCharArray();
            keysIndex = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // A listed character at file position 5 gets rank 0x4E00 + 5 = 19973, so listed
                // characters rank above every unlisted char below 0x4E00, such as ASCII letters
                // and digits.
                Integer idx = map.get(keys[i]);
                if (idx != null && idx >= 0) {
                    keysIndex[i] = FIRST_CHINESE_INDEX + idx;
                } else {
                    // Unlisted characters, and every character when the index map is empty, fall
                    // back to their UTF-16 code unit.
                    keysIndex[i] = keys[i];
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
     * state holds the order code: 2 means descending and any other value ascending; each subclass
     * supplies compare.
     */
    private static abstract class KeyIndexComparator implements Comparator<KeyIndexAstInfo> {
        int state;

        KeyIndexComparator(int state) {
            this.state = state;
        }
    }

    /**
     * Builds a char to position map from the whole asset decoded as UTF-8. A character that
     * appears twice keeps its last position because put overwrites. Any read error is printed and
     * whatever was mapped so far is returned, possibly nothing.
     */
    private static HashMap<Character, Integer> initChineseIndexMap(Context context) {
        HashMap<Character, Integer> map = new HashMap<>();
        try {
            InputStream inputStream = context.getAssets().open("chinese_index.txt");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            char[] chars = outputStream.toString("UTF-8").toCharArray();
            for (int i = 0; i < chars.length; i++) {
                map.put(chars[i], i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * Orders items by getfName ascending only, since the comparator is built with state 1. Items
     * with an identical fName stay together in input order; names differing only in case get equal
     * ranks, so the stable sort keeps their groups in first-seen order.
     */
    private static ArrayList<BaseEmailBizInfo> sortNameSeparateEnglishChinese(Context context,
                                                                              ArrayList<BaseEmailBizInfo> infos) {
        HashMap<Character, Integer> map = initChineseIndexMap(context);
        ArrayList<KeyIndexAstInfo> keys = new ArrayList<>();
        HashMap<String, ArrayList<BaseEmailBizInfo>> groups = new HashMap<>();
        for (BaseEmailBizInfo info : infos) {
            String key = info.getfName();
            // Groups on the exact, case-sensitive name; ranks are built only the first time a name
            // appears, so keys holds each distinct name once.
            ArrayList<BaseEmailBizInfo> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
                keys.add(new KeyIndexAstInfo(key, map));
            }
            group.add(info);
        }

        Collections.sort(keys, new KeyIndexComparator(1) {
            @Override
            public int compare(KeyIndexAstInfo o1, KeyIndexAstInfo o2) {
                // Compares rank by rank up to the shorter length; when one key is a prefix of the
                // other, the shorter sorts first when ascending, e.g. "ab" before "abc".
                int minLength = o1.getKeysIndex().length > o2.getKeysIndex().length
                        ? o2.getKeysIndex().length
                        : o1.getKeysIndex().length;
                boolean descending = this.state == 2;
                for (int i = 0; i < minLength; i++) {
                    int key1 = o1.getKeysIndex()[i];
                    int key2 = o2.getKeysIndex()[i];
                    if (key1 == key2) {
                        continue;
                    }
                    if (key1 > key2) {
                        return descending ? -1 : 1;
                    } else {
                        return descending ? 1 : -1;
                    }

                }
                if (o1.getKeysIndex().length > o2.getKeysIndex().length) {
                    return descending ? -1 : 1;
                } else if (o1.getKeysIndex().length < o2.getKeysIndex().length) {
                    return descending ? 1 : -1;
                } else {
                    return 0;
                }
            }
        });

        // Concatenates the groups in sorted key order into a new list; the input list keeps its
        // order.
        ArrayList<BaseEmailBizInfo> list = new ArrayList<>();
        for (KeyIndexAstInfo info : keys) {
            ArrayList<BaseEmailBizInfo> group = groups.get(info.getKey());
            if (group != null) {
                list.addAll(group);
            }
        }

        return list;
    }

    /**
     * Shared driver for the text-keyed sorts. type picks the key: 6 uses the sender name, or the
     * sender address when the name is null or empty; 7 uses the mail title; any other type uses
     * getfName. Returns null for null input, otherwise a new list.
     */
    private static ArrayList<BaseEmailBizInfo> sortKeySeparateEnglishChinese(Context context,
                                                                             ArrayList<BaseEmailBizInfo> infos,
                                                                             int type,
                                                                             int order) {
        if (infos == null) {
            return null;
        }

        HashMap<Character, Integer> map = initChineseIndexMap(context);
        ArrayList<KeyIndexAstInfo> keys = new ArrayList<>();
        HashMap<String, ArrayList<BaseEmailBizInfo>> groups = new HashMap<>();

        for (BaseEmailBizInfo info : infos) {
            String key = info.getfName();
            if (type == 6) {
                key = info.getSenderName() != null && info.getSenderName().length() > 0
                        ? info.getSenderName() : info.getSenderAddress();
            } else if (type == 7) {
                key = info.getMailTitle();
            }
            ArrayList<BaseEmailBizInfo> list = groups.get(key);
            if (list == null) {
                list = new ArrayList<>();
            }
            // A freshly created group is empty here, so each distinct key adds its ranks exactly
            // once.
            if (list.isEmpty()) {
                keys.add(new KeyIndexAstInfo(key, map));
            }
            list.add(info);
            groups.put(key, list);
        }

        Collections.sort(keys, new KeyIndexComparator(order) {
            @Override
            public int compare(KeyIndexAstInfo o1, KeyIndexAstInfo o2) {
                int minLength = o1.getKeysIndex().length > o2.getKeysIndex().length
                        ? o2.getKeysIndex().length
                        : o1.getKeysIndex().length;
                // Same ordering as the name comparator, but the direction comes from order: 2
                // gives descending, and any other value, 1 included, ascending.
                boolean descending = this.state == 2;
                for (int i = 0; i < minLength; i++) {
                    int key1 = o1.getKeysIndex()[i];
                    int key2 = o2.getKeysIndex()[i];
                    if (key1 == key2) {
                        continue;
                    }
                    if (key1 > key2) {
                        return descending ? -1 : 1;
                    } else {
                        return descending ? 1 : -1;
                    }

                }
                if (o1.getKeysIndex().length > o2.getKeysIndex().length) {
                    return descending ? -1 : 1;
                } else if (o1.getKeysIndex().length < o2.getKeysIndex().length) {
                    return descending ? 1 : -1;
                } else {
                    return 0;
                }
            }
        });

        ArrayList<BaseEmailBizInfo> list = new ArrayList<>();
        for (KeyIndexAstInfo info : keys) {
            ArrayList<BaseEmailBizInfo> group = groups.get(info.getKey());
            if (group != null) {
                int size = group.size();
                // For types 5 and 6, items sharing a key are ordered by name ascending whatever
                // the order argument is; single-item groups have nothing to reorder.
                if ((type == 5 || type == 6) && size > 1) {
                    group = sortNameSeparateEnglishChinese(context, group);
                }
                list.addAll(group);
            }
        }

        return list;
    }

    // sort: 2 name, 3 size, 4 time, 6 sender, 7 subject; order: 1 ascending, 2 descending
    public static ArrayList<BaseEmailBizInfo> sort(Context context,
                                           int sort,
                                           int order,
                                           ArrayList<BaseEmailBizInfo> list) {
        // Unknown sort codes return the list untouched. Time sorting reorders the passed list in
        // place and returns it, while the other codes return a new list and leave the input order
        // alone.
        if (sort == 2) {
            list = sortName(context, list, order);
        } else if (sort == 4) {
            list = sortTime(list, order);
        } else if (sort == 6) {
            list = sortUser(context, list, order);
        } else if (sort == 3) {
            list = sortSize(context, list, order);
        } else if (sort == 7) {
            list = sortTitle(context, list, order);
        }

        return list;
    }

    private static ArrayList<BaseEmailBizInfo> sortName(Context context,
                                                        ArrayList<BaseEmailBizInfo> infos,
                                                        int order) {
        return sortKeySeparateEnglishChinese(context, infos, 2, order);
    }

    private static ArrayList<BaseEmailBizInfo> sortTitle(Context context,
                                                         ArrayList<BaseEmailBizInfo> infos,
                                                         int order) {
        return sortKeySeparateEnglishChinese(context, infos, 7, order);
    }

    /**
     * Sorts in place by getSendTime; an order other than 1 or 2 leaves the list as is. With order
     * 1 a send time of 100 comes before 200, and with order 2 after it.
     */
    private static ArrayList<BaseEmailBizInfo> sortTime(ArrayList<BaseEmailBizInfo> infos, int order) {
        if (order == 1) {
            Collections.sort(infos, new Comparator<BaseEmailBizInfo>() {
                @Override
                public int compare(BaseEmailBizInfo o1, BaseEmailBizInfo o2) {
                    long time1 = o1.getSendTime();
                    long time2 = o2.getSendTime();
                    if (time1 > time2) {
                        return 1;
                    } else if (time1 < time2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        if (order == 2) {
            Collections.sort(infos, new Comparator<BaseEmailBizInfo>() {
                @Override
                public int compare(BaseEmailBizInfo o1, BaseEmailBizInfo o2) {
                    long time1 = o1.getSendTime();
                    long time2 = o2.getSendTime();
                    if (time1 > time2) {
                        return -1;
                    } else if (time1 < time2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        return infos;
    }

    private static ArrayList<BaseEmailBizInfo> sortUser(Context context,
                                                        ArrayList<BaseEmailBizInfo> infos,
                                                        int order) {
        return sortKeySeparateEnglishChinese(context, infos, 6, order);
    }

    private static ArrayList<BaseEmailBizInfo> sortSize(Context context,
                                                        ArrayList<BaseEmailBizInfo> infos,
                                                        int order) {
        // Runs the name sort ascending first; because Collections.sort is stable, items with equal
        // getFileSize then stay in name order. Sizes 10 for "b", 10 for "a" and 5 for "c" give c,
        // a, b ascending and a, b, c descending. Any other order returns the name-sorted list.
        ArrayList<BaseEmailBizInfo> list = sortKeySeparateEnglishChinese(context, infos,
                3,
                1);
        if (order == 1) {
            Collections.sort(list, new Comparator<BaseEmailBizInfo>() {
                @Override
                public int compare(BaseEmailBizInfo o1, BaseEmailBizInfo o2) {
                    if (o1.getFileSize() > o2.getFileSize()) {
                        return 1;
                    } else if (o1.getFileSize() < o2.getFileSize()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } else if (order == 2) {
            Collections.sort(list, new Comparator<BaseEmailBizInfo>() {
                @Override
                public int compare(BaseEmailBizInfo o1, BaseEmailBizInfo o2) {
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

        return list;
    }
}
