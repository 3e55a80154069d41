/*
 * Stores a set of ids in an SQLite table named "table_" plus the index name, with one id
 * primary-key column whose declared type comes from the subclass. Subclasses supply that type, how
 * an id is bound into ContentValues and read from a Cursor, and how an HZHArray becomes a typed
 * list; the HZHArray methods of IIndexer only convert and delegate to the typed ones. The table is
 * created in the constructor, before subclass fields are set, so getIdType must not depend on
 * them.
 */
package com.dortera.fluttertranso.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telnevan.model.HZHArray;
import com.telnevan.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class Indexer<T> implements IIndexer {
    private String type;

    public String getType() {
        return type;
    }

    public String getName() {
        return indexName;
    }

    protected final SQLiteDatabase database;
    protected final String tableName;
    protected final String indexName;

    public Indexer(String type, String indexName, SQLiteDatabase database) {
        this.type = type;
        this.indexName = indexName;
        this.database = database;
        this.tableName = "table_" + indexName;
        Log.d("Indexer","tableName:"+tableName);
        createTable(tableName, getIdType());
    }


    protected void createTable(String tableName, String idType) {
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + "(id " + idType + " PRIMARY KEY)";
        database.execSQL(sql);
    }

    public void close() {
        database.close();
    }


    protected abstract String getIdType();

    public boolean put(T tag) {
        List<T> arr = new ArrayList<T>(1);
        arr.add(tag);
        return put(arr);
    }

    /**
     * Inserts every id in one transaction, and duplicates are ignored rather than failing. For
     * example, putting [1, 1] into an empty table stores 1 and returns false, because the second
     * insert returns -1.
     */
    public boolean put(List<T> list) {
        database.beginTransaction();
        try {
            boolean success = true;
            for (T id : list) {
                ContentValues values = new ContentValues();
                putIndex(values, "id", id);
                // insertWithOnConflict returns -1 on an error or an ignored conflict. The insert
                // comes first, so the items after such a one are still inserted.
                success = database.insertWithOnConflict(tableName, null /*nullColumnHack*/,
                        values, SQLiteDatabase.CONFLICT_IGNORE) >= 0 && success;
            }
            database.setTransactionSuccessful();
            return success;
        } finally {
            database.endTransaction();
        }
    }

    protected abstract void putIndex(ContentValues values, String indexName, T id);

    protected String concat(List<T> list) {
        return StringUtils.collectionToCommaDelimitedString(list);
    }

    /**
     * Fetches the stored ids among the list with one IN query, then answers per input position, so
     * the result has the input's order and length, duplicates included.
     */
    public List<Boolean> contains(List<T> list) {
        Cursor cursor = database.query(tableName, new String[]{"id"}, "id in (" + concat(list) + ")",
                null, null, null, null);
        Set<T> result = new HashSet<T>();
        while (cursor.moveToNext())
            result.add(getValue(cursor, 0));
        List<Boolean> booleans = new ArrayList<Boolean>();
        for (T id : list)
            booleans.add(result.contains(id));
        cursor.close();
        return booleans;
    }

    protected abstract T getValue(Cursor cursor, int index);

    /**
     * Deletes all listed ids with a single IN statement.
     */
    public void remove(List<T> list) {
        database.delete(tableName, "id in (" + concat(list) + ")", null);
    }


    /**
     * Orders by rowid, descending when desc is set; the limit string "start , count" skips start
     * rows and returns up to count, e.g. start 20 and count 10 give rows 21 to 30.
     */
    public List<T> query(int start, int count, boolean desc) {
        Cursor cursor = database.query(tableName, new String[]{"id"}, null, null, null, null,
                "rowid " + (desc ? "desc" : "asc"), start + " , " + count);
        List<T> ids = new ArrayList<T>();
        while (cursor.moveToNext())
            ids.add(getValue(cursor, 0));
        cursor.close();
        return ids;
    }

    abstract protected List<T> extractList(HZHArray list);

    @Override
    public boolean put(HZHArray array) {
        return put(extractList(array));
    }

    @Override
    public List get(int start, int count, boolean desc) {
        return query(start, count, desc);
    }

    @Override
    public void remove(HZHArray list) {
        remove(extractList(list));
    }

    @Override
    public List<Boolean> contains(HZHArray list) {
        return contains(extractList(list));
    }

    /**
     * Runs a fresh count query on each call; 0 if no row comes back.
     */
    public int count() {
        String query = "select count(rowid) from " + tableName;
        Cursor cursor = database.rawQuery(query, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Drops and recreates the table, which empties it and restarts its rowids.
     */
    public void clear() {
        database.execSQL("DROP TABLE IF EXISTS " + tableName);
        createTable(tableName, getIdType());
    }
}
