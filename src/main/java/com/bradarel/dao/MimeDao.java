/*
 * Keeps a MIME type with a package name and class name for each file suffix in the Mime table, one
 * row per suffix when written through add. Lookups by suffix return the first matching row, or
 * null when there is none.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.MimeBizInfo;

public class MimeDao extends Dao<MimeBizInfo> {

    MimeDao(SQLite sqLite) {
        super(sqLite);
    }

    @Override
    protected MimeBizInfo make(Cursor cursor) {
        MimeBizInfo bizInfo = new MimeBizInfo();
        // Column positions follow onCreate's order, as do the values from make(MimeBizInfo) used
        // for positional inserts.
        bizInfo.setSuffix(cursor.getString(0));
        bizInfo.setMime(cursor.getString(1));
        bizInfo.setPackageName(cursor.getString(2));
        bizInfo.setClassName(cursor.getString(3));
        return bizInfo;
    }

    @Override
    protected Object[] make(MimeBizInfo bizInfo) {
        return new Object[]{
                bizInfo.getSuffix(), bizInfo.getMime(), bizInfo.getPackageName(), bizInfo.getClassName()
        };
    }

    public void add(MimeBizInfo bizInfo) {
        // Deleting the suffix first makes add replace an existing entry instead of adding a second
        // row for it.
        delete(bizInfo.getSuffix());
        insert(bizInfo);
    }

    public MimeBizInfo get(String suffix) {
        return unique(new String[]{FieldName.suffix}, new Object[]{suffix});
    }

    public void delete(String suffix) {
        String where = toWhere(new String[]{FieldName.suffix});
        delete(where, new Object[]{suffix});
    }

    @Override
    public void clear() {
        // toWhere of no fields returns an empty string, so this delete runs with an empty where
        // clause and no arguments.
        String where = toWhere(new String[]{});
        delete(where, new Object[]{});
    }

    @Override
    public String onCreate() {
        return FieldName.suffix + " VARCHAR(5)," +          // 后缀名.
                FieldName.mime + " VARCHAR(20)," +          // MIME.
                FieldName.packageName + " VARCHAR(30)," +   // 包名.
                FieldName.className + " VARCHAR(50)";       // 类名.
    }

    @Override
    public String table() {
        return "Mime";
    }

    private static final class FieldName {
        public static final String suffix = "suffix";
        public static final String mime = "mime";
        public static final String packageName = "packageName";
        public static final String className = "className";
    }
}
