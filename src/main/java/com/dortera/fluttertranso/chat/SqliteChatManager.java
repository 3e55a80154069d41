/*
 * Keeps the current user's chat messages in the local SQLite table chathistory and runs sending
 * through an abstract delivery hook. A send first stores the message with status sending and then
 * hands it to the subclass's sendChatMessage. A wrapper callback rewrites the stored status to
 * sent or failed before it passes the outcome on to the caller. Reads turn cursor rows back into
 * ChatMessage objects through the nested row class, whose column indexes follow the shared columns
 * array. MyChatHistory pages through one chat's rows with a cursor it keeps open. Every method
 * uses the two database handles opened in the constructor, and dispose sets them to null, so no
 * method can be used after it.
 */
package com.dortera.fluttertranso.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnevan.util.StringUtils;
import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.util.DatabaseHelper;
import com.dortera.fluttertranso.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class SqliteChatManager implements IChatManger {

    /**
     * Counts the rows of one chat that have one status; the bound arguments must be given as
     * chatid first, then status.
     */
    static final String SQL_GET_MESSAGE_COUNT_SINGLE_CHAT = "select count(rowid) from " + SqliteChatManager.TABLE_NAME_CHATHISTORY + " where chatid=? and status = ?";

    final static String SQL_GET_MESSAGE_COUNT_ALL = "select count(rowid) from " + SqliteChatManager.TABLE_NAME_CHATHISTORY + " where status = ?";
    public static final String TABLE_NAME_CHATHISTORY = "chathistory";

    /**
     * readFromCurosr reads these columns by position 0 to 13, so reordering or inserting a name
     * here shifts every field it fills; rowid is SQLite's implicit row id.
     */
    private static String[] columns = new String[]{"id", "userfrom", "userto", "message", "sentTimeStamp", "flag", "scope", "tag", "chatid", "rowid", "status", "messageType", "link", "summary"};

    /**
     * Only this scope counts as a one-to-one chat in getChatMessageId; any other scope takes the
     * recipient as the chat id.
     */
    private static final String SCOPE_USER = "user";

    /**
     * Compared with a message's sender to tell outgoing messages from incoming ones when the chat
     * id is worked out.
     */
    private String currentUser;


    DatabaseHelper dbHelper;

    private SQLiteDatabase writable;

    private SQLiteDatabase readable;

    /**
     * The helper gets user + separator + user as its name, so "alice" becomes "alice/alice" with a
     * slash separator; both handles are opened here and kept until dispose.
     */
    public SqliteChatManager(Context context, String user) {
        this.currentUser = user;
        dbHelper = new DatabaseHelper(context, user + File.separator + user);
        writable = dbHelper.getWritableDatabase();
        readable = dbHelper.getReadableDatabase();

    }

    /**
     * The returned message has already been through putMessage, so it carries its new rowId and
     * chat id when the caller gets it.
     */
    @Override
    public ChatMessage sendMessage(String messageType, String message, String to, ICallback<ChatMessage> callback) {
        ChatMessage chat = new ChatMessage.Builder(message).user().type(messageType).to(to).from(currentUser).build();
        sendMessage(chat, callback);
        return chat;
    }

    @Override
    public void sendMessage(ChatMessage chat, ICallback<ChatMessage> callback) {
        // putMessage skips a message whose rowId is 0 or more, so for an already stored message
        // only the in-memory status becomes sending, and the row keeps its old status until the
        // callback updates it.
        chat.setStatus(ChatMessage.STATUS_SENDING);
        putMessage(chat);
        doSendMessage(chat, callback);
    }

    /**
     * The stored status is updated before the caller's callback runs, so the caller already sees
     * the persisted outcome.
     */
    protected void doSendMessage(final ChatMessage chat, final ICallback<ChatMessage> callback) {
        sendChatMessage(chat, new ICallback<ChatMessage>() {

            @Override
            public void onResult(ChatMessage chatMessage) {
                onMessageSent(chatMessage);
                callback.onResult(chatMessage);
            }

            @Override
            public void onError(Throwable throwable, Object errorData) {
                // The original message, not the transport's errorData, is marked failed and handed
                // to the caller as the error data.
                onMessageSentFailed(chat);
                callback.onError(throwable, chat);
            }
        });

    }

    /**
     * This goes through updateMessage, which writes nothing when rowId is negative, so the message
     * passed to onResult must carry the stored rowId for the row to change.
     */
    protected void onMessageSent(ChatMessage chat) {
        update(chat, ChatMessage.STATUS_SENT);
    }

    protected void onMessageSentFailed(ChatMessage chat) {
        update(chat, ChatMessage.STATUS_FAILED);

    }

    @Override
    public ChatMessage sendGroupMessage(String type, String message, String to, ICallback<ChatMessage> callback) {
        ChatMessage chat = new ChatMessage.Builder(message).group().type(type).to(to).from(currentUser).build();
        sendMessage(chat, callback);
        return chat;
    }

    /**
     * Subclasses do the actual delivery; the callback they receive is the wrapper from
     * doSendMessage, so reporting through it is what updates the stored status.
     */
    protected abstract void sendChatMessage(final ChatMessage chat, final ICallback<ChatMessage> callback);

    /**
     * Neither inserts a row nor sets sending, so a failed row stays failed until the new attempt
     * reports back.
     */
    @Override
    public void resend(ChatMessage chat, ICallback<ChatMessage> callback) {
        doSendMessage(chat, callback);
    }

    @Override
    public void resend(long rowId, ICallback<ChatMessage> callback) {
        Cursor cursor = readable.query(TABLE_NAME_CHATHISTORY, columns, "rowid=?", new String[]{String.valueOf(rowId)}, null, null, null);
        if (cursor.moveToNext()) {
            MyChatMessage msg = MyChatMessage.readFromCurosr(cursor);
            doSendMessage(msg.toChatMessage(), callback);
        } else {
            // This error passes null as errorData, unlike the wrapper's failure path, which passes
            // the message.
            callback.onError(new Exception("no message found with id " + rowId), null);
        }
        cursor.close();
    }

    @Override
    public void putMessage(ChatMessage chat) {
        // A rowId of 0 or more means the row already exists, so this guard stops duplicate
        // inserts; SQLiteDatabase.insert returns -1 on failure, which leaves rowId negative and
        // later updates then return false.
        if (chat.rowId >= 0) {
            return;
        }
        String chatId = getChatMessageId(chat);
        chat.setChatId(chatId);
        chat.rowId = writable.insert(TABLE_NAME_CHATHISTORY, null, new MyChatMessage(chat, chatId).toContentValues());
    }

    /**
     * For a user-scoped message the chat id is the other party: from alice to bob gives bob when
     * the current user is alice, and from bob to alice also gives bob; other scopes use the
     * recipient.
     */
    private String getChatMessageId(ChatMessage chat) {
        String chatId;
        //获取聊天id
        String scope = chat.getScope();
        if (SCOPE_USER.equals(scope)) {
            String fromId = chat.getFrom();
            if (currentUser.equals(fromId)) {
                chatId = chat.getTo();
            } else {
                chatId = fromId;
            }
        } else {
            chatId = chat.getTo();
        }
        return chatId;
    }

    @Override
    public IChatHistory openHistory(String userId) {
        return new MyChatHistory(userId, 1, readable);
    }

    @Override
    public IChatHistory openGroupHistory(String groupId) {
        return new MyChatHistory(groupId, 0, readable);
    }

    @Override
    public List<ChatMessage> getRecentMessages(int count) {
        // The subquery keeps the highest rowid of each chatid, so each conversation shows only its
        // latest message: with rows 1(a), 2(b), 3(a) the result is rows 3 and 2, newest first, cut
        // to count.
        String sql = "select " + StringUtils.arrayToCommaDelimitedString(columns) + " from " + TABLE_NAME_CHATHISTORY + " where rowid in (select max(rowid) from " + TABLE_NAME_CHATHISTORY + " group by chatid order by rowid desc) order by rowid desc limit ? ";

        Cursor cursor = readable.rawQuery(sql, new String[]{String.valueOf(count)});

        List<ChatMessage> result = new ArrayList<>();


        while (cursor.moveToNext()) {
            MyChatMessage msg = MyChatMessage.readFromCurosr(cursor);
            result.add(msg.toChatMessage());
        }

        cursor.close();

        return result;
    }

    @Override
    public void delete(long rowId) {
        writable.delete(TABLE_NAME_CHATHISTORY, "rowid=?", new String[]{String.valueOf(rowId)});
    }

    /**
     * Histories opened from this manager hold cursors on the same readable handle that is closed
     * here.
     */
    @Override
    public void dispose() {
        readable.close();
        writable.close();
        dbHelper.close();
        readable = null;
        writable = null;

    }

    @Override
    public ChatMessage get(long rowId) {
        // rowid is unique, so at most one row matches and the sort has no effect; null means no
        // such row.
        Cursor cursor = readable.query(TABLE_NAME_CHATHISTORY, columns, "rowid=?", new String[]{String.valueOf(rowId)}, null, null, "sentTimestamp desc");
        if (cursor.moveToNext()) {
            ChatMessage chatMessage = MyChatMessage.readFromCurosr(cursor).toChatMessage();
            cursor.close();
            return chatMessage;
        }
        cursor.close();

        return null;
    }


    @Override
    public int getMessageCount(String chatId, int status) {
        Cursor cursor;

        // A null chatId counts the matching status across all chats.
        if (chatId != null) {
            cursor = readable.rawQuery(SQL_GET_MESSAGE_COUNT_SINGLE_CHAT, new String[]{chatId, String.valueOf(status)});
        } else {
            cursor = readable.rawQuery(SQL_GET_MESSAGE_COUNT_ALL, new String[]{String.valueOf(status)});

        }

        int count = 0;
        // count() always yields one row; the 0 default only matters if the cursor is empty.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    @Override
    public boolean updateMessage(ChatMessage chat) {
        if (chat.rowId < 0) {
            return false;
        }
        // The update values leave out sender, recipient, scope and chatid, so those stay as they
        // were stored at insert.
        ContentValues contentValues = new MyChatMessage(chat, chat.getChatId()).toUpdateContentValues();

        int count = writable.update(TABLE_NAME_CHATHISTORY, contentValues, "rowid = ?", new String[]{String.valueOf(chat.rowId)});
        return count > 0;
    }

    @Override
    public int updateStatus(String chatId, int oldStatus, int newStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", newStatus);
        String where = "status = ?";
        String[] args;
        // The placeholders run status first, then chatid, and args follow the same order; a null
        // chatId changes rows in every chat. The number of changed rows is returned.
        if (chatId == null) {
            args = new String[]{String.valueOf(oldStatus)};
        } else {
            where += " and chatid = ?";
            args = new String[]{String.valueOf(oldStatus), chatId};
        }
        return writable.update(TABLE_NAME_CHATHISTORY, contentValues, where, args);
    }

    @Override
    public int updateStatus(long rowId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        String[] args = new String[]{String.valueOf(rowId)};

        return writable.update(TABLE_NAME_CHATHISTORY, values, "rowid = ?", args);
    }


    /**
     * The in-memory status changes even when updateMessage writes nothing because rowId is
     * negative.
     */
    protected void update(ChatMessage chat, int status) {
        chat.setStatus(status);
        updateMessage(chat);
    }


    @Override
    public void clearChat(String userId) {
        // Both clear methods delete by the same chatid column, so a user id equal to a group id
        // would clear both conversations.
        writable.delete(TABLE_NAME_CHATHISTORY, "chatid=?", new String[]{userId});
    }

    @Override
    public void clearGroupChat(String groupId) {
        writable.delete(TABLE_NAME_CHATHISTORY, "chatid=?", new String[]{groupId});
    }

    @Override
    public void clearAll() {
        writable.delete(TABLE_NAME_CHATHISTORY, null, null);

    }

    /**
     * Flat mirror of one table row that converts between ChatMessage, ContentValues for writes and
     * cursor rows for reads.
     */
    static class MyChatMessage {
        long id;

        private String from;
        private String to;
        private String message;
        private long sentTimestamp;

        private int flag;

        private String scope;

        private String tag;

        private String chatId;

        public String getChatId() {
            return chatId;
        }

        public void setChatId(String chatId) {
            this.chatId = chatId;
        }

        private long rowid;
        private int status;
        private String messageType;
        private String link;
        private String summary;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public long getSentTimestamp() {
            return sentTimestamp;
        }

        public void setSentTimestamp(long sentTimestamp) {
            this.sentTimestamp = sentTimestamp;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public MyChatMessage() {
        }

        public MyChatMessage(ChatMessage message, String chatId) {
            this.chatId = chatId;
            this.id = message.getId();
            this.from = message.getFrom();
            this.to = message.getTo();
            this.message = message.getMessage();
            this.sentTimestamp = message.getSentTimestamp();
            this.flag = message.getFlag();
            this.scope = message.getScope();
            this.tag = message.getTag();
            this.status = message.getStatus();
            this.messageType = message.getMessageType();
            this.link = message.getLink();
            this.summary = message.getSummary();
        }

        /**
         * rowid is not put here, so SQLite assigns it and insert returns it.
         */
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("userfrom", from);
            values.put("userto", to);
            values.put("sentTimestamp", sentTimestamp);
            values.put("flag", flag);
            values.put("scope", scope);
            values.put("tag", tag);
            values.put("message", message);
            values.put("chatid", chatId);
            values.put("status", status);
            values.put("messageType", messageType);
            values.put("link", link);
            values.put("summary", summary);

            return values;
        }

        public ContentValues toUpdateContentValues() {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("sentTimestamp", sentTimestamp);
            values.put("flag", flag);
            values.put("tag", tag);
            values.put("message", message);
            values.put("status", status);
            values.put("messageType", messageType);
            values.put("link", link);
            values.put("summary", summary);

            return values;
        }

        /**
         * Reads by position, so the cursor must have been queried with the columns array in its
         * order.
         */
        public static MyChatMessage readFromCurosr(Cursor cursor) {
            MyChatMessage cm = new MyChatMessage();
            cm.id = cursor.getLong(0);
            cm.from = cursor.getString(1);
            cm.to = cursor.getString(2);
            cm.message = cursor.getString(3);
            cm.sentTimestamp = cursor.getLong(4);
            cm.flag = cursor.getInt(5);
            cm.scope = cursor.getString(6);
            cm.tag = cursor.getString(7);
            cm.chatId = cursor.getString(8);
            cm.rowid = cursor.getLong(9);
            cm.status = cursor.getInt(10);

            cm.messageType = cursor.getString(11);
            cm.link = cursor.getString(12);
            cm.summary = cursor.getString(13);
            return cm;
        }

        public ChatMessage toChatMessage() {
            // rowid from the cursor becomes the message's rowId, which is what later updates and
            // deletes key on.
            ChatMessage m = new ChatMessage.Builder().scope(scope).from(from).to(to).timestamp(sentTimestamp).id(id).message(message).rowId(rowid).status(status).build();
            m.setTag(tag);
            m.setFlag(flag);
            m.setChatId(chatId);
            m.setMessageType(messageType);
            m.setLink(link);
            m.setSummary(summary);
            return m;
        }

        public long getRowid() {
            return rowid;
        }

        public void setRowid(long rowid) {
            this.rowid = rowid;
        }

        public String getMessageType() {
            return messageType;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }
    }

    /**
     * Pages one chat's messages newest first; the cursor is opened in the constructor and stays
     * open until rewind or close.
     */
    public static class MyChatHistory implements IChatHistory {

        private String id;

        /**
         * Counts each advance attempt, including the one that finds no more rows.
         */
        private long index = 0;

        private int type;

        private Cursor curosr;

        private SQLiteDatabase db;

        public MyChatHistory(String id, int type, SQLiteDatabase db) {
            super();
            this.id = id;
            this.type = type;
            this.db = db;
            loadCursor();
        }

        protected void loadCursor() {
            curosr = db.query(TABLE_NAME_CHATHISTORY, columns, "chatid=?", new String[]{id}, null, null, "sentTimestamp desc");
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public List<ChatMessage> retrieve(int count) {

            List<ChatMessage> result = new ArrayList<>();

            // index is raised before moveToNext, so a failed attempt still counts: with 3 rows,
            // retrieve(5) returns 3 messages and leaves index at 4.
            for (int i = 0; i < count; i++) {
                index++;
                if (!curosr.moveToNext()) {
                    break;
                }
                MyChatMessage msg = MyChatMessage.readFromCurosr(curosr);
                result.add(msg.toChatMessage());

            }

            return result;
        }

        @Override
        public int getIndex() {
            // The long counter is cast to int, which would wrap above Integer.MAX_VALUE.
            return (int) index;
        }

        /**
         * Closes the current cursor, runs the query again and resets index to 0, so the next
         * retrieve starts again from the newest message.
         */
        @Override
        public void rewind() {
            if (curosr != null) {
                curosr.close();
            }
            index = 0;
            loadCursor();

        }

        /**
         * Only the cursor is closed; the database handle belongs to the manager and is closed in
         * its dispose.
         */
        @Override
        public void close() {
            if (curosr != null) {
                curosr.close();
            }
        }

    }

}
