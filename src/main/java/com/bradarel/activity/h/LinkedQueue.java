/*
 * Keeps an ordered trail of visited entries, each with id, name, rights and type, oldest at the
 * head and current at the tail, with one entry per id. Offering an id already present updates that
 * entry in place, otherwise it is appended. back drops the current entry and returns the one that
 * becomes current, and toPath joins the names into a slash path.
 */
package com.bradarel.activity.h;

import java.util.LinkedList;

public class LinkedQueue {
    private LinkedList<Item> mItems;

    public LinkedQueue() {
        mItems = new LinkedList<>();
    }

    public void offer(long id, String name, int type) {
        // Linear search by id; stopping at the first match is enough because both offer methods
        // keep ids unique.
        int findIndex = -1;
        int size = mItems.size();
        for (int index = 0; index < size; index++) {
            Item item = mItems.get(index);
            if (id == item.fId) {
                findIndex = index;
                break;
            }
        }

        // Only the name changes on a match; rights, type and first keep their earlier values and
        // the entry keeps its place.
        if (findIndex != -1) {
            Item item = mItems.get(findIndex);
            item.fId = id;
            item.fName = name;
            mItems.set(findIndex, item);
        } else {
            // Only an entry added to an empty queue is marked first; entries added by this
            // overload get rights 0.
            boolean first = size == 0;
            mItems.offer(new Item(id, name, 0, type, first));
        }
    }

    public void offer(long id, String name, int rights, int type) {
        int findIndex = -1;
        int size = mItems.size();
        for (int index = 0; index < size; index++) {
            Item item = mItems.get(index);
            if (id == item.fId) {
                findIndex = index;
                break;
            }
        }
        // A match is replaced by a whole new Item, rights and type included; its first flag is
        // true only when the queue is empty.
        Item item = new Item(id, name, rights, type, size == 0);
        if (findIndex != -1) mItems.set(findIndex, item);
        else mItems.offer(item);
    }

    public Item last() {
        if (isEmpty()) return null;
        return mItems.peekLast();
    }

    public Item first() {
        if (isEmpty()) return null;
        return mItems.peekFirst();
    }

    /**
     * Example: with A, B, C the result is B and the queue becomes A, B; with just A the result is
     * A and the queue is emptied; with none it is null.
     */
    public Item back() {
        int size = size();
        if (size == 0) {
            return null;
        } else if (size == 1) {
            Item item = mItems.peekFirst();
            clear();
            return item;
        } else {
            Item item = mItems.get(size - 2);
            mItems.removeLast();
            return item;
        }
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    public int size() {
        return mItems.size();
    }

    /**
     * True when nothing lies before the current entry, so there is nowhere to go back to.
     */
    public boolean isFirst() {
        return isEmpty() || size() == 1;
    }

    public void clear() {
        mItems.clear();
    }

    /**
     * Each name is followed by "/", so A, B gives "A/B/" and an empty queue gives "".
     */
    public String toPath() {
        StringBuilder path = new StringBuilder();
        for (Item item : mItems) {
            path.append(item.fName).append("/");
        }
        return String.valueOf(path);
    }

    @Override
    public String toString() {
        StringBuilder id = new StringBuilder();
        StringBuilder name = new StringBuilder();
        StringBuilder rights = new StringBuilder();
        StringBuilder type = new StringBuilder();

        for (Item item : mItems) {
            id.append(item.fId).append("/");
            name.append(item.fName).append("/");
            rights.append(item.rights).append("/");
            type.append(item.type).append("/");
        }
        id.append("\n").append(name).append("\n").append(rights).append("\n").append(type).append("\n");
        return String.valueOf(id);
    }

    public final class Item {
        /**
         * Set once at creation from whether the queue was empty then.
         */
        public boolean first;
        public long fId;
        public String fName;
        public int rights;
        public int type;

        Item(long id, String name, int rights, int type, boolean first) {
            this.fId = id;
            this.fName = name;
            this.rights = rights;
            this.type = type;
            this.first = first;
        }
    }
}
