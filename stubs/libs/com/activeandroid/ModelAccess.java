// Part of the ActiveAndroid stand-in: gives the query package the table helpers of Model.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class ModelAccess {
    private ModelAccess() {
    }

    public static SQLiteDatabase database(Class<? extends Model> type) {
        return Model.database(type);
    }

    public static String tableName(Class<? extends Model> type) {
        return Model.tableName(type);
    }

    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        return Model.fromCursor(type, cursor);
    }
}
