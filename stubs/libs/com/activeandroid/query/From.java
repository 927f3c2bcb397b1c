// Stand-in for ActiveAndroid's query builder (not served): a SELECT or DELETE on one Model table,
// with a where clause whose values are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.ModelAccess;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            arguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The matching rows for a Select; for a Delete, deletes them and returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ModelAccess.database(type);
        String table = ModelAccess.tableName(type);
        String selection = where.length() > 0 ? where.toString() : null;
        String[] selectionArgs = arguments.toArray(new String[0]);
        List<T> result = new ArrayList<>();
        if (delete) {
            db.delete(table, selection, selectionArgs);
            // ActiveAndroid's execute returns null for a Delete, not an empty list.
            return result;
        }
        try (Cursor cursor = db.query(table, null, selection, selectionArgs, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                result.add((T) ModelAccess.fromCursor(type, cursor));
            }
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }

    public int count() {
        return execute().size();
    }
}
