/*
 * Serves the Flutter index channel. prepare opens a named index as a LongIndexer or StringIndexer
 * over one per-user database and keeps it in indexerMap; put, remove, contains, get, count and
 * clear then act on an index by name. The database is opened when the first indexer is created and
 * closed when close removes the last one. init switches userId, closes the database and recreates
 * every open index against the new user's database. Changes to the map and to the database helper
 * are made while holding the sync lock.
 */
package com.dortera.fluttertranso.services;

import android.util.Log;

import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHMap;
import com.dortera.fluttertranso.util.DatabaseHelper;
import com.dortera.fluttertranso.util.IIndexer;
import com.dortera.fluttertranso.util.LongIndexer;
import com.dortera.fluttertranso.util.StringIndexer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class IndexService extends DynamicService {
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.dortera.fluttertranso/index");
        channel.setMethodCallHandler(new IndexService());
    }

    /**
     * Part of the database name, so each user gets a separate index database. Changed by init.
     */
    private String userId = "";

    /**
     * Created lazily by createIndexer and set back to null by close and init.
     */
    DatabaseHelper dbHelper;

    Object sync = new Object();

    protected Map<String, IIndexer> indexerMap = new HashMap<>();

    @DynamicMethod
    public void put(MethodCall call, MethodChannel.Result result, HZHMap arguments) throws IllegalAccessException {

        // values is cast to HZHArray, so a value of another type fails with a ClassCastException,
        // which is reported as METHOD FAILED.
        getIndexer(arguments.getString("index")).put((HZHArray) arguments.get("values"));

        result.success(null);
    }

    @DynamicMethod
    public void remove(MethodCall call, MethodChannel.Result result, HZHMap arguments) throws IllegalAccessException {

        getIndexer(arguments.getString("index")).remove((HZHArray) arguments.get("values"));

        result.success(null);
    }

    @DynamicMethod
    public void contains(MethodCall call, MethodChannel.Result result, HZHMap arguments) throws IllegalAccessException {
        result.success(getIndexer(arguments.getString("index")).contains((HZHArray) arguments.get("values")));
    }

    @DynamicMethod
    public void get(MethodCall call, MethodChannel.Result result, HZHMap arguments) throws IllegalAccessException {
        // offset, limit and desc are passed straight to the indexer for paging.
        result.success(getIndexer(arguments.getString("index")).get(arguments.getInt("offset"), arguments.getInt("limit"), arguments.getBoolean("desc")));
    }

    @DynamicMethod
    public void count(MethodCall call, MethodChannel.Result result, HZHMap arguments) throws IllegalAccessException {
        result.success(getIndexer(arguments.getString("index")).count());
    }

    /**
     * Throws when the index was never prepared or has been closed. The exception reaches the
     * caller as a METHOD FAILED error with this message.
     */
    protected IIndexer getIndexer(String index) throws IllegalAccessException {
        synchronized (sync) {
            if (indexerMap.containsKey(index))
                return indexerMap.get(index);
        }
        throw new IllegalAccessException("Indexer should be prepare before using it");
    }

    @DynamicMethod
    public void prepare(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        String index = arguments.getString("index");
        String type = arguments.getString("type");
        // An index that is already open is kept as it is, even if a different type is passed now.
        if (prepareIndexes(index, type))
            result.success(null);
        else
            result.error("INDEX FAILED", "unsupport index type:" + type, null);
    }

    @DynamicMethod
    public void clear(MethodCall call, MethodChannel.Result result, HZHMap arguments) throws IllegalAccessException {
        getIndexer(arguments.getString("index")).clear();

        result.success(null);
    }

    @DynamicMethod
    public void close(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        String index = arguments.getString("index");
        synchronized (sync) {
            // Closing an unknown name does nothing. Removing the last indexer also closes the
            // database, so the next prepare reopens it.
            if (indexerMap.containsKey(index)) {
                indexerMap.remove(index);
                if (indexerMap.size() == 0) {
                    Log.d("IndexService","no more indexer,closing the database.");
                    dbHelper.close();
                    dbHelper = null;
                }
            }
        }

        result.success(null);
    }

    boolean prepareIndexes(String index, String type) {
        synchronized (sync) {
            if (indexerMap.containsKey(index))
                return true;
            IIndexer indexer = createIndexer(index, type);
            if (indexer == null)
                return false;
            indexerMap.put(index, indexer);
            return true;
        }
    }

    private IIndexer createIndexer(String index, String type) {
        if (dbHelper == null) {
            Log.d("IndexService", "opening database");
            dbHelper = new DatabaseHelper(MyContext.getInstance().getContext(), "indexes_" + userId);
        }
        return openIndexes(index, type, dbHelper);
    }

    protected IIndexer openIndexes(String index, String type, DatabaseHelper dbHelper) {
        // type must be exactly "int" or "String", the simple names of these classes, and "int"
        // maps to LongIndexer. Any other type yields null, which prepare reports as INDEX FAILED.
        // The type string is stored in the indexer, and init reads it back with getType.
        if (int.class.getSimpleName().equals(type)) {
            return new LongIndexer(type, index, dbHelper.getWritableDatabase());
        } else if (String.class.getSimpleName().equals(type)) {
            return new StringIndexer(type, index, dbHelper.getWritableDatabase());
        }

        return null;
    }

    @DynamicMethod
    public void init(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        userId = arguments.getString("userId");
        synchronized (sync) {
            if (dbHelper != null)
                dbHelper.close();
            dbHelper = null;
            //recreate all the indexes
            Map<String, IIndexer> recreated = new HashMap<>();
            // Each index is reopened under its old name and type. The first createIndexer call
            // opens the new user's database, e.g. indexes_u2 after init with userId u2; with no
            // open indexes, no database is opened.
            for (Map.Entry<String, IIndexer> entry : indexerMap.entrySet()) {
                recreated.put(entry.getKey(), createIndexer(entry.getKey(), entry.getValue().getType()));
            }

            // The map is replaced as a whole inside the lock, so other locked calls see either the
            // old set or the new one.
            indexerMap = recreated;
        }
        result.success(null);
    }
}
