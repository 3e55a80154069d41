/*
 * Indexer over long ids: binds and reads them as SQL integers and turns an HZHArray into longs
 * after normalizing it.
 */
package com.dortera.fluttertranso.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnevan.model.HZHArray;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LongIndexer extends Indexer<Long> {

    public LongIndexer(String type, String indexName, SQLiteDatabase database) {
        super(type, indexName, database);
    }

    @Override
    protected void putIndex(ContentValues values, String indexName, Long id) {
        values.put(indexName, id);
    }

    @Override
    protected Long getValue(Cursor cursor, int index) {
        return cursor.getLong(index);
    }

    /**
     * Long items are kept as they are; any other item is parsed from its toString form by
     * StringUtils.getLong.
     */
    @Override
    protected List<Long> extractList(HZHArray array) {
        List<Long> list = new ArrayList<>();

        List<?> basicList = HZHUtils.normalize(array);

        for (Object item : basicList) {
            if (item instanceof Long) {
                list.add((Long) item);
            } else {
                list.add(StringUtils.getLong(item.toString()));
            }
        }
        return list;
    }

    @Override
    protected String getIdType() {
        return "long";
    }
}
