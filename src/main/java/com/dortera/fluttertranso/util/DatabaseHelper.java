/*
 * Opens a per-user SQLite database whose file sits in the directory FileUtil gives, named after
 * the user, and creates the chat history table when that file is first made. onUpgrade only logs,
 * so raising the version leaves the schema as it was.
 */
package com.dortera.fluttertranso.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

import static com.dortera.fluttertranso.chat.SqliteChatManager.TABLE_NAME_CHATHISTORY;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    private static final String TAG = "DatabaseHelper";

    /**
     * A different user string gives a different file, so each user's history stays apart.
     */
    private static String makeDBName(Context context, String user) {
        return FileUtil.getFileDir(context, File.separator).getAbsolutePath() + File.separator + user;
    }

    public DatabaseHelper(Context context, String user, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, makeDBName(context, user), factory, version);
    }

    /**
     * Uses version 1 and the default cursor factory.
     */
    public DatabaseHelper(Context context, String user) {
        this(context, user, VERSION);
    }

    public DatabaseHelper(Context context, String user, int version) {
        this(context, user, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i(TAG, "create a Database");
        // SQLiteOpenHelper runs this only when the database file is first created.
        sqLiteDatabase.execSQL("create table " + TABLE_NAME_CHATHISTORY + "(id int,userfrom varchar(30),userto varchar(30),message varchar(1000),sentTimestamp int,flag int,scope varchar(50),tag varchar(1000),chatid varchar(30),status int,messageType varchar(30),link varchar(200),summary varchar(1000))");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.i(TAG, "update a Database");

    }

}
