package com.mivorio.dev130378.app146353;

import android.content.ContentProvider;

/**
 * Abstract base class for content providers backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees its own value, null until that thread sets it.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
