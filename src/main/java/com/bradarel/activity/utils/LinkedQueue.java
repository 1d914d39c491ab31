/*
 * Keeps an ordered trail of opened folders, each entry keyed by folder id. offer appends a folder
 * or updates the entry already holding that id. back removes the deepest entry and returns the one
 * before it, and toPath joins the names after the root into a slash path. Every method except
 * toString is synchronized on the queue, so their reads and writes of the list do not interleave
 * across threads.
 */
package com.bradarel.activity.utils;

import com.bradarel.webservice.Json;

import java.util.LinkedList;

public class LinkedQueue {
    private LinkedList<LinkedQueue.Item> mItems;

    public LinkedQueue() {
        mItems = new LinkedList<>();
    }

    /**
     * When the id is already present, only the entry's name changes, keeping its position, code,
     * rights, type and first flag. A new entry gets rights 0 and is marked first only if the queue
     * was empty.
     */
    public synchronized void offer(String code, long folderId, String name, int type) {
        final int size = mItems.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (folderId == mItems.get(i).folderId) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            Item item = mItems.get(index);
            item.folderId = folderId;
            item.name = name;
            mItems.set(index, item);
        } else {
            mItems.offer(new Item(code, folderId, name, 0, type, size == 0));
        }
    }

    /**
     * Unlike the overload above, a matching entry is replaced wholesale, so code, rights, type and
     * the first flag all take new values; first is computed from whether the queue was empty at
     * this call.
     */
    public synchronized void offer(String code, long folderId, String name, int rights, int type) {
        final int size = mItems.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (folderId == mItems.get(i).folderId) {
                index = i;
                break;
            }
        }

        Item item = new Item(code, folderId, name, rights, type, size == 0);
        if (index != -1) {
            mItems.set(index, item);
        } else {
            mItems.offer(item);
        }
    }

    public synchronized Item last() {
        return isEmpty() ? null : mItems.peekLast();
    }

    public synchronized Item first() {
        return isEmpty() ? null : mItems.peekFirst();
    }

    /**
     * Removes the last entry and returns the one that is now last. For example, [A, B, C] becomes
     * [A, B] and returns B. With one entry it returns that entry and empties the queue; with none
     * it returns null.
     */
    public synchronized Item back() {
        final int size = size();

        if (size == 0) {
            return null;
        }

        if (size == 1) {
            Item item = mItems.peekFirst();
            clear();
            return item;
        }

        Item item = mItems.get(size - 2);
        mItems.removeLast();
        return item;
    }

    public synchronized boolean isEmpty() {
        return mItems.isEmpty();
    }

    public synchronized int size() {
        return mItems.size();
    }

    /**
     * True both for an empty queue and for one holding only the root entry.
     */
    public synchronized boolean isFirst() {
        return isEmpty() || size() == 1;
    }

    public synchronized void clear() {
        mItems.clear();
    }

    /**
     * Skips the first entry and joins the rest with slashes, so names root, A, B give "A/B". The
     * trailing slash added by the loop is removed by deleteCharAt, which is reached only when at
     * least one name was appended.
     */
    public synchronized String toPath() {
        StringBuilder builder = new StringBuilder();
        final int size = size();

        if (size <= 1) {
            return "";
        }

        for (int i = 1; i < size; i++) {
            builder.append(mItems.get(i).name);
            builder.append("/");
        }
        builder.deleteCharAt(builder.length() - 1);
        return String.valueOf(builder);
    }

    @Override
    public String toString() {
        return Json.toJson(mItems);
    }

    public final class Item {
        public String code;
        public long folderId;
        public String name;
        public int rights;
        public int type;
        public boolean first;

        Item(String code, long folderId, String name, int rights, int type, boolean first) {
            this.code = code;
            this.folderId = folderId;
            this.name = name;
            this.rights = rights;
            this.type = type;
            this.first = first;
        }
    }
}
