/*
 * Serves the Flutter chat channel by forwarding calls to an IChatManger, a MyChatManager (a
 * SqliteChatManager subclass) that init creates for a user and also publishes on MyContext.
 * Incoming HZHMap arguments are wrapped in ChatMessage, and replies go back as normalized maps.
 * Sending goes out through MyContext acting as the IRequester, and the reply is given later from
 * the manager's callback. Paged history reads keep one open cursor per session in chatHistoryMap
 * between calls, so closeHistory or init has to release them. Calls that reach the manager need
 * init to have run first.
 */
package com.dortera.fluttertranso.services;

import android.app.NotificationManager;
import android.content.Context;

import com.telnevan.ICoder;
import com.telnevan.IDGenerator;
import com.telnevan.model.HZHMap;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.util.StringUtils;
import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.IRequester;
import com.dortera.fluttertranso.RequestEvent;
import com.dortera.fluttertranso.chat.ChatMessage;
import com.dortera.fluttertranso.chat.IChatManger;
import com.dortera.fluttertranso.chat.SqliteChatManager;
import com.dortera.fluttertranso.util.DataHelper;
import com.dortera.fluttertranso.util.MyTaskCallback;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatService extends DynamicService {
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.dortera.fluttertranso/chat");
        channel.setMethodCallHandler(new ChatService());
    }

    /**
     * Replaced by init and read without locking. Several methods copy it to a local first so that
     * one call keeps using a single manager even if init swaps it.
     */
    private IChatManger chatManger;
    private IDGenerator idGenerator = new IDGenerator();

    @DynamicMethod
    public void init(MethodCall call, MethodChannel.Result result, HZHMap arguments) {
        // The previous manager, and the histories open on it, are closed before it is replaced. The
        // new one is also published on MyContext so other code uses the same instance.
        synchronized (chatHistoryMap) {
            for (IChatManger.IChatHistory history : chatHistoryMap.values())
                history.close();
            chatHistoryMap.clear();
        }
        if (chatManger != null)
            chatManger.dispose();
        // MyContext serves both as the source of the Android context and as the IRequester that
        // MyChatManager sends through.
        chatManger = new MyChatManager(MyContext.getInstance().getContext(), arguments.getString("userId"), MyContext.getInstance());
        MyContext.getInstance().setChatManger(chatManger);
        result.success(null);
    }

    @DynamicMethod("setRead")
    public void setRead(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        IChatManger chatManger = this.chatManger;

        String sessionId = arguments.getString("sessionId");

        // With no sessionId, only the message with messageId (0 if absent) is marked read. With
        // one, the session's messages are moved from STATUS_RECEIVED to STATUS_READ.
        if (StringUtils.isEmpty(sessionId))
            chatManger.updateStatus(arguments.getLong("messageId", 0), ChatMessage.STATUS_READ);
        else
            chatManger.updateStatus(sessionId, ChatMessage.STATUS_RECEIVED, ChatMessage.STATUS_READ);

        result.success(null);
    }

    @DynamicMethod("updateMessage")
    public void updateMessage(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        ChatMessage message = new ChatMessage(arguments);
        // A false result from updateMessage is reported as a missing rowId. On success the
        // arguments as sent are echoed back, not a re-read message.
        if (chatManger.updateMessage(message))
            result.success(HZHUtils.normalize(arguments));
        else
            result.error("ROWID_MISSING","rowId missing from passing in Message",null);
    }

    @DynamicMethod("send")
    public void send(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        // The reply is deferred to the callback, so this pool thread returns at once. On success
        // the reply carries the message's underlying data after encapsulateData, not the original
        // arguments.
        chatManger.sendMessage(new ChatMessage(arguments), new ICallback<ChatMessage>() {
            @Override
            public void onResult(ChatMessage retval) {
                retval.encapsulateData();
                result.success(HZHUtils.normalize(retval.getUnderlyingData()));
            }

            @Override
            public void onError(Throwable t, Object arg) {
                result.error("MESSAGE FAILED", t.getMessage(), null);
            }
        });
    }

    @DynamicMethod("storage")
    public void storage(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        ChatMessage message = new ChatMessage(arguments);
        // Stores the message locally with sent status, without going through the requester.
        message.setStatus(ChatMessage.STATUS_SENT);
        chatManger.putMessage(message);
        result.success(HZHUtils.normalize(message.getData()));
    }

    @DynamicMethod
    public void clearNotification(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        // cancelAll removes every notification this app has posted, not only chat ones.
        NotificationManager notificationManager = (NotificationManager) MyContext.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        result.success(null);

    }

    @DynamicMethod
    public void delete(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        IChatManger chatManger = this.chatManger;
        // A missing id defaults to -1, so absent and negative ids both end in an error reply.
        long id = arguments.getLong("id", -1);
        if (id < 0){
            result.error("DELETE FAILED", "invalid object id", null);
        }else {
            chatManger.delete(id);
            result.success(null);
        }
    }

    @DynamicMethod
    public void clearSession(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        IChatManger chatManger = this.chatManger;
        String sessionId = arguments.getString("sessionId");
        if (StringUtils.isEmpty(sessionId)) {
            result.error("CLEAR FAILED", "invalid session id", null);
        }else {
            chatManger.clearChat(sessionId);
            result.success(null);
        }
    }

    @DynamicMethod
    public void resend(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        IChatManger chatManger = this.chatManger;
        // Same id check as delete. The resent message, or the failure, is reported from the
        // callback.
        long id = arguments.getLong("id", -1);
        if (id < 0){
            result.error("RESEND FAILED", "invalid object id", null);
        }else {
            chatManger.resend(id, new ICallback<ChatMessage>() {
                @Override
                public void onResult(ChatMessage retval) {
                    result.success(HZHUtils.normalize(retval.getData()));
                }

                @Override
                public void onError(Throwable t, Object arg1) {
                    result.error("RESEND FAILED", t.getMessage(), null);
                }
            });
        }
    }

    @DynamicMethod
    public void getSessions(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        int count = arguments.getInt("count");
        IChatManger chatManger = this.chatManger;
        List<ChatMessage> messages = chatManger.getRecentMessages(count);

        List<Map> ret = new ArrayList<>();
        // Each recent message becomes one session entry: its data as lastMessage, the count of its
        // chat's messages still in STATUS_RECEIVED as unread, and its chatId as sessionId.
        for (ChatMessage message : messages){
            Map session = new HashMap();
            session.put("lastMessage", DataHelper.HZHDataToMap(message.getData()));
            session.put("unread", chatManger.getMessageCount(message.getChatId(), ChatMessage.STATUS_RECEIVED));
            session.put("sessionId", message.getChatId());

            ret.add(session);
        }

        result.success(ret);
    }

    /**
     * Holds one open history cursor per session, kept across getHistory calls until closeHistory or
     * init. Access, and the use of a cursor, is locked because calls run on pool threads.
     */
    private Map<String, IChatManger.IChatHistory> chatHistoryMap = new HashMap<>();

    @DynamicMethod
    public void closeHistory(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        String sessionId = arguments.getString("sessionId");

        synchronized (chatHistoryMap) {
            // Closing an unknown session does nothing. After a close, the next getHistory for that
            // session opens a new cursor.
            IChatManger.IChatHistory history = chatHistoryMap.get(sessionId);
            if (history != null) {
                chatHistoryMap.remove(sessionId);
                history.close();
            }
        }
        result.success(null);

    }

    protected List<Map> ChatMessageListToMapList(List<ChatMessage> list) {
        List<Map> dataList = new ArrayList<>();
        for (ChatMessage msg : list) {
            dataList.add(DataHelper.HZHDataToMap(msg.getData()));
        }
        return dataList;
    }

    @DynamicMethod
    public void getHistory(MethodCall call, MethodChannel.Result result, HZHMap arguments){
        String sessionId = arguments.getString("sessionId");
        int count = arguments.getInt("count");
        boolean rewind = arguments.getBoolean("rewind");
        IChatManger.IChatHistory history;
        // The whole read runs under the lock because the cursor is shared by all calls for the
        // session. rewind before retrieve restarts paging, and index is the cursor's getIndex
        // value after this read.
        synchronized (chatHistoryMap) {
            history = chatHistoryMap.get(sessionId);
            if (history == null) {
                history = chatManger.openHistory(sessionId);
                chatHistoryMap.put(sessionId, history);
            }

            if (rewind)
                history.rewind();

            List<ChatMessage> list = history.retrieve(count);

            Map ret = new HashMap();
            ret.put("index", history.getIndex());
            ret.put("messages", ChatMessageListToMapList(list));
            result.success(ret);
        }

    }

    /**
     * Supplies the sending side of SqliteChatManager: the message data is wrapped in a
     * RequestEvent of the chat request type and sent through the IRequester.
     */
    protected static class MyChatManager extends SqliteChatManager {
        private IRequester requester;
        public static final String REQUEST_TYPE_CHAT = "chat";
        public static final int EVENT_TYPE_CHAT = 0x03000004;

        public MyChatManager(Context context, String userId, IRequester requester) {
            super(context, userId);
            this.requester = requester;
        }

        @Override
        protected void sendChatMessage(ChatMessage message, final ICallback<ChatMessage> callback) {
            RequestEvent event = new RequestEvent(EVENT_TYPE_CHAT, REQUEST_TYPE_CHAT, message.getData());

            this.requester.send(event).onComplete(new MyTaskCallback(new ICallback<ICoder>() {
                @Override
                public void onResult(ICoder retval) {
                    // The response is read as an HZHMap. Its currentTime and pushId become the
                    // sent timestamp and the message id, and the message is then marked sent and
                    // handed to the caller's callback.
                    HZHMap map = (HZHMap) retval;
                    message.setSentTimestamp(map.getLong("currentTime"));
                    message.setId(map.getLong("pushId"));
                    message.setStatus(ChatMessage.STATUS_SENT);
                    callback.onResult(message);
                }

                @Override
                public void onError(Throwable t, Object arg) {
                    // Failures pass the message itself as the callback's extra argument.
                    callback.onError(t, message);
                }
            }));
        }
    }

}
