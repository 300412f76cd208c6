package com.alverel.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.File;

/**
 * A table in the SQLite file getDatabaseFileName() of the app's databases folder. The file is
 * opened on first use, as it is; an absent file is created empty.
 */
public abstract class BaseDao<T> {
    private SQLiteDatabase db;

    protected synchronized SQLiteDatabase getDb() {
        if (db == null) {
            File file = ContextProvider.getContext().getDatabasePath(getDatabaseFileName());
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        }
        return db;
    }

    protected abstract void fillFields(T model, Cursor c);

    protected abstract String getDatabaseFileName();

    protected abstract String getTableName();

    protected abstract Pair<String, String> getPrimaryKeyAndValue(T model);
}
