/*
 * Persistent set of ids identified by type and name, taking HZHArray batches; get returns a page
 * from start of up to count items.
 */
package com.dortera.fluttertranso.util;

import com.telnevan.model.HZHArray;

import java.util.List;

public interface IIndexer {
    public String getType();

    public String getName();

    public boolean put(HZHArray list);

    public List get(int start, int count, boolean desc);

    public void remove(HZHArray list);

    public List<Boolean> contains(HZHArray list);

    public int count();

    public void clear();
}
