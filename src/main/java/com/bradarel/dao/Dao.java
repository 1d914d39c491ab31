/*
 * Generic base for table DAOs over Android SQLite: a subclass supplies the table name, the column
 * definitions and two make methods, one mapping a row to an object and one mapping an object to
 * bind values, and the base builds the SQL from them. Every write runs in its own transaction.
 * Every operation opens the database through the shared SQLite owner and closes it again in a
 * finally block, so no handle stays open between calls. Inserts use positional VALUES without
 * column names, so make(T) must return values in the column order declared by onCreate.
 */
package com.bradarel.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class Dao<T> {
    /**
     * Owner of the connection, shared by every DAO it creates; database() and close() go through
     * it, so each operation here is one open and close pair.
     */
    protected final SQLite mSQLite;

    public Dao(SQLite sqLite) {
        this.mSQLite = sqLite;
    }

    public abstract String table();

    public abstract String onCreate();

    /**
     * Reads a row by column position, so the indexes must follow the column order of onCreate.
     */
    protected abstract T make(Cursor cursor);

    /**
     * One value per column, in table order; insertSql counts them to size its placeholder list.
     */
    protected abstract Object[] make(T t);

    protected SQLiteDatabase database() {
        return mSQLite.open();
    }

    protected void close() {
        mSQLite.close();
    }

    /**
     * One placeholder per value, e.g. three values give "INSERT INTO <table> VALUES(?,?,?)"; null
     * or empty input yields an empty string.
     */
    protected String insertSql(Object[] objects) {
        if (objects == null || objects.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ");
        builder.append(table());
        builder.append(" VALUES(");
        for (int i = 0; i < objects.length; i++) {
            if (i == 0) builder.append("?");
            else builder.append(",?");
        }
        return String.valueOf(builder.append(")"));
    }

    /**
     * With fields {"a","b"} this gives "SELECT * FROM <table> WHERE a = ? AND b = ?", so the
     * caller's args must follow the same order; null or empty fields add no WHERE clause.
     */
    protected String toSelect(String[] fields) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ");
        builder.append(table());
        if (fields == null || fields.length == 0) {
            return String.valueOf(builder);
        } else {
            builder.append(" WHERE ");
            builder.append(toWhere(fields));
            return String.valueOf(builder);
        }
    }

    /**
     * Joins equality tests with AND only, putting the field names into the SQL text as given.
     */
    protected String toWhere(String[] fields) {
        if (fields == null || fields.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i == 0) {
                builder.append(fields[i]).append(" = ?");
            } else {
                builder.append(" AND ").append(fields[i]).append(" = ?");
            }
        }
        return String.valueOf(builder);
    }

    /** The middle generation's name for toWhere. */
    protected String whereSql(String[] fields) {
        return toWhere(fields);
    }

    /**
     * Turns bind values into text with String.valueOf, so 42 becomes "42" and a null element
     * becomes "null"; null or empty input gives an empty array.
     */
    private String[] toArray(Object[] objects) {
        if (objects == null || objects.length == 0) return new String[]{};
        String[] strings = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            strings[i] = String.valueOf(objects[i]);
        }
        return strings;
    }

    /**
     * insert
     */
    protected void insert(ArrayList<T> list) {
        // The whole list goes in one transaction, so if any insert throws, endTransaction runs
        // without setTransactionSuccessful and none of the rows are kept.
        SQLiteDatabase sqLiteDatabase = database();
        sqLiteDatabase.beginTransaction();
        try {
            for (T t : list) {
                // make(t) runs twice: once so insertSql knows the value count, once for the bound
                // values.
                sqLiteDatabase.execSQL(insertSql(make(t)), make(t));
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
    }

    protected void insert(T t) {
        SQLiteDatabase sqLiteDatabase = database();
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.execSQL(insertSql(make(t)), make(t));
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
    }

    /**
     * delete
     */
    protected void delete(String where, Object[] args) {
        SQLiteDatabase sqLiteDatabase = database();
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.delete(table(), where, toArray(args));
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
    }

    /**
     * Runs the same where clause once per argument array, all inside one transaction.
     */
    protected void delete(String where, ArrayList<Object[]> objectsList) {
        SQLiteDatabase sqLiteDatabase = database();
        sqLiteDatabase.beginTransaction();
        try {
            for (Object[] objects : objectsList) {
                sqLiteDatabase.delete(table(), where, toArray(objects));
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
    }

    /**
     * update
     */
    protected void update(ContentValues contentValues, String where, Object[] args) {
        SQLiteDatabase sqLiteDatabase = database();
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.update(table(), contentValues, where, toArray(args));
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
    }

    /**
     * sql run
     */
    protected void execSQL(CharSequence sql, Object[] args) {
        SQLiteDatabase sqLiteDatabase = database();
        sqLiteDatabase.beginTransaction();
        try {
            // Unlike the other methods, the arguments are passed as objects rather than converted
            // to text by toArray.
            sqLiteDatabase.execSQL(String.valueOf(sql), args);
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
    }

    /**
     * Returns column 0 of the last row as an int, or 0 when the query yields no rows; suited to
     * single-value queries such as COUNT.
     */
    protected int rawQuery(CharSequence sql, Object[] args) {
        try {
            Cursor cursor = database().rawQuery(String.valueOf(sql), toArray(args));
            // The cursor is closed first; the database is closed in the outer finally.
            try {
                if (cursor.moveToLast()) return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }
        return 0;
    }

    /**
     * query
     */
    protected ArrayList<T> list(CharSequence sql, Object[] args) {
        SQLiteDatabase sqLiteDatabase = database();
        ArrayList<T> arrayList = new ArrayList<>();
        try {
            Cursor cursor = sqLiteDatabase.rawQuery(String.valueOf(sql), toArray(args));
            while (cursor.moveToNext()) arrayList.add(make(cursor));
            cursor.close();
        } finally {
            close();
        }
        return arrayList;
    }

    protected ArrayList<T> list(String[] fields, Object[] args) {
        return list(toSelect(fields), args);
    }

    /**
     * Only the first matching row is mapped; null when nothing matches.
     */
    protected T unique(CharSequence sql, Object[] args) {
        SQLiteDatabase sqLiteDatabase = database();
        T t = null;
        try {
            Cursor cursor = sqLiteDatabase.rawQuery(String.valueOf(sql), toArray(args));
            if (cursor.moveToFirst()) t = make(cursor);
            cursor.close();
        } finally {
            close();
        }
        return t;
    }

    protected T unique(String[] fields, Object[] args) {
        return unique(toSelect(fields), args);
    }

    /**
     * SQLite.clear calls this on every DAO; EditLockDao and MimeDao override it with their own
     * deletes.
     */
    public void clear() {
        SQLiteDatabase sqLiteDatabase = database();
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.delete(table(), "", new String[]{});
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
    }

    protected int convert(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Booleans are stored as 1 or 0; when read back only 1 counts as true, so 2 or -1 give false.
     */
    protected boolean convert(int value) {
        return value == 1;
    }
}
