/*
 * Indexer over string ids, bound and read as text, with HZHArray input converted by
 * toList(String.class).
 */
package com.dortera.fluttertranso.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnevan.model.HZHArray;
import com.telnevan.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StringIndexer extends Indexer<String> {

    public StringIndexer(String type, String indexName, SQLiteDatabase database) {
        super(type, indexName, database);
    }


    @Override
    protected String concat(List<String> list) {
        // escape single quotes so values can't break out of the SQL literal
        List<String> escaped = new ArrayList<>(list.size());
        for (String s : list) {
            escaped.add(s == null ? null : s.replace("'", "''"));
        }
        return StringUtils.collectionToDelimitedString(escaped, ",", "'", "'");
    }

    @Override
    protected void putIndex(ContentValues values, String indexName, String id) {
        values.put(indexName, id);
    }

    @Override
    protected String getValue(Cursor cursor, int index) {
        return cursor.getString(index);
    }

    @Override
    protected List<String> extractList(HZHArray list) {
        return list.toList(String.class);
    }

    @Override
    protected String getIdType() {
        return "varchar(100)";
    }
}
