/*
 * Connects MyContext pushes and status changes to Flutter over the "push" method channel and the
 * "pushevent" event channel, with one service instance behind both. The constructor subscribes to
 * MyContext events and status. init opens the per-user cache and the id index, and until then
 * pushes are passed on but not stored. handle skips pushes that reporter.report accepts, stores
 * the rest, routes chat pushes into the chat manager and writes to the sink if one is attached.
 */
package com.dortera.fluttertranso.services;

import android.util.Log;

import com.telnevan.event.EventTypes;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHMap;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.util.StringUtils;
import com.dortera.fluttertranso.IHandler;
import com.dortera.fluttertranso.cache.HZHCacheProxy;
import com.dortera.fluttertranso.cache.ICache;
import com.dortera.fluttertranso.chat.ChatMessage;
import com.dortera.fluttertranso.chat.IChatManger;
import com.dortera.fluttertranso.util.DataHelper;
import com.dortera.fluttertranso.util.DatabaseHelper;
import com.dortera.fluttertranso.util.FileUtil;
import com.dortera.fluttertranso.util.Indexer;
import com.dortera.fluttertranso.util.LongIndexer;
import com.dortera.fluttertranso.util.PushReporter;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes push events from MyContext to Flutter. A push stays stored in the cache and the id index
 * until Flutter marks it handled, and stored pushes are replayed when a listener attaches, or at
 * init to a listener already attached.
 */
public class PushService extends DynamicService implements EventChannel.StreamHandler, IHandler<HZHEvent> {
    private EventChannel.EventSink eventSink;
    private ICache<String, HZHMap> pushCache;
    private Indexer<Long> pushIndexer;

    /**
     * Maps MyContext statuses to the values sent to Flutter; CONNECTING and 0 are absent and so
     * are never forwarded, while DISCONNECTED passes through unchanged.
     */
    public static Map<Integer,Integer> statusMap=new HashMap<Integer, Integer>(){
        {
            put(MyContext.CONNECTED,8);
            put(MyContext.CONNECTFAILED,32);
            put(MyContext.DISCONNECTED,MyContext.DISCONNECTED);
        }
    };
    /**
     * Returns true in every case, including when the status is not mapped.
     */
    private IHandler<Integer> statusChangeHandler = new IHandler<Integer>() {
        @Override
        public boolean handle(Integer value) {
            if(!statusMap.containsKey(value)){
                return true;
            }
            // With no listener attached the status change is dropped, not stored, unlike pushes.
            if(eventSink==null){
                return true;
            }
            Map<String,Object> result=new HashMap<>();
            result.put("type","transo_status_change");
            result.put("status",statusMap.get(value));
            eventSink.success(result);
            return true;
        }
    };
    public static void registerWith(PluginRegistry.Registrar registrar){
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "com.dortera.fluttertranso/push");
        PushService service = new PushService();
        // The same instance serves both channels, so the sink set in onListen is the one used by
        // handle and the method calls.
        channel.setMethodCallHandler(service);
        final EventChannel pushEvent = new EventChannel(registrar.messenger(), "com.dortera.fluttertranso/pushevent");
        pushEvent.setStreamHandler(service);
    }

    public PushService() {
        MyContext.getInstance().onEvent(this);
        MyContext.getInstance().onStatusChanged(statusChangeHandler);
        // The report directory is resolved from the context MyContext holds when this constructor
        // runs.
        reporter = new PushReporter(FileUtil.getFileDir(MyContext.getInstance().getContext(),File.separator+"pushReport/"),MyContext.getInstance());
    }
    @DynamicMethod
    public void setHandled(MethodCall call, MethodChannel.Result result,HZHMap arguments) throws IllegalAccessException {
        List<Long> ids = arguments.getList("ids", Long.class);
        pushIndexer.remove(ids);
        for(Long id:ids){
            if(id<0){
                continue;
            }
            pushCache.delete(String.valueOf(id));
        }
        result.success(null);
    }
    @DynamicMethod
    public void init(MethodCall call, MethodChannel.Result result,HZHMap arguments) throws IOException {
        String userId = arguments.getString("userId");
        openUserData(userId);
        // A listener that attached before init gets the stored pushes now.
        checkUnhandledPushMessages();
        reporter.scheduleReport();
        result.success(null);
    }
    /**
     * An empty userId becomes "0", giving cache "0/push/push_cache"; user "42" gives
     * "42/push/push_cache". The index database path has no user id, so the index is shared between
     * users, and a replay skips ids that have no entry in the current user's cache.
     */
    protected void openUserData(String userId) throws IOException {
        if(StringUtils.isEmpty(userId)){
            userId="0";
        }
        String cacheName=userId+"/push/push_cache";
        pushCache=new HZHCacheProxy<>(MyContext.getInstance().getContext(),cacheName);
        if(pushIndexer!=null){
            pushIndexer.close();
        }
        DatabaseHelper helper = new DatabaseHelper(MyContext.getInstance().getContext(), "push/push_index");
        pushIndexer=new LongIndexer("","push",helper.getWritableDatabase());
    }
    /**
     * Needs a sink, a cache and an index. It reads every indexed id from offset 0, so a push
     * already delivered live is sent again on each replay until setHandled removes it.
     */
    protected void checkUnhandledPushMessages(){
        if(eventSink==null||pushCache==null||pushIndexer==null){
            return;
        }
        int count = pushIndexer.count();
        if(count>0){
            for(Long pushId: pushIndexer.query(0, count, false)){
                HZHMap pushMessage = pushCache.get(String.valueOf(pushId));
                if(pushMessage!=null){
                    eventSink.success(HZHUtils.normalize(pushMessage));
                }
            }
        }
    }
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // The replay runs at once, so stored pushes reach the new listener before any later live
        // push.
        this.eventSink = new DynamicService.MainThreadEventSink(mainHandler,events);
        checkUnhandledPushMessages();
    }

    @Override
    public void onCancel(Object arguments) {
        // Pushes that arrive afterwards are still stored, once init has run, and are replayed at
        // the next onListen.
        eventSink = null;
    }

    private void appendPushMessage(long pushId,HZHMap data){
        // Before init there is no store, so the push is only passed on.
        if(pushIndexer==null||pushCache==null){
            return;
        }
        pushIndexer.put(pushId);
        pushCache.put(String.valueOf(pushId),data);
    }

    private PushReporter reporter;
    @Override
    public boolean handle(HZHEvent data) {
        Log.d("PushService","push handle received,"+data);
        // push event type
        if(data.getType()== EventTypes.EVENT_PUSH){
            HZHMap pushMessage=(HZHMap) data.getData();
            long pushId = pushMessage.getLong("pushId");
           // A push for which report returns true is neither stored nor forwarded.
           if(reporter.report(pushId)){
               Log.d("PushService","push is reported, id:"+pushId+", data:"+pushMessage);
               return true;
           }
            appendPushMessage(pushId,pushMessage);
            String msgType=pushMessage.getString("type");
            if(msgType.equals("chat")){
                IChatManger chatManger = MyContext.getInstance().getChatManger();
                // Without a chat manager a chat push is still stored and forwarded, but it is not
                // put into any chat store.
                if(chatManger!=null){
                    pushMessage.remove("rowId");
                    ChatMessage chatMessage=new ChatMessage(pushMessage);
                    chatMessage.setStatus(ChatMessage.STATUS_RECEIVED);
                    chatManger.putMessage(chatMessage);
                    pushMessage=chatMessage.encapsulateData();
                }
            }

            Log.d("PushService","event broadcast received,"+data+",data:"+pushMessage);
            if(this.eventSink!=null){
                Log.d("PushService","writing push message to eventsink");
                this.eventSink.success(DataHelper.HZHDataToMap((HZHMap) data.getData()));
            }
        }
        return true;
    }
}
