// Stand-in for the ActiveAndroid ORM (not served): one SQLite database on android.database.sqlite,
// tables made from the Model classes on first use, and the transaction calls the app makes.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        dispose();
        // The database name and version are fixed here, while ActiveAndroid reads them from the
        // manifest's AA_DB_NAME and AA_DB_VERSION entries and uses these only as defaults.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "Application.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        Model.clearTableCache();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
        // A rolled-back transaction takes the tables it made with it; they are made again on use.
        Model.clearTableCache();
    }
}
