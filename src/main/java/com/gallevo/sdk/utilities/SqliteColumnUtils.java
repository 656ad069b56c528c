package com.gallevo.sdk.utilities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SqliteColumnUtils {

    /**
     * Adds a new column in the table if it does not exist.
     */
    public static void addColumnIfNotExists(final SQLiteDatabase db, String tableName,
                                            String columnName, String columnType) {
        // A closed database is logged and left unchanged.
        if (!db.isOpen()) {
            String errorMsg = "DB is not open. Cannot execute addColumnIfNotExists for " + tableName + "," + columnName;
            new IllegalStateException(errorMsg);
            Logger.debug(errorMsg);
            return;
        }
        // check if the column already exists
        final Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean columnExists = false;
        try {
            // For an empty result, isAfterLast is already true after moveToFirst, so the loop body
            // never runs; an unknown table therefore yields no rows and the ALTER is attempted.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Index 1 of each table_info row is the column name; the match is exact and
                // case-sensitive.
                if (columnName.equals(c.getString(1))) {
                    columnExists = true;
                    break;
                }
                c.moveToNext();
            }
        } finally {
            c.close();
        }
        if (!columnExists) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                    tableName, columnName, columnType));
        }
    }

}
